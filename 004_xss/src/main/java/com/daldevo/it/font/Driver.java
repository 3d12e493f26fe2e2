/*
 * The driver that reads a face, the analog of FreeType's FT_Driver: FontFace takes the face's
 * format from the driver's module name (truetype, cff, type1, t1cid).
 */
package com.daldevo.it.font;

public record Driver(Driver.ModuleClass moduleClass) {

    /** The analog of FT_Module_Class: the module's name. */
    public record ModuleClass(String moduleName) {
    }
}
