/*
 * Form plugin for a ladder promotion rule that gives points, where each ladder row in ruleentity
 * owns a child entry pointentity. propertyChanged and afterDeleteRow both route into updatePoint,
 * which re-sums the child pointqty values into the ladder row's pointsumqty and redraws that cell.
 * afterAddRow relabels the ladder rows from seq. beforeFieldPostBack keeps an edited targetamount
 * above the nonzero amount of the row directly above. initpage passes loading to FullPointHelper.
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
import kd.occ.ocdpm.business.promote.helper.FullPointHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 
 * 满赠积分规则单
 * 
 */
public class FullPointFormPlugin extends AbstractPromoteFormPlugin {
    /**
     * 
     * 初始化页面
     * 
     * @param pkId
     * @see kd.occ.ocdpm.formplugin.promote.AbstractPromoteFormPlugin#initpage(long)
     */
    @Override
    public void initpage(final long pkId) {
        FullPointHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 属性改变监听
     * 
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // The base class handling runs before the point total is rebuilt.
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        if ("pointqty".equals(key)) {
            // Only the first change-set entry is read; its parent row index names the ladder row
            // that owns the edited point row.
            final int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            final DynamicObject rule = rules.get(parentRowIndex);
            this.updatePoint(parentRowIndex, rule);
        }
    }

    /**
     * 更新总赠送积分
     * 
     * @param parentRowIndex
     * @param rule
     */
    private void updatePoint(final int parentRowIndex, final DynamicObject rule) {
        final DynamicObjectCollection pointentrys = rule.getDynamicObjectCollection("pointentity");
        // The total is summed again from every child row rather than adjusted by the change, so it
        // cannot drift. Rows of 10, 0 and 5 give 15, and an empty child entry gives 0.
        final int sumqty = pointentrys.stream().mapToInt(s -> s.getInt("pointqty")).sum();
        // The value is written on the row object rather than through the model, which is why the
        // explicit updateView follows.
        rule.set("pointsumqty", sumqty);
        this.getView().updateView("pointsumqty", parentRowIndex);
    }

    /**
     * 赠送积分分录删除行
     * 
     * @param e
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("pointentity", e.getEntryProp().getName())) {
            // The delete event gives no parent index here, so the currently selected ladder row is
            // taken as the owner of the removed point rows.
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            final DynamicObject rule = rules.get(index);
            this.updatePoint(index, rule);
        }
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
            // All ladder rows are relabelled; seq is 1-based, so seq - 1 is the matching row
            // index.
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
            // The first ladder, at index 0, has no predecessor and is never checked.
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");

            // 当前阶梯
            if (index > 0) {
                final Object value = e.getValue();
                final BigDecimal targetAmount;
                // An empty posted value is compared as zero.
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    targetAmount = new BigDecimal(value.toString());
                }
                // 取出上一个阶梯
                final DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                final BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");
                // A previous amount of zero in any scale blocks the edit, so ladders must be
                // filled top-down.
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯满足金额", "FullPointFormPlugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    // The edit is cancelled, and the cell is redrawn to the value still held in
                    // the model.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                } else if (targetAmount.compareTo(targetAmountLast) <= 0) {
                    // 提示
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额",
                        "FullPointFormPlugin_1", "occ-ocdpm-formplugin"), this.getView(), 1000);
                    // Equal counts as too small: with 50 above, only values greater than 50 pass.
                    e.setCancel(true);
                    this.getView().updateView("targetamount", index);
                }
            }
        }
    }
}
