/*
 * Form plugin for a ladder discount rule whose ladders sit in ladentry and whose threshold is the
 * integer field ladtargetqty. initpage passes loading to LadAmtHelper. afterAddRow relabels every
 * ladder row from seq. beforeFieldPostBack rejects a threshold on a later ladder unless the ladder
 * directly above has a nonzero threshold and the new one is strictly greater.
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
import kd.occ.ocdpm.business.promote.helper.LadAmtHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 
 * 阶梯总金额定额折扣
 * 
 */
public class LadAmtFormPlugin extends AbstractPromoteFormPlugin {

    /**
     * 
     * 初始化页面
     * 
     * @param pkId
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#initpage(long)
     */
    @Override
    public void initpage(final long pkId) {
        LadAmtHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 阶梯分录新增行
     * 
     * @param e
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        final DynamicObjectCollection ladEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        for (final DynamicObject ladEntity : ladEntry) {
            // All rows are relabelled; seq 1 goes to row index 0, seq 2 to row index 1, and so on.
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
        if ("ladtargetqty".equals(source.getFieldKey())) {
            // The first ladder, at index 0, is not checked because no ladder lies above it.
            final int index = this.getModel().getEntryCurrentRowIndex("ladentry");
            // 当前阶梯
            if (index > 0) {
                final Object value = e.getValue();
                final int targetQty;
                // An empty value is treated as 0.
                if (ObjectUtils.isEmpty(value)) {
                    targetQty = 0;
                } else {
                    // Integer.parseInt accepts only whole-number text; text such as 3.5 throws
                    // NumberFormatException here.
                    targetQty = Integer.parseInt(value.toString());
                }
                // 取出上一个阶梯
                final DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ladentry", index - 1);
                final int targetQtyLast = rowEntityLast.getInt("ladtargetqty");
                // A zero threshold above means that ladder is unfilled, so this edit is refused.
                if (targetQtyLast == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯件数", "LadAmtFormPlugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    // The posted value is discarded and the cell is redrawn from the model.
                    e.setCancel(true);
                    this.getView().updateView("ladtargetqty", index);
                } else if (targetQty <= targetQtyLast) {
                    // 提示
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯件数",
                        "LadAmtFormPlugin_1", "occ-ocdpm-formplugin"), this.getView(), 1000);
                    // Example: with 5 above, 5 or 4 is rejected and 6 is accepted.
                    e.setCancel(true);
                    this.getView().updateView("ladtargetqty", index);
                }

            }
        }
    }
}
