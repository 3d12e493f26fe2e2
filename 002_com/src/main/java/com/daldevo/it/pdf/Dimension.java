package com.daldevo.it.pdf;

/** A width and a height. */
public record Dimension(float width, float height) {
}
