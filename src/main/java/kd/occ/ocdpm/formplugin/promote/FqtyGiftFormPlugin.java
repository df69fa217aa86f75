/*
 * Drives a quantity-tier gift form built on GiftFormPlugintpl, with the page loaded by
 * FqtyItemHelper from the view and primary key. Adding any row relabels every "ladentry" tier's
 * "ladnumber" from its sequence number. Before a "ladtargetqty" edit is posted back, a tier after
 * the first must exceed the previous tier's quantity, and that previous quantity must already be
 * nonzero.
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
import kd.occ.ocdpm.business.promote.helper.FqtyItemHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

public class FqtyGiftFormPlugin extends GiftFormPlugintpl {
    @Override
    public void initpage(long pkId){
        FqtyItemHelper.initpage(this.getView(),pkId);
    }

    public void afterAddRow(AfterAddRowEventArgs addRowEventArgs){
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        for(DynamicObject ladEntity : ladEntry ){
            // seq is 1-based and setValue's row index 0-based, so seq 2 writes the formatInteger
            // text of 2 into row 1.
            this.getView().getModel().setValue("ladnumber", ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")),ladEntity.getInt("seq")-1);
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent evt){
        FieldEdit source = (FieldEdit) evt.getSource();
        if("ladtargetqty".equals(source.getFieldKey())){
            int index = getModel().getEntryCurrentRowIndex("ladentry");
            // The first tier has no predecessor and is not checked.
            if(index > 0){
                Object value = evt.getValue();
                int targetQty = 0;
                if(ObjectUtils.isEmpty(value)){
                    // Empty input counts as 0 and so fails against any positive previous quantity.
                    targetQty = 0;
                }else{
                    targetQty = Integer.parseInt(value.toString());
                }
                DynamicObject rowEntityLast = getModel().getEntryRowEntity("ladentry",index-1);
                int targetQtyLast = rowEntityLast.getInt("ladtargetqty");
                // On failure the postback is cancelled and the cell redrawn from the model; e.g.
                // with a previous quantity of 5, entering 5 is rejected and 6 accepted.
                if(targetQtyLast == 0){
                    NotificationUtil.showTipNotification(ResManager.loadKDString("请先维护前一个阶梯件数","FqtyGiftFormPlugin_0","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                    evt.setCancel(true);
                    getView().updateView("ladtargetqty",index);
                }else if(targetQty <= targetQtyLast){
                    NotificationUtil.showTipNotification(ResManager.loadKDString("当前阶梯满足件数需大于前一个阶梯件数","FqtyGiftFormPlugin_1","occ-ocdpm-formplugin",new Object[0]), this.getView(), 1000);
                    evt.setCancel(true);
                    getView().updateView("ladtargetqty",index);
                }
            }
        }
    }
}
