package kd.occ.ocdpm.business.promote.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 赠品组规则页面初始化
 */
public class FamtitemHelper {
    /**
     * 初始化页面
     * 
     * @param model 页面模型
     * @param pkId 促销方案规则主键
     */
    public static void initpage(IDataModel model, long pkId) {
        DynamicObjectCollection groups = PromoteRuleHelper.fillEntry(model, pkId, "ladentry",
            new String[] {"groupno", "pickqty"}, "groupitementry", "itemid", "itemname", "itemclassid", "itembrand",
            "barcodeid", "unit", "retailprice", "materialinfo", "itemqty");
        // 赠送总数 = Σ 组内首个商品数量 × 选择数量
        int sumGiveQty = 0;
        for (DynamicObject group : groups) {
            DynamicObjectCollection items = group.getDynamicObjectCollection("groupitementry");
            group.set("sumitemqty", items.size());
            if (!items.isEmpty()) {
                sumGiveQty += items.get(0).getInt("itemqty") * group.getInt("pickqty");
            }
        }
        model.getDataEntity(true).set("sumgiveqty", sumGiveQty);
    }
}
