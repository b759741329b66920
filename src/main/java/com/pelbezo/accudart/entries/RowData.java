/*
 * One display row: its text, size and color codes, clickability and icons.
 */
package com.pelbezo.accudart.entries;

public class RowData
{
    public String text = "";
    public char size;
    public char fontColor;
    public char bgColor;
    public boolean isClickable = false;
    public int[] icons = null;
}
