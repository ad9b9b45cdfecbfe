package it.ct.common.java;

/**
 * Thrown by TableT operations. Error codes: 1 duplicate item, 2 invalid
 * cursor or index, 3 item not found, 4 blocked item.
 */
public class TableTException extends ExceptionT {

    /**
     * Name of Table which hit the error.
     */
    private String tableName;
    /**
     * Text of Item which hit the error.
     */
    private String itemText;

    public TableTException(
            int error,
            String tableText,
            String itemText) {
        super("table_t_exception", error);
        this.tableName = tableText;
        this.itemText = itemText;
    }

    public int getCode2() {
        return 0;
    }

    @Override
    public String getMessage() {
        // Arguments are table text, item text and getCode2(), which is always 0 here.
        return LocalizedFormat.format(super.getMessage(), this.tableName,
                this.itemText, this.getCode2());
    }
}
