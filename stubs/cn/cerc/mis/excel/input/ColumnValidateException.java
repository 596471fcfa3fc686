// Stand-in for the framework's import cell error: the 0-based row and column of a sheet cell that does not fit the template.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private final int row;
    private final int col;

    public ColumnValidateException(int row, int col, String message) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
