package com.daldevo.it.pdf;

public enum BorderStyle {
    SOLID,
    DASH,
    BEVELED,
    INSET,
    UNDERLINE
}
