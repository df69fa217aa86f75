package kd.occ.ocdpm.common.util;

/**
 * 阿拉伯数字转中文数字
 */
public class ArabicToChineseUtils {
    private static final char[] DIGITS = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
    private static final String[] UNITS = {"", "十", "百", "千"};
    private static final int[] UNIT_VALUES = {1, 10, 100, 1000};

    /**
     * 整数转中文数字，如 3 为三，12 为十二，101 为一百零一
     * 
     * @param number 一至九千九百九十九（阶梯行号）
     * @return 中文数字
     */
    public static String formatInteger(int number) {
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        // Zeros between non-zero digits read as one 零, e.g. 1001 is 一千零一.
        for (int i = UNIT_VALUES.length - 1; i >= 0; i--) {
            int digit = number / UNIT_VALUES[i] % 10;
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
        // A leading 一十 reads as 十: 10 is 十, 15 is 十五.
        return text.indexOf("一十") == 0 ? text.substring(1) : text.toString();
    }
}
