package kd.occ.ocdpm.formplugin.promote;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 赠品类促销规则页面模板（满额赠、满件赠礼）
 * 
 * 页面绑定数据后嵌入赠品组子页面。
 */
public abstract class GiftFormPlugintpl extends AbstractPromoteFormPlugin {
    /**
     * 赠品组子页面
     */
    private static final String GIFT_SUB_FORMID = "ocdpm_promote_fqtygiftsub";

    /**
     * 绑定数据后显示赠品组子页面
     * 
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter subPage = new FormShowParameter();
        subPage.setFormId(GIFT_SUB_FORMID);
        subPage.getOpenStyle().setShowType(ShowType.InContainer);
        // The sub-page loads the gift groups of the rule given as "id"; a new scheme passes none.
        long pkId = this.getRulePkId();
        if (pkId != 0L) {
            subPage.setCustomParam("id", pkId);
        }
        this.getView().showForm(subPage);
    }
}
