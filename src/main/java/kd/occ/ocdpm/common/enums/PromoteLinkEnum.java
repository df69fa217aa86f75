package kd.occ.ocdpm.common.enums;

/**
 * 促销环节
 */
public enum PromoteLinkEnum {
    /**
     * 渠道对渠道
     */
    CHANNELTOCHANNEL("A"),
    /**
     * 供应链
     */
    SCM("B"),
    /**
     * 渠道对供应链
     */
    CHANNELTOSCM("C");

    private final String value;

    PromoteLinkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
