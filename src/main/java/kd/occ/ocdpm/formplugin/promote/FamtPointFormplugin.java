/*
 * Keeps a tiered point promotion form consistent. Each tier row in "ruleentity" owns child
 * "pointentity" rows, and their "pointqty" values are summed into the tier's "pointsumqty"
 * whenever a quantity changes or a child row is deleted. Adding a row relabels every tier's
 * "ladnumber" from its sequence number. Before a "targetamount" edit is posted back, a tier after
 * the first is checked against the previous tier's amount, so amounts must rise strictly from tier
 * to tier.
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
import kd.occ.ocdpm.business.promote.helper.FamtPointHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 积分
 */
public class FamtPointFormplugin  extends AbstractFamtFormPlugin {

    /***
     * 初始化界面
     * @param pkId
     */
    @Override
    public void initpage(long pkId) {
        FamtPointHelper.initpage(this.getView().getModel(),pkId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs){
        super.propertyChanged(propertyChangedArgs);
        String key = propertyChangedArgs.getProperty().getName();
        // Only edits to point quantities trigger a recount; the change's parent row index names
        // the tier that owns the edited point row, so the recount targets that tier even if
        // another tier has focus.
        if ("pointqty".equals(key)) {
            // Only the first entry of the change set is read.
            int parentRowIndex = propertyChangedArgs.getChangeSet()[0].getParentRowIndex();
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(parentRowIndex);
            updatePoint(parentRowIndex, rule);
        }

    }

    /**
     * 删除积分行事件
     * @param deleteRowEventArgs
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs deleteRowEventArgs) {
        String name = deleteRowEventArgs.getEntryProp().getName();
        // Deletions in other entries are ignored; the owning tier is taken as the focused
        // "ruleentity" row, because the delete event is not asked for a parent index here.
        if (StringUtils.equals("pointentity", name)) {
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(index);
            this.updatePoint(index, rule);
        }
    }

    /***
     * 增加一行事件
     * @param addRowEventArgs
     */
    public void afterAddRow(AfterAddRowEventArgs addRowEventArgs){
        // Every tier is relabelled, not just the new one, and this runs for rows added to any
        // entry; seq is 1-based while setValue takes a 0-based row, so seq 3 writes the
        // formatInteger text of 3 into row 2.
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ruleentity");
        for(DynamicObject ladEntity : ladEntry ){
            this.getView().getModel().setValue("ladnumber", ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")),ladEntity.getInt("seq")-1);
        }
    }

    /***
     * 更新主表总数量
     * @param parentRowIndex
     * @param rule
     */
    private void updatePoint(int parentRowIndex, DynamicObject rule) {
        // An empty point collection sums to 0; the total is written to the row object rather than
        // through the model, so the field is redrawn for that row explicitly afterwards.
        DynamicObjectCollection pointentrys = rule.getDynamicObjectCollection("pointentity");
        int sumqty = pointentrys.stream().mapToInt(s -> s.getInt("pointqty")).sum();
        rule.set("pointsumqty", sumqty);
        this.getView().updateView("pointsumqty",parentRowIndex);
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent evt){
        FieldEdit source = (FieldEdit) evt.getSource();
        if("targetamount".equals(source.getFieldKey())){
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            // The first tier (index 0) has no predecessor and is never checked.
            if(index>0){
                Object value = evt.getValue();
                BigDecimal targetAmount = null;
                // Empty input counts as zero, so clearing a later tier's amount fails the rising
                // check whenever the previous amount is positive.
                if(ObjectUtils.isEmpty(value)){
                    targetAmount = BigDecimal.ZERO;
                }else{
                    targetAmount = new BigDecimal(value.toString());
                }
                DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ruleentity",index-1);
                BigDecimal targetAmountLast =rowEntityLast.getBigDecimal("targetamount");
                // On either failure the postback is cancelled and the cell redrawn from the model,
                // dropping the typed value; e.g. with a previous amount of 100, entering 100,
                // 100.00 or 80 is rejected (compareTo ignores scale) while 150 is accepted.
                if(targetAmountLast.compareTo(BigDecimal.ZERO)==0){
                    NotificationUtil.showTipNotification(ResManager.loadKDString("请先维护前一个阶梯满足金额","FamtPointFormplugin_0","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                    evt.setCancel(true);
                    this.getView().updateView("targetamount",index);
                }else if(targetAmount.compareTo(targetAmountLast)<=0){
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额","FamtPointFormplugin_1","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                    evt.setCancel(true);
                    this.getView().updateView("targetamount",index);
                }
            }
        }
    }
}
