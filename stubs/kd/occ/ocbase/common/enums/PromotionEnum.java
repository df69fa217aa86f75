// Small working replacement of the OCC base module: the promotion kinds, each with the form id of its rule page.
package kd.occ.ocbase.common.enums;

public enum PromotionEnum {
    FULLAMT("满额折扣", "ocdpm_promote_fullamt"),
    FULLCOUNT("满件折扣", "ocdpm_promote_fullcount"),
    LADAMT("阶梯总金额定额折扣", "ocdpm_promote_ladamt"),
    LADCOUNT("阶梯件数定额折扣", "ocdpm_promote_ladcount"),
    FULLPOINT("满赠积分", "ocdpm_promote_fullpoint"),
    FAMTPOINT("满额积分", "ocdpm_promote_famtpoint"),
    FQTYPOINT("满件积分", "ocdpm_promote_fqtypoint"),
    FULLTICKET("满赠小票", "ocdpm_promote_fullticket"),
    AMTTICKET("满额返券", "ocdpm_promote_amtticket"),
    FAMTTICKET("阶梯返券", "ocdpm_promote_famtticket"),
    FAMTITEM("赠品组", "ocdpm_promote_famtitem"),
    AMTGIFT("满额赠", "ocdpm_promote_amtgift"),
    FQTYGIFT("满件赠礼", "ocdpm_promote_fqtygift");

    private final String schemename;
    private final String dynamickey;

    PromotionEnum(String schemename, String dynamickey) {
        this.schemename = schemename;
        this.dynamickey = dynamickey;
    }

    /** The name of the kind whose rule page is that form, null for none. */
    public static String getSchemenameByDynamickey(String dynamickey) {
        for (PromotionEnum kind : values()) {
            if (kind.dynamickey.equals(dynamickey)) {
                return kind.schemename;
            }
        }
        return null;
    }
}
