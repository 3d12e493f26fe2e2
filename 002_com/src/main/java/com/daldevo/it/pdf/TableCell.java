/*
 * Holds one table cell's grid position and edge coordinates as public fields, with a constructor
 * that copies every field from another cell.
 */
package com.daldevo.it.pdf;

/** A table cell's row, column and dimensions. */
public final class TableCell
{
    public TableCell()
    {
    }

    public TableCell(TableCell orig)
    {
        this.row = orig.row;
        this.column = orig.column;
        this.left = orig.left;
        this.top = orig.top;
        this.right = orig.right;
        this.bottom = orig.bottom;
        this.padding = orig.padding;
    }

    /**
     * Row and column start at -1 rather than 0 until they are set.
     */
    public int row = -1;
    public int column = -1;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float padding;
}
