package kd.occ.ocdpm.common.enums;

/**
 * 促销规则行类型
 */
public enum PromotionRowTypeEnum {
    /**
     * 主行
     */
    mainRow("A"),
    /**
     * 赠品行
     */
    giftRow("B");

    private final String value;

    PromotionRowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
