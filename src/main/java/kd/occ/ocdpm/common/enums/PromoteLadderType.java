package kd.occ.ocdpm.common.enums;

/**
 * 促销阶梯类型
 */
public enum PromoteLadderType {
    /**
     * 阶梯（最高阶梯计算）
     */
    TOPLADDER("A"),
    /**
     * 阶梯（每段均计算）
     */
    LADDER("B"),
    /**
     * 无阶梯
     */
    NOLADDER("C");

    private final String value;

    PromoteLadderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
