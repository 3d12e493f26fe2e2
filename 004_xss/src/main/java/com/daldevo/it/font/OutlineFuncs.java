/*
 * Receiver of Outlines.decompose, the analog of FreeType's FT_Outline_Funcs: each call returns 0
 * to go on, anything else stops the walk with that code.
 */
package com.daldevo.it.font;

public interface OutlineFuncs {
    int moveTo(FtVector to, Object user);

    int lineTo(FtVector to, Object user);

    int conicTo(FtVector control, FtVector to, Object user);

    int cubicTo(FtVector control1, FtVector control2, FtVector to, Object user);
}
