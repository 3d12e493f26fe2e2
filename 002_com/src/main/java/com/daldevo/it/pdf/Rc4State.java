/*
 * The RC4 permutation and its two indices; initRc4 sets them and applyRc4 advances them byte by
 * byte.
 */
package com.daldevo.it.pdf;

/** The running state of an RC4 keystream. */
public final class Rc4State {

  int iIndex;
  int jIndex;
  final int[] sBox = new int[256];
}
