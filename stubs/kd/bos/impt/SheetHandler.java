// Stand-in of the form platform: receives the rows of an Excel sheet one by one.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        /** 0-based row number in the sheet. */
        public int getRowNum() {
            return rowNum;
        }

        /** Non-empty cells by 0-based column, as text. */
        public Map<Integer, String> getData() {
            return data;
        }
    }
}
