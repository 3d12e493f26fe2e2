package com.daldevo.it.codec;

/** End-of-block class costs of one size and plane type, by one-dimensional flag and class. */
final class PartitionCounts {
    final int[][] partitionCounts = new int[2][11];
}
