/*
 * Form plugin for a ladder promotion rule whose ladder rows live in the ruleentity entry. initpage
 * passes the view's model and the record id to FullCountHelper for loading. afterAddRow relabels
 * every ladder row's ladnumber from its seq. beforeFieldPostBack rejects an edited targetamount on
 * any row after the first unless the row directly above has a nonzero amount and the new value is
 * strictly greater. Each edit is checked only against its neighbour above, not against the whole
 * entry.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdpm.business.promote.helper.FullCountHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 促销规则表单插件
 * 
 */
public class FullCountFormPlugin extends AbstractPromoteFormPlugin {
    /**
     * 
     * 初始化页面
     * 
     * @param pkId
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#initpage(long)
     */
    @Override
    public void initpage(final long pkId) {
        FullCountHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 阶梯分录新增行
     * 
     * @param e
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        final DynamicObjectCollection ladEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ruleentity");
        for (final DynamicObject ladEntity : ladEntry) {
            // Every row is relabelled, not just the new one, so an insert in the middle also
            // shifts the labels below it; seq is 1-based and the row index 0-based, so seq 3
            // writes the formatted form of 3 into row index 2.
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
            // Row index 0 is the first ladder and has nothing above it, so only later rows are
            // checked.
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");

            // 当前阶梯
            if (index > 0) {
                final Object value = e.getValue();
                final BigDecimal targetAmount;
                // A cleared field is treated as zero before comparing.
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    // The posted value is parsed from its text form, so a value BigDecimal cannot
                    // parse throws here.
                    targetAmount = new BigDecimal(value.toString());
                }
                // 取出上一个阶梯
                final DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                final BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");
                // compareTo is used rather than equals, so 0 and 0.00 both count as an unset
                // previous amount.
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯满足金额", "FullCountFormPlugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    // Cancelling drops the posted value, and updateView redraws the cell from the
                    // model so the old amount shows again.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                } else if (targetAmount.compareTo(targetAmountLast) <= 0) {
                    // 提示
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额",
                        "FullCountFormPlugin_1", "occ-ocdpm-formplugin"), this.getView(), 1000);
                    // Example: with 100 above, entering 100 or 80 is rejected and 100.01 is
                    // accepted.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);

                }
            }
        }
    }
}
