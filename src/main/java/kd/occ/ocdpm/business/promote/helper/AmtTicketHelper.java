package kd.occ.ocdpm.business.promote.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 满额返券规则页面初始化
 */
public class AmtTicketHelper {
    /**
     * 初始化页面
     * 
     * @param model 页面模型
     * @param pkId 促销方案规则主键
     */
    public static void initpage(IDataModel model, long pkId) {
        PromoteRuleHelper.initLadderSum(model, pkId, "targetamount", "fullticketentity", "intnumber", "ticketsumqty");
    }
}
