/*
 * Form plugin for a ladder promotion rule that gives tickets, where each ladder row in ruleentity
 * owns a child entry fullticketentity. When an intnumber changes or ticket rows are deleted, the
 * child intnumber values are summed into the ladder row's ticketsumqty, and that cell is redrawn.
 * afterAddRow relabels the ladder rows from seq. beforeFieldPostBack requires an edited
 * targetamount on a later ladder to exceed the nonzero amount directly above it. initpage passes
 * loading to FullTicketHelper.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdpm.business.promote.helper.FullTicketHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 满赠小票
 * 
 */
public class FullTicketFormplugin extends AbstractPromoteFormPlugin {

    /**
     * 
     * 初始化页面
     * 
     * @param pkId
     */
    @Override
    public void initpage(final long pkId) {
        FullTicketHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 属性改变事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // The base class handling runs first, and only intnumber edits go on to recompute.
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        if ("intnumber".equals(key)) {
            // Only the first change-set entry is used; its parent row index locates the owning
            // ladder row.
            final int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            final DynamicObject rule = rules.get(parentRowIndex);
            final DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            // Recomputes from all child rows, so it does not depend on the old total. Ticket rows
            // of 2 and 3 give 5, and no rows give 0.
            final int sumqty = ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum();
            // The value is set directly on the row object, so the following updateView is what
            // makes the new total visible.
            rule.set("ticketsumqty", sumqty);
            this.getView().updateView("ticketsumqty", parentRowIndex);
        }
    }

    /**
     * 小票分录删除行
     * 
     * @param e
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("fullticketentity", e.getEntryProp().getName())) {
            // The deleted ticket rows belonged to the selected ladder row, so its total is summed again.
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            // The currently selected ladder row is used as the owner, since the delete event is
            // not asked for a parent index.
            final DynamicObject rule = this.getView().getModel().getEntryEntity("ruleentity").get(index);
            final DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            // Same full re-sum as in propertyChanged, so the total drops by exactly what the
            // deleted rows held.
            rule.set("ticketsumqty", ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum());
            this.getView().updateView("ticketsumqty", index);
        }
    }

    /**
     * 新增行
     * 
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs)
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        final DynamicObjectCollection ladEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ruleentity");
        for (final DynamicObject ladEntity : ladEntry) {
            // Relabels every ladder row, mapping 1-based seq to 0-based row index via seq - 1.
            this.getView().getModel().setValue("ladnumber",
                ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")), ladEntity.getInt("seq") - 1);
        }
        // 阶梯编号
    }

    /**
     * 单据体字段回调事件
     * 
     * @param e
     */
    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        final FieldEdit source = (FieldEdit)e.getSource();
        if ("targetamount".equals(source.getFieldKey())) {
            // Only ladders after the first are validated; index 0 has no lower ladder.
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");

            // 当前阶梯
            if (index > 0) {
                final Object value = e.getValue();
                final BigDecimal targetAmount;
                // A blank entry is compared as zero.
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    // The value is parsed from its text form; text BigDecimal cannot parse throws.
                    targetAmount = new BigDecimal(value.toString());
                }
                // 取出上一个阶梯
                final DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                final BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");
                // A zero amount above, by compareTo so any scale of zero matches, blocks entry
                // until that ladder is filled.
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯满足金额", "FullTicketFormplugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    // Cancel keeps the model value, and updateView repaints the cell with it.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                } else if (targetAmount.compareTo(targetAmountLast) <= 0) {
                    // 提示
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额",
                        "FullTicketFormplugin_1", "occ-ocdpm-formplugin"), this.getView(), 1000);
                    // Strictly greater is required: with 200 above, 200 is rejected.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);

                }
            }
        }
    }
}
