/*
 * Replaces the list's standard new and copy actions for promotion rules. "new" is cancelled and
 * opens the "ocdpm_pmt_sourcebill" form non-modally as a child of this list page. "copy" is
 * cancelled and opens an "ocdpm_pmt_rule" bill in a new main tab, passing the focused row's
 * primary key as "parentId". Both register a "refresh" close callback, and closedCallBack
 * refreshes the list.
 */
package kd.occ.ocdpm.formplugin.promtion;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class PromotionRuleListPlugin extends OcbaseListPlugin {

    private static final String FORM_SELECT_SOURCEBILL="ocdpm_pmt_sourcebill";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {

        super.beforeDoOperation(evt);
        FormOperate formOperate = (FormOperate) evt.getSource();
        if (StringUtils.equals("new", formOperate.getOperateKey())) {
            // Cancelling stops the standard new operation, so only the source-bill picker opens.
            evt.setCancel(true);
            FormShowParameter ShowParameter = new FormShowParameter();
            //设置要打开的表单id
            ShowParameter.setFormId(FORM_SELECT_SOURCEBILL);
            ShowParameter.setCaption(ResManager.loadKDString("促销匹配规则", "PromotionRuleListPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
            //设置弹出页关闭后的回调方法
            ShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            //设置弹出页面显示类型，模态和非模态
            ShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
            //设置父页面标识
            ShowParameter.setParentPageId(getView().getPageId());
            //打开单据界面
            getView().showForm(ShowParameter);
        } else if (StringUtils.equals("copy", formOperate.getOperateKey())) {
            // Cancelling stops the standard copy, so the new bill tab does the copying, starting
            // from the "parentId" custom parameter.
            evt.setCancel(true);
            BillShowParameter ShowParameter = new BillShowParameter();
            //设置要打开的表单id
            ShowParameter.setFormId("ocdpm_pmt_rule");
            //设置弹出页关闭后的回调方法
            ShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            //设置弹出页面显示类型
            ShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置主键值
            ShowParameter.setCustomParam("parentId", formOperate.getListFocusRow().getPrimaryKeyValue());
            //打开单据界面
            getView().showForm(ShowParameter);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list is refreshed after every closed callback; the "refresh" action id is not
        // checked.
        getListView().refresh();
    }
}
