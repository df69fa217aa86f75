package kd.occ.ocdpm.business.promotion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 促销政策公共方法
 */
public class OcdpmPromotePolicyHelper {
    /**
     * 促销类型是否被促销政策引用
     * 
     * @param promotionTypeId 促销类型主键
     * @return 有促销政策引用时为 true
     */
    public static boolean isQuotedByPromotePolicy(long promotionTypeId) {
        QFilter filter = new QFilter("promotetype.id", "=", promotionTypeId);
        return BusinessDataServiceHelper.load("ocdpm_promotepolicy", "id", filter.toArray()).length > 0;
    }

    /**
     * 查询促销类型的规则设置行
     * 
     * @param promotionTypeId 促销类型主键
     * @return 规则设置行（fieldkey、fieldname、require、ishide、isedit），类型不存在时为空集合
     */
    public static DynamicObjectCollection queryFilterRulesSetting(long promotionTypeId) {
        DynamicObject promotionType = BusinessDataServiceHelper.loadSingle(promotionTypeId, "ocdpm_promotiontype");
        return promotionType == null ? new DynamicObjectCollection()
            : promotionType.getDynamicObjectCollection("entryentity");
    }
}
