package kd.occ.ocdpm.business.promote.helper;

import kd.bos.form.IFormView;

/**
 * 满额赠规则页面初始化
 */
public class AmtItemHelper {
    /**
     * 初始化页面：阶梯分录和商品范围分录
     * 
     * @param view 页面
     * @param pkId 促销方案规则主键
     */
    public static void initpage(IFormView view, long pkId) {
        PromoteRuleHelper.initLadder(view.getModel(), pkId, "ladentry", "targetamount", "ladsumgiveqty");
        PromoteRuleHelper.fillEntry(view.getModel(), pkId, "itementry",
            new String[] {"type", "typecopy", "count", "item", "material", "itembrand", "itemclass", "itemlabel",
                "itemname", "barcode", "unit", "retailprice", "modelnum"},
            null);
    }
}
