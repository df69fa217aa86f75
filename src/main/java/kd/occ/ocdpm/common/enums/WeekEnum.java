package kd.occ.ocdpm.common.enums;

/**
 * 星期
 */
public enum WeekEnum {
    MONDAY("monday", "星期一"),
    TUESDAY("tuesday", "星期二"),
    WEDNESDAY("wednesday", "星期三"),
    THURSDAY("thursday", "星期四"),
    FRIDAY("friday", "星期五"),
    SATURDAY("saturday", "星期六"),
    SUNDAY("sunday", "星期日");

    private final String key;
    private final String week;

    WeekEnum(String key, String week) {
        this.key = key;
        this.week = week;
    }

    /**
     * 根据字段标识获取星期名称
     * 
     * @param key 字段标识，如 monday
     * @return 星期名称，未知标识为 null
     */
    public static String getWeek(String key) {
        for (WeekEnum day : values()) {
            if (day.key.equals(key)) {
                return day.week;
            }
        }
        return null;
    }
}
