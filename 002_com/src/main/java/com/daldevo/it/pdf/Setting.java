/*
 * A Variant value together with the PdfKey it is stored under.
 */
package com.daldevo.it.pdf;

public class Setting extends Variant {
  public PdfKey key = PdfKey.EMPTY;
}
