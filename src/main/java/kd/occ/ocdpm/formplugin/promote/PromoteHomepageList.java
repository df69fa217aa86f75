/*
 * Drives the promotion scheme list. The "new" operation is cancelled and replaced by a chooser
 * page in a new tab. After a successful audit, implement or termination, the selected rows are
 * reloaded as ocdpm_promote objects. Audit may move each promotion to status B and saves it.
 * Implement and termination first validate the promotions. They then either show the collected
 * errors or open a modal confirm form carrying the target status. When that form returns
 * "success", closedCallBack shows a message and refreshes the list. Opening a bill sets its
 * caption from the form id resolved for the row's primary key.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocdpm.business.promote.helper.PromotionHelper;

public class PromoteHomepageList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The cast assumes the operation source is a FormOperate. Cancelling "new" stops the
        // standard new-bill form, so only the chooser page opens.
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("new".equals(operateKey)) {
            e.setCancel(true);
            showNewDynamicPage();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Follow-up work runs only on a reported success; a null or failed result leaves the list
        // as it is.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRow = billList.getSelectedRows();
            if (listSelectedRow != null && listSelectedRow.size() > 0) {
                Object[] primaryKeyValues = listSelectedRow.getPrimaryKeyValues();
                // Selected rows are reloaded as full promotion objects so billstatus,
                // promotestatus, the dates and billno can be read. An empty selection skips every
                // case.
                DynamicObject[] promotes = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("ocdpm_promote"));
                switch (key) {
                    case "audit":
                        updatePromoteStatus(promotes);
                        break;
                    case "implement": {
                        // "B" is the target status, passed both to validation and to the confirm
                        // form. One invalid promotion blocks the dialog for the whole selection:
                        // one bad row out of three stops all three.
                        StringBuilder msg = getErrorMsg(promotes, "B");
                        if (msg.length() > 0) {
                            getView().showTipNotification(msg.toString(), 3000);
                            break;
                        }
                        showConfirmView("B");
                        break;
                    }
                    // Termination follows the same pattern with target status "C".
                    case "termination": {
                        StringBuilder tip = getErrorMsg(promotes, "C");
                        if (tip.length() > 0) {
                            getView().showTipNotification(tip.toString(), 3000);
                            break;
                        }
                        showConfirmView("C");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 打开确认弹框
     * @param promoteStatus
     */
    private void showConfirmView (String promoteStatus) {
        // The target status reaches the confirm form as the "promotestatus" custom parameter.
        // closedCallBack matches the "callbacktag" action id set here.
        Map<String, Object> customsParams = new HashMap<>(2);
        customsParams.put("promotestatus", promoteStatus);
        FormShowParameter param = FormShowUtils.openNewForm(null, "ocdpm_promote_confirm", ShowType.Modal, OperationStatus.VIEW, customsParams);
        param.setCloseCallBack(new CloseCallBack(this, "callbacktag"));
        this.getView().showForm(param);
    }

    /**
     * 更新促销方案的状态
     * @param promotes
     */
    private void updatePromoteStatus(DynamicObject[] promotes) {
        // The dates are compared as yyyy-MM-dd strings, so time of day is ignored: 09:00 and 17:30
        // on the same day count as equal. Rows starting on a later day keep their status.
        for (DynamicObject promote : promotes) {
            Date startdate = promote.getDate("startdate");
            Date auditdate = promote.getDate("auditdate");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (dateFormat.format(startdate).equals(dateFormat.format(auditdate))) {
                // 开始日期与审核日期为同一天，更新为执行中状态
                promote.set("promotestatus", "B");
            }
        }
        // Every loaded promotion is saved, changed or not, and the list is refreshed to show the
        // new status.
        SaveServiceHelper.update(promotes);
        ((IListView) getView()).refresh();
    }

    private void showNewDynamicPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ocdpm_promote_choose");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The cast assumes the current row's primary key is a Long. The form id looked up from it
        // selects the scheme name used as the caption.
        long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
        String formId = PromotionHelper.getFormIdByPkId(primaryKeyValue);
        e.getParameter().setCaption(PromotionEnum.getSchemenameByDynamickey(formId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A confirm form closed without returning data ends here with no message.
        if (e.getReturnData() == null) {
            return;
        }
        // Only the confirm form's tag together with a "success" return triggers the message and
        // the refresh.
        if ("callbacktag".equals(actionId) && e.getReturnData().equals("success")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作执行成功", "PromoteHomepageList_0", "occ-ocdpm-formplugin",  new Object[0]));
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 获取提示信息
     * @param promotes
     * @param action
     * @return
     */
    private StringBuilder getErrorMsg(DynamicObject[] promotes, String action) {
        // All problems go into one message: each is prefixed with billno and a colon and joined by
        // '、'. A bill whose billstatus is not C gets only the approval message, because continue
        // skips the status checks. Action C reports promotions already at C; action B reports
        // those at C or at B. Example: implementing P1 (unapproved) and P2 (already B) gives
        // "P1:…、P2:…".
        StringBuilder msg = new StringBuilder();
        for (DynamicObject promote : promotes) {
            String billstatus = promote.getString("billstatus");
            String promotestatus = promote.getString("promotestatus");
            if (!"C".equals(billstatus)) {
                appendBreak(msg);
                msg.append(promote.get("billno"))
                        .append(':')
                        .append(ResManager.loadKDString("单据状态必须为已审核才能执行促销操作", "PromoteHomepageList_1", "occ-ocdpm-formplugin",  new Object[0]));
                continue;
            }
            if ("C".equals(action)) {
                if ("C".equals(promotestatus)) {
                    appendBreak(msg);
                    msg.append(promote.get("billno"))
                            .append(':')
                            .append(ResManager.loadKDString("促销方案已终止,请勿重复执行", "PromoteHomepageList_2", "occ-ocdpm-formplugin",  new Object[0]));
                }
            } else if ("B".equals(action)) {
                if ("C".equals(promotestatus)) {
                    appendBreak(msg);
                    msg.append(promote.get("billno"))
                            .append(':')
                            .append(ResManager.loadKDString("促销方案已终止,不支持再次执行", "PromoteHomepageList_3", "occ-ocdpm-formplugin",  new Object[0]));
                } else if ("B".equals(promotestatus)) {
                    appendBreak(msg);
                    msg.append(promote.get("billno"))
                            .append(':')
                            .append(ResManager.loadKDString("促销方案已执行,请勿重复操作", "PromoteHomepageList_4", "occ-ocdpm-formplugin",  new Object[0]));
                }
            }
        }
        return msg;
    }

    /**
     * 拼接"、"用于分隔不同的提示消息内容
     * @param msg
     */
    private void appendBreak(StringBuilder msg) {
        // The separator goes only between entries, never before the first.
        if (msg.length() > 0) {
            msg.append('、');
        }
    }
}
