/*
 * Form plugin for a ladder discount rule keyed by item count, with ladders in ladentry and the
 * integer threshold ladtargetqty. initpage passes loading to LadCountHelper. afterAddRow rewrites
 * ladnumber for every ladder row from its seq. beforeFieldPostBack refuses a later ladder's
 * threshold unless the ladder above already has a nonzero count and the new count is strictly
 * larger. The comparison looks only at the immediate predecessor, so editing an earlier ladder is
 * not checked against the ones below.
 */
package kd.occ.ocdpm.formplugin.promote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdpm.business.promote.helper.LadCountHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 
 * 阶梯件数定额折扣
 * 
 */
public class LadCountFormPlugin extends AbstractPromoteFormPlugin {

    /**
     * 
     * 初始化页面
     * 
     * @param pkId
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#initpage(long)
     */
    @Override
    public void initpage(final long pkId) {
        LadCountHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 
     * 阶梯分录新增行
     * 
     * @param e
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs)
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        final DynamicObjectCollection ladEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        for (final DynamicObject ladEntity : ladEntry) {
            // Every ladder row is relabelled after any add, with 1-based seq mapped to the 0-based
            // row index through seq - 1.
            this.getView().getModel().setValue("ladnumber",
                ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")), ladEntity.getInt("seq") - 1);
        }
        // 阶梯编号
    }

    /**
     * 
     * 单据体字段回调事件
     * 
     * @param e
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent)
     */
    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        final FieldEdit source = (FieldEdit)e.getSource();
        if ("ladtargetqty".equals(source.getFieldKey())) {
            // The check applies to the selected ladder row, and row 0 is skipped because nothing
            // precedes it.
            final int index = this.getModel().getEntryCurrentRowIndex("ladentry");
            // 当前阶梯
            if (index > 0) {
                final Object value = e.getValue();
                final int targetQty;
                if (ObjectUtils.isEmpty(value)) {
                    // A blank posted value counts as 0.
                    targetQty = 0;
                } else {
                    // Parsing uses Integer.parseInt, so decimal or non-numeric text throws rather
                    // than being rounded.
                    targetQty = Integer.parseInt(value.toString());
                }
                // 取出上一个阶梯
                final DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ladentry", index - 1);
                final int targetQtyLast = rowEntityLast.getInt("ladtargetqty");
                // A zero count on the ladder above means it has not been entered yet, so ladders
                // must be filled in order.
                if (targetQtyLast == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯件数", "LadCountFormPlugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    // Cancelling keeps the model's old count, and updateView repaints the cell
                    // with it.
                    e.setCancel(true);
                    this.getView().updateView("ladtargetqty", index);
                } else if (targetQty <= targetQtyLast) {
                    // 提示
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯件数",
                        "LadCountFormPlugin_1", "occ-ocdpm-formplugin"), this.getView(), 1000);
                    // Strictly greater is required: with 10 above, 10 is rejected and 11 passes.
                    e.setCancel(true);
                    this.getView().updateView("ladtargetqty", index);
                }

            }
        }
    }

}
