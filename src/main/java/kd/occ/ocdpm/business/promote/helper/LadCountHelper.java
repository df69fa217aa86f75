package kd.occ.ocdpm.business.promote.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 阶梯件数定额折扣规则页面初始化
 */
public class LadCountHelper {
    /**
     * 初始化页面
     * 
     * @param model 页面模型
     * @param pkId 促销方案规则主键
     */
    public static void initpage(IDataModel model, long pkId) {
        PromoteRuleHelper.initLadder(model, pkId, "ladentry", "ladtargetqty");
    }
}
