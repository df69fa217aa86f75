/*
 * Keeps a tiered coupon promotion form consistent. Each tier row in "ruleentity" owns
 * "fullticketentity" rows whose "intnumber" values are summed into the tier's "ticketsumqty" on
 * every such edit and after a ticket row is deleted. Adding a row relabels every tier's
 * "ladnumber" from its sequence number. An integer "targetqty" entered for any tier after the
 * first must exceed the previous tier's, which itself must be nonzero.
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
import kd.occ.ocdpm.business.promote.helper.FamtTicketHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

public class FamtTicketFormPlugin extends AbstractPromoteFormPlugin {
    @Override
    public void initpage(long pkId){
        FamtTicketHelper.initpage(this.getView().getModel(),pkId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs){
        super.propertyChanged(propertyChangedArgs);
        String key = propertyChangedArgs.getProperty().getName();
        // The parent row index of the first change identifies the tier owning the edited ticket
        // row, so that tier is recounted rather than the focused one.
        if ("intnumber".equals(key)) {
            int parentRowIndex = propertyChangedArgs.getChangeSet()[0].getParentRowIndex();
            final DynamicObjectCollection rules = this.getView().getModel().getEntryEntity("ruleentity");
            DynamicObject rule = rules.get(parentRowIndex);
            DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            // Example: ticket rows with 2, 0 and 5 give a tier total of 7; a tier with no ticket
            // rows gets 0.
            int sumqty = ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum();
            rule.set("ticketsumqty", sumqty);
            // The total was set on the row object, not through the model, so the cell is refreshed
            // for that row.
            this.getView().updateView("ticketsumqty",parentRowIndex);
        }
    }

    /**
     * A deleted ticket row belonged to the focused rule row, whose total is summed again.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs deleteRowEventArgs){
        if (StringUtils.equals("fullticketentity", deleteRowEventArgs.getEntryProp().getName())) {
            final int index = this.getModel().getEntryCurrentRowIndex("ruleentity");
            DynamicObject rule = this.getView().getModel().getEntryEntity("ruleentity").get(index);
            DynamicObjectCollection ticketEntrys = rule.getDynamicObjectCollection("fullticketentity");
            rule.set("ticketsumqty", ticketEntrys.stream().mapToInt(s -> s.getInt("intnumber")).sum());
            this.getView().updateView("ticketsumqty",index);
        }
    }
    public void afterAddRow(AfterAddRowEventArgs addRowEventArgs){
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ruleentity");
        for(DynamicObject ladEntity : ladEntry ){
            // All tiers are relabelled after any row add; seq is 1-based and setValue's row index
            // 0-based, hence seq-1.
            this.getView().getModel().setValue("ladnumber", ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")),ladEntity.getInt("seq")-1);
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent evt){
        FieldEdit source = (FieldEdit) evt.getSource();
        if("targetqty".equals(source.getFieldKey())){
        final int index = getModel().getEntryCurrentRowIndex("ruleentity");
        // The first tier has nothing before it and is not checked.
        if(index > 0){
            Object value = evt.getValue();
            int targetQty = 0;
            // Empty input is treated as 0, which fails against any positive previous quantity.
            if(ObjectUtils.isEmpty(value)){
                targetQty = 0;
            }else{
                targetQty = Integer.parseInt(value.toString());
            }
            DynamicObject rowEntityLast = getModel().getEntryRowEntity("ruleentity",index-1);
            int targetQtyLast = rowEntityLast.getInt("targetqty");
            // On failure the postback is cancelled and the cell redrawn from the model; e.g. with
            // a previous quantity of 10, entering 10 or 8 is rejected and 11 accepted, while a
            // previous 0 blocks any entry until that tier is filled.
            if(targetQtyLast == 0){
                NotificationUtil.showTipNotification(ResManager.loadKDString("请先维护前一个阶梯件数","FamtTicketFormPlugin_0","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                evt.setCancel(true);
                getView().updateView("targetqty",index);
            }else if(targetQty <= targetQtyLast){
                NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足件数需大于前一个阶梯件数","FamtTicketFormPlugin_1","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                evt.setCancel(true);
                getView().updateView("targetqty",index);
            }
        }
     }
    }
}
