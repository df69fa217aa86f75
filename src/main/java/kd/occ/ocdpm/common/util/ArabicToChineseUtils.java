package kd.occ.ocdpm.common.util;

/**
 * 阿拉伯数字转中文数字
 */
public class ArabicToChineseUtils {
    private static final char[] DIGITS = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
    private static final String[] UNITS = {"", "十", "百", "千"};
    private static final int[] UNIT_VALUES = {1, 10, 100, 1000};
    private static final String[] SECTION_UNITS = {"", "万", "亿"};
    private static final int[] SECTION_VALUES = {1, 10000, 100000000};

    /**
     * 整数转中文数字，如 3 为三，12 为十二，101 为一百零一
     * 
     * @param number 非负整数
     * @return 中文数字
     */
    public static String formatInteger(int number) {
        if (number == 0) {
            return String.valueOf(DIGITS[0]);
        }
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        // Four digits a section: 亿, 万, then the rest. Zeros between non-zero digits read as
        // one 零, e.g. 10001 is 一万零一.
        for (int s = SECTION_VALUES.length - 1; s >= 0; s--) {
            int section = number / SECTION_VALUES[s] % 10000;
            if (section == 0) {
                zero = text.length() > 0;
                continue;
            }
            if (zero || text.length() > 0 && section < 1000) {
                text.append(DIGITS[0]);
            }
            text.append(formatSection(section)).append(SECTION_UNITS[s]);
            zero = false;
        }
        // A leading 一十 reads as 十: 10 is 十, 15 is 十五.
        return text.indexOf("一十") == 0 ? text.substring(1) : text.toString();
    }

    /**
     * 一至九千九百九十九转中文
     */
    private static String formatSection(int section) {
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        for (int i = UNIT_VALUES.length - 1; i >= 0; i--) {
            int digit = section / UNIT_VALUES[i] % 10;
            if (digit == 0) {
                zero = text.length() > 0;
                continue;
            }
            if (zero) {
                text.append(DIGITS[0]);
                zero = false;
            }
            text.append(DIGITS[digit]).append(UNITS[i]);
        }
        return text.toString();
    }
}
