/*
 * Stores a selection's start and end cells and a mode, and counts the cells between them row by
 * row.
 */
package com.velvelor.breezeptt.terminal;

public class TextSelection {
    public int startRow,endRow;
    public int startColumn,endColumn;
    public int mode;

    public int cellCount() {
        // With 80 columns, start (2,10) and end (3,5) give 1*80+5-10 = 75 cells.
        return (endRow-startRow)*  Terminal.getInstance().getColumns()+endColumn-startColumn;
    }
}
