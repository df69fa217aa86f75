/*
 * Handles the full-amount discount promotion form, with page initialisation delegated to
 * FullAmtHelper. Adding a ladder row renumbers every ladder from its seq. Each ladder's target
 * amount must be strictly greater than the previous ladder's, and the previous ladder must already
 * hold an amount.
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
import kd.occ.ocdpm.business.promote.helper.FullAmtHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
*满额折扣插件
*/
public class FullAmtFormPlugin extends AbstractPromoteFormPlugin {

    /**
     * 满额折扣初始化
     */
    @Override
    public void initpage(long pkId) {
        FullAmtHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 阶梯折扣行添加后触发赋值阶梯下标
     *
     * @param e 事件对象
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 阶梯折扣赋值阶梯下标
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection( "ruleentity");
        for (DynamicObject ladEntity : ladEntry) {
            // Renumbers all ladders, using seq (1-based) for the text and seq minus 1 as the row
            // index.
            this.getView().getModel().setValue("ladnumber", ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")),ladEntity.getInt("seq")-1);
        }
    }

    /**
     * 满额折扣校验
     * @param e
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        FieldEdit source = (FieldEdit) e.getSource();
        if ("targetamount".equals(source.getFieldKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            // Index 0, or no focused row, has nothing before it to compare with.
            if (index <=0){
                return;
            }
                Object value = e.getValue();
                BigDecimal targetAmount;
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    // Parsed as BigDecimal so decimal amounts compare exactly.
                    targetAmount = new BigDecimal(value.toString());
                }
                DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");

                // compareTo is used so that a stored 0.00 also counts as not yet maintained.
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(ResManager.loadKDString("请先维护前一个阶梯满足金额", "FullAmtFormPlugin_0", "occ-ocdpm-formplugin", new Object[0]), this.getView(), 1000);
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                }else if (targetAmount.compareTo(targetAmountLast) <= 0) {
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额", "FullAmtFormPlugin_1", "occ-ocdpm-formplugin", new Object[0]), this.getView(), 1000);
                    // Cancelling keeps the previous model value, and updateView redraws the cell.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                }
        }
    }
}
