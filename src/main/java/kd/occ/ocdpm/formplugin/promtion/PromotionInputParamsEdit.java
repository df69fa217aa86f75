/*
 * Edit logic for the promotion input-parameter form ("ocdpm_pmt_inparams") and its "paramentity"
 * grid. When the form is opened with an "id" custom parameter, the stored record is loaded instead
 * of new data. After binding and after each row deletion, fields of rows flagged issyspreset are
 * locked and those of other rows unlocked. Before a row is deleted, the deletion is cancelled if
 * any selected row is system preset or referenced by "ocdpm_pparamdetail", and the message lists
 * the offending 1-based row numbers.
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class PromotionInputParamsEdit extends OcbaseBillPlugin {
    /**
     * Name of the custom show parameter that carries the record's primary key.
     */
    private static final String pkValue = "id";
    @Override
    public void createNewData(BizDataEventArgs e) {

        Object id = this.getView().getFormShowParameter().getCustomParam(pkValue);
        // With no id the event's data entity is left unset, so no stored record is loaded.
        if(StringUtils.isNotEmpty(id)){
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id,
                    "ocdpm_pmt_inparams");
            e.setDataEntity(dataEntity);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableForParamsDetailList();
    }

    private void setEnableForParamsDetailList() {
        DynamicObjectCollection paramsList = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("paramentity");
        int rowIndex = 0;
        for(DynamicObject params : paramsList){
            // The row index comes from seq minus one, so seq 1 maps to row 0; this relies on seq
            // matching the row's position.
            rowIndex = params.getInt("seq") - 1;
            if(params.getBoolean("issyspreset")){
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"param"});
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"issyspreset"});
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"paramname"});
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"paramenable"});
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"paramtype"});
            } else {
                // The preset flag is locked in both branches, so users cannot toggle whether a row
                // is system preset.
                this.getView().setEnable(Boolean.FALSE,rowIndex, new String[]{"issyspreset"});
                this.getView().setEnable(Boolean.TRUE,rowIndex, new String[]{"param"});
                this.getView().setEnable(Boolean.TRUE,rowIndex, new String[]{"paramname"});
                this.getView().setEnable(Boolean.TRUE,rowIndex, new String[]{"paramtype"});
                this.getView().setEnable(Boolean.TRUE,rowIndex, new String[]{"paramenable"});
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Remaining rows shift after a deletion, so the lock pattern is reapplied to keep each
        // row's locks matching its own flag.
        setEnableForParamsDetailList();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        // 判断是否为系统预置行
        DynamicObjectCollection paramsList = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("paramentity");
        if(CollectionUtils.isEmpty(paramsList)){
            return;
        }
        List<String> selSysPresetRowList = new ArrayList<>(0);
        List<String> isRefrencedRowList = new ArrayList<>(0);
        for(int rowIndex : rowIndexs){
            // Indexes at or beyond the current row count are skipped.
            if(paramsList.size() > rowIndex){
                // Each selected row is checked for both conditions; if rows 0 and 2 are selected
                // and row 2 is preset, the message lists "3".
                if (paramsList.get(rowIndex).getBoolean("issyspreset")){
                    selSysPresetRowList.add(String.valueOf(rowIndex+1));
                }
                if(BaseDataRefrenceHelper.isRefrenced("ocdpm_pparamdetail",
                        (Long)paramsList.get(rowIndex).getPkValue())){
                    isRefrencedRowList.add(String.valueOf(rowIndex+1));
                }
            }
        }
        // The preset check wins: the referenced-row message appears only when no selected row is
        // preset.
        if(!CollectionUtils.isEmpty(selSysPresetRowList)){
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("【入参配置明细】第%s行为系统预置数据，不允许删除。","PromotionInputParamsEdit_0", "occ-ocdpm-formplugin", new Object[0])
                            ,String.join("，", selSysPresetRowList)));
            e.setCancel(true);
            return;
        }
        if(!CollectionUtils.isEmpty(isRefrencedRowList)){
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("【入参配置明细】第%s行已被引用，不允许删除。","PromotionInputParamsEdit_1","occ-ocdpm-formplugin", new Object[0])
                            ,String.join("，", isRefrencedRowList)));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObjectCollection paramsList = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("paramentity");
        if(CollectionUtils.isEmpty(paramsList)){
            return;
        }
    }
}
