/*
 * Handles the full-quantity points promotion form, with page initialisation delegated to
 * FqtyPointHelper. Each ladder row in ruleentity holds pointsumqty, the sum of pointqty over its
 * child pointentity rows. That sum is recalculated when a point quantity changes and when a point
 * row is deleted. Adding a row renumbers every ladder from its seq. Each ladder's targetqty must
 * be strictly greater than the previous ladder's.
 */
package kd.occ.ocdpm.formplugin.promote;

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
import kd.occ.ocdpm.business.promote.helper.FqtyPointHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
*满件积分插件
*/
public class FqtyPointFormPlugin extends AbstractPromoteFormPlugin {

    /**
     * 满件积分初始化逻辑
     */
    @Override
    public void initpage(long pkId) {
        FqtyPointHelper.initpage(this.getView().getModel(), pkId);
    }

    /**
     * 满件积分赠送数量
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("pointqty".equals(key)) {
            // pointqty lives in the child entry, so the parent row index identifies the ladder
            // whose total must change.
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(parentRowIndex);
            updatePoint(parentRowIndex,rule);
        }
    }

    /**
     * 删除行回调
     * @param e
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("pointentity",e.getEntryProp().getName())) {
            // The ladder is taken to be the focused ruleentity row, as the parent of the deleted
            // point row.
            int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(index);
            updatePoint(index,rule);
        }
    }

    /**
     * 更新行合计数量
     * @param parentRowIndex 行索引
     * @param rule 赠送规则动态对象
     */
    private void updatePoint(int parentRowIndex, DynamicObject rule) {
        DynamicObjectCollection pointentrys = rule.getDynamicObjectCollection("pointentity");
        // 获取满件积分合计
        int sumqty = pointentrys.stream().mapToInt(e -> e.getInt("pointqty")).sum();
        rule.set("pointsumqty",sumqty);

        // Only the one changed cell of the ladder row is refreshed.
        this.getView().updateView("pointsumqty",parentRowIndex);
    }

    /**
     * 阶梯折扣行添加后触发赋值阶梯下标
     * @param e 事件对象
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 阶梯折扣赋值阶梯下标
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection( "ruleentity");
        // Every ladder is renumbered, not just the new one, using seq (1-based) both for the
        // formatInteger text and, minus 1, as the row index.
        for (DynamicObject ladEntity : ladEntry) {
            this.getView().getModel().setValue("ladnumber", ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")),ladEntity.getInt("seq")-1);
        }
    }


    /**
     * 满件积分-当前阶梯满足件数须大于前一阶梯满足件数
     * @param e
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        FieldEdit source = (FieldEdit) e.getSource();
        if ("targetqty".equals(source.getFieldKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            // The first ladder, or no focused row, has no predecessor to compare with.
            if (index <=0){
                return;
            }
                Object value = e.getValue();
                int targetQty;
                // An empty value counts as 0, so it is rejected whenever the previous ladder is
                // set.
                if (ObjectUtils.isEmpty(value)) {
                    targetQty = 0;
                } else {
                    targetQty = Integer.parseInt(value.toString());
                }
                DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity", index - 1);
                int targetQtyLast = rowEntityLast.getInt("targetqty");

                // For example, if the previous ladder needs 5, the values 5 and below are rejected
                // and 6 is accepted. A previous value of 0 is rejected first.
                if (targetQtyLast == 0) {
                    NotificationUtil.showTipNotification(ResManager.loadKDString("请先维护前一个阶梯件数", "FqtyPointFormPlugin_0", "occ-ocdpm-formplugin", new Object[0]), this.getView(), 1000);
                    // Cancelling keeps the model's old value, and updateView redraws the cell so
                    // the typed value disappears.
                    e.setCancel(true);
                    this.getView().updateView("targetqty", index);
                }else if (targetQty <= targetQtyLast) {
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足件数需大于前一个阶梯件数", "FqtyPointFormPlugin_1", "occ-ocdpm-formplugin", new Object[0]), this.getView(), 1000);
                    e.setCancel(true);
                    this.getView().updateView("targetqty", index);
                }
        }
    }
}
