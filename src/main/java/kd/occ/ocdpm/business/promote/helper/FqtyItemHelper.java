package kd.occ.ocdpm.business.promote.helper;

import kd.bos.form.IFormView;

/**
 * 满件赠礼规则页面初始化
 */
public class FqtyItemHelper {
    /**
     * 初始化页面
     * 
     * @param view 页面
     * @param pkId 促销方案规则主键
     */
    public static void initpage(IFormView view, long pkId) {
        PromoteRuleHelper.initLadder(view.getModel(), pkId, "ladentry", "ladtargetqty", "ladsumgiveqty");
    }
}
