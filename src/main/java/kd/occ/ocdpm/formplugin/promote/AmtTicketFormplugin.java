/*
 * Runs a full-amount coupon promotion form. It has ladder rule rows ("ruleentity"), and each rule
 * holds ticket rows ("fullticketentity"). The rule's ticketsumqty is kept equal to the sum of its
 * tickets' intnumber after a ticket quantity is edited and after a ticket row is deleted. Rule
 * rows are also labelled from seq, and each rule's target amount must exceed the previous rule's,
 * using the same checks as the gift form.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdpm.business.promote.helper.AmtTicketHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * @description 满额返券
 */
public class AmtTicketFormplugin extends AbstractFamtFormPlugin {
    @Override
    public void initpage(long pkId) {
        AmtTicketHelper.initpage(this.getView().getModel(), pkId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first, and then the ticket total is recomputed.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("intnumber".equals(key)) {
            // intnumber is in the child entry, so the parent row index picks the rule. Editing a
            // ticket under the second rule re-sums only rule index 1.
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(parentRowIndex);
            DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            // The total is summed again from every ticket row, not adjusted by the change, so it
            // stays right whatever the old value was.
            int sumqty = ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum();
            rule.set("ticketsumqty", sumqty);
            this.getView().updateView("ticketsumqty", parentRowIndex);
        }
    }

    /**
     * A deleted ticket row belonged to the selected rule row, whose total is then summed again.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("fullticketentity", e.getEntryProp().getName())) {
            // The deleted ticket row is taken to belong to the rule row that is current now.
            int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            DynamicObject rule = this.getView().getModel().getEntryEntity("ruleentity").get(index);
            DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            rule.set("ticketsumqty", ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum());
            this.getView().updateView("ticketsumqty", index);
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // 阶梯更新序号中文字
        IDataModel model = this.getView().getModel();
        // The numbering matches the gift form's ladders but runs over rule rows, writing each
        // row's label at index seq - 1.
        DynamicObjectCollection ladEntry = model.getDataEntity(true).getDynamicObjectCollection("ruleentity");
        for (DynamicObject ladEntity : ladEntry) {
            this.getView().getModel().setValue("ladnumber",
                ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")), ladEntity.getInt("seq") - 1);
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // 阶梯满额判断
        FieldEdit source = (FieldEdit)e.getSource();
        if ("targetamount".equals(source.getFieldKey())) {
            // Rule rows after the first must exceed the previous rule's amount, and an empty
            // previous amount blocks the edit. Empty input counts as zero, so it is always
            // rejected after a positive previous amount.
            int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            if (index > 0) {
                Object value = e.getValue();
                BigDecimal targetAmount;
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    targetAmount = new BigDecimal(value.toString());
                }
                DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                // 上一个阶梯满足金额
                BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯满足金额", "AmtTicketFormplugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                } else {
                    if (targetAmount.compareTo(targetAmountLast) <= 0) {
                        NotificationUtil.showTipNotification(
                            ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额", "AmtTicketFormplugin_1", "occ-ocdpm-formplugin"),
                            this.getView(), 1000);
                        e.setCancel(true);
                        this.getView().updateView("targetamount", index);
                    }
                }
            }
        }
    }
}
