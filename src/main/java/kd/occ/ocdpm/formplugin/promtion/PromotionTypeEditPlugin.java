/*
 * Edits an ocdpm_promotiontype record whose entry grid holds one row per rule field, each row with
 * require, isedit and ishide checkboxes. The saveanddeploy click builds those rows from the entry
 * field metadata of ocdpm_promotepolicy. insertEntry then sets and locks each row's boxes from the
 * header values: promotion object number, promlink, promrequire, laddertype and strategy numbers.
 * afterBindData and header changes rerun insertEntry over existing rows, while a box change in
 * propertyChanged cascades to neighbouring rows at constant index offsets. beforeItemClick
 * validates before the save-type keys run, itemClick writes the deploy flags, and
 * beforeDoOperation refuses to save a type that a promotion policy references.
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdpm.business.promotion.OcdpmPromotePolicyHelper;
import kd.occ.ocdpm.common.enums.PromoteLadderType;
import kd.occ.ocdpm.common.enums.PromoteLinkEnum;
import kd.occ.ocdpm.formplugin.base.PromotionBaseEdit;

/**
 * @Description  促销规则档案
  */
public class PromotionTypeEditPlugin extends PromotionBaseEdit {

    /**
     * Key of the toolbar button that builds the rule rows. afterBindData keeps the button only for
     * a status-A record with no rows, and its own click hides it, so rows are only ever built into
     * an empty grid from the toolbar.
     */
    private static String SAVEANDDEPLOY = "saveanddeploy";
    /**
     * Key of a control that is hidden on new records and on status-A records without rows. The
     * saveanddeploy click shows it again, and setentry refreshes it once the rows exist.
     */
    private static String ADVCONAP = "advconap";
    /**
     * Key of the control that the saveanddeploy click disables, in the same step that opens the
     * grid for editing.
     */
    private static String FS_BASEINFO = "fs_baseinfo";
    /**
     * Ladder type codes from PromoteLadderType. TOPLADDER and SIMPLELADDER matter only for the
     * ladderno row; most other rules in insertEntry only ask whether laddertype equals NOLADDER.
     */
    private static final String TOPLADDER = PromoteLadderType.TOPLADDER.getValue();
    private static final String SIMPLELADDER = PromoteLadderType.LADDER.getValue();
    private static final String NOLADDER = PromoteLadderType.NOLADDER.getValue();
    /**
     * promlink code that moves the active rules from the item and itemclass rows to the material
     * and materialgroup rows. Every comparison calls equals on this constant, so a null promlink
     * is treated as a value other than SCM.
     */
    private static final String SCM = PromoteLinkEnum.SCM.getValue();

    @Override
    public void registerListener(EventObject eventObjectArgs) {
        // The parent registers its listeners first; adding SAVEANDDEPLOY here makes clicks on that
        // key reach beforeItemClick and itemClick.
        super.registerListener(eventObjectArgs);
        this.addItemClickListeners(SAVEANDDEPLOY);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // A new record has no rows, so only the build path stays open; ADVCONAP, btnaudit and
        // submit reappear when saveanddeploy is clicked.
        this.getView().setVisible(Boolean.FALSE,ADVCONAP);
        this.getView().setVisible(Boolean.FALSE,"btnaudit");
        this.getView().setVisible(Boolean.FALSE, "submit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // status is compared with the code A. Together with an empty grid, it decides which of the
        // two toolbar paths the record shows.
        String status = (String) this.getModel().getValue("status");
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int count = entryEntity.getRowCount();
         // Only status A with no rows keeps saveanddeploy, and bar_save and ADVCONAP are hidden
         // instead. A record with rows, or in any other status, hides saveanddeploy, so the
         // toolbar does not build a loaded grid a second time.
         if (count == 0 && "A".equals(status)) {
             this.getView().setVisible(Boolean.FALSE,"bar_save");
             this.getView().setVisible(Boolean.FALSE,ADVCONAP);
         } else {
             this.getView().setVisible(Boolean.FALSE,SAVEANDDEPLOY);
         }

        // Each loaded row goes back through insertEntry with flag true and the current header, so
        // the cell locks match the stored header again. With flag true, some rows are only locked
        // and keep their stored values: the non-SCM item row for CXDX0001 or CXDX0003, the unit
        // rows of those objects when promrequire is not A, and the time and remark rows. The other
        // keys have their values rewritten.
        for (DynamicObject entry : entryEntity) {
            Map<String,Object> billMap = this.getBillHead();
            // indexOf gives the grid row number that insertEntry passes to every setEnable call
            // for this row.
            int index = entryEntity.indexOf(entry);
            Boolean flag = true;
            this.insertEntry(entryEntity,entry,entry.getString("fieldkey"),entry.getString("fieldname"),index,(String) billMap.get("laddertype"),(String) billMap.get("promlink"),(String) billMap.get("promrequire"),(String) billMap.get("number"),(List<String>) billMap.get("promstrategyList"),flag);
        }
    }

    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String beforeKey = evt.getItemKey();
        // Runs before itemClick for the three toolbar keys it performs. Each check sets cancel
        // before throwing, so the click is dropped. The order is: object filled, object and
        // strategies enabled, no clash with deployed configurations, name not empty, name unique.
        if(SAVEANDDEPLOY.equals(beforeKey) || "bar_save".equals(beforeKey) || "submit".equals(beforeKey)){

            String laddertype = (String) this.getModel().getValue("laddertype");
            String promrequire = (String) this.getModel().getValue("promrequire");
            DynamicObject promobject = (DynamicObject) this.getModel().getValue("promobject");
            // Each promstrategy element holds the strategy object at property position 1. Its
            // number goes to the clash test in checkSave, and the object itself goes to the enable
            // test in checkPromoStrategy. An empty collection yields empty lists, and both
            // strategy tests then pass.
            DynamicObjectCollection promstrategys = (DynamicObjectCollection) this.getModel().getValue("promstrategy");
            List<String> promstrategyList = new ArrayList<>();
            List<DynamicObject> promstrategyPkeyList = new ArrayList<>();
            for (DynamicObject promstrategy : promstrategys) {
                DynamicObject promo =(DynamicObject) promstrategy.get(1);
                promstrategyList.add(promo.getString("number"));
                promstrategyPkeyList.add(promo);
            }
            // An empty promobject is refused first, because both checks read its primary key.
            if (promobject == null) {
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("促销类别不能为空。","PromotionTypeEditPlugin_20", "occ-ocdpm-formplugin"));
            }
            this.checkPromoStrategy(promobject,promstrategyPkeyList,evt);
            this.checkSave(laddertype,promrequire,promobject,promstrategyList,evt);

            // name is a multi-language value. isEmpty rejects a name with no text, and the text
            // that toString returns is what the uniqueness query compares.
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            String number = (String) getModel().getValue("number");

            if (name.isEmpty()) {
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("促销类型名称不能为空。","PromotionTypeEditPlugin_0", "occ-ocdpm-formplugin"));
            }
            // Looks up a stored ocdpm_promotiontype with this name, reading only its number. A hit
            // counts as a clash only when its number differs from the form's number, so a record
            // saved again under its own name passes. Example: renaming record N to the name of
            // record M finds M, the numbers differ, and the click is cancelled.
            QFilter filter = new QFilter("name", "=", name.toString());
            DynamicObject promotiontype = BusinessDataServiceHelper.loadSingle("ocdpm_promotiontype", "number", filter.toArray());
            if (promotiontype != null && !number.equals(promotiontype.getString("number"))) {
                evt.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("该名称已存在,请修改。", "PromotionTypeEditPlugin_1",
                    "occ-ocdpm-formplugin"));
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The header values read here are what setentry receives when saveanddeploy builds the
        // rows.
        String laddertype = (String) this.getModel().getValue("laddertype");
        String promlink = (String) this.getModel().getValue("promlink");
        String promrequire = (String) this.getModel().getValue("promrequire");
        DynamicObject promobject = (DynamicObject) this.getModel().getValue("promobject");
       String number =  null;
        // number stays null unless promobject passes the emptiness check. With null, none of the
        // CXDX lists contains it, so each insertEntry rule that tests the object leaves the row's
        // three boxes cleared and editable through setIshideAll.
        if (!StringUtils.isEmpty(promobject)) {
            number = promobject.getString("number");
        }


        DynamicObjectCollection promstrategys = (DynamicObjectCollection) this.getModel().getValue("promstrategy");
        List<String> promstrategyList = new ArrayList<>();
        for (DynamicObject promstrategy : promstrategys) {
            DynamicObject promo =(DynamicObject) promstrategy.get(1);
            promstrategyList.add(promo.getString("number"));
        }

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The row count steers the branches. saveanddeploy builds rows only into an empty grid,
        // and bar_save and submit write deploy flags to the stored record only when rows exist.
        int count = entryEntity.getRowCount();

       switch (evt.getItemKey()) {
            case "saveanddeploy" :
                    // Opens the deploy stage: save, submit, audit, unaudit and ADVCONAP appear,
                    // the grid becomes editable, FS_BASEINFO is disabled and the build button is
                    // hidden.
                    this.getView().setVisible(Boolean.TRUE, "bar_save");
                    this.getView().setVisible(Boolean.TRUE, "submit");
                    this.getView().setVisible(Boolean.TRUE, ADVCONAP);
                    this.getView().setEnable(Boolean.TRUE, "entryentity");
                    this.getView().setEnable(Boolean.FALSE, FS_BASEINFO);
                    this.getView().setVisible(Boolean.FALSE, SAVEANDDEPLOY);
                    this.getView().setVisible(Boolean.TRUE,"btnaudit");
                    this.getView().setVisible(Boolean.TRUE,"bar_unaudit");
                    // This guard keeps setentry from appending a second full set of rows to a grid
                    // that already has them.
                    if (count == 0) {
                        this.setentry(entryEntity, laddertype, promlink, promrequire, number,promstrategyList);
                    }
                  break;
           case "bar_save":
                  if (count > 0 ) {
                      // Loads the stored record by the form's primary key and writes isdeploy '1'
                      // and ispresent '0' to it directly. The form model is not touched in this
                      // branch, so the form's own field values stay as they were.
                      Object pkValue = ((BillModel) this.getModel()).getPKValue();
                      DynamicObject storedType =  BusinessDataServiceHelper.loadSingle(pkValue,"ocdpm_promotiontype");
                      storedType.set("isdeploy","1");
                      storedType.set("ispresent","0");
                      SaveServiceHelper.update(storedType);
                    }
                    break;
               case "submit":
                   if (count > 0 ) {
                       // Makes the same direct write as bar_save, but of isdeploy only; ispresent
                       // is set afterwards through the model.
                       Object pkValue = ((BillModel) this.getModel()).getPKValue();
                       DynamicObject storedType =  BusinessDataServiceHelper.loadSingle(pkValue,"ocdpm_promotiontype");
                       storedType.set("isdeploy","1");
                       SaveServiceHelper.update(storedType);
                   }
                   // This part runs whether or not rows exist. The model takes isdeploy true and
                   // ispresent '0', the isdeploy control is refreshed, and the whole data entity
                   // is saved through SaveServiceHelper, so both the stored record and the form
                   // hold the flags.
                   this.getModel().setValue("isdeploy",Boolean.TRUE);
                   this.getModel().setValue("ispresent","0");
                   this.getView().updateView("isdeploy");
                   DynamicObject promoType = getModel().getDataEntity();
                   DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{promoType})[0];
                   break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the save operation key is checked; any other key passes through unchanged.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();

        switch (key) {
            case "save":
                DynamicObject proType = getModel().getDataEntity();
                //根据单据pk查询相关优惠政策的数据
                Long pkKey = (Long) proType.getPkValue();
                // A primary key of 0 skips the lookup. For any other key, a type that
                // OcdpmPromotePolicyHelper reports as referenced by a promotion policy is refused
                // with a KDBizException.
                if (pkKey != 0 ) {
                    if (OcdpmPromotePolicyHelper.isQuotedByPromotePolicy(pkKey)) {
                        throw new KDBizException(ResManager.loadKDString("该类型已被促销政策引用不支持修改！", "PromotionTypeEditPlugin_2", "occ-ocdpm-formplugin"));
                    }
                }
                break;

        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // cname is the name of the changed property. It can be a header field, one of the three
        // checkbox columns, or anything else; anything else leaves right after the header step.
        String cname = e.getProperty().getName();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // A change to any header field listed in headKeys reapplies the row rules to every row
        // with flag true and refreshes the three checkbox cells of each row. Rows whose rule only
        // locks controls keep their values.
        if (this.headKeys().contains(cname)) {
            Map<String,Object> updatebillMap = this.getBillHead();
            for (DynamicObject entry : entryEntity) {
                int index = entryEntity.indexOf(entry);
                Boolean flag = true;
                this.insertEntry(entryEntity,entry,entry.getString("fieldkey"),entry.getString("fieldname"),index,(String) updatebillMap.get("laddertype"),(String) updatebillMap.get("promlink"),(String) updatebillMap.get("promrequire"),(String) updatebillMap.get("number"),(List<String>) updatebillMap.get("promstrategyList"),flag);
                this.updateKeyAll(index);
            }
        }

        // Header names in headKeys are not checkbox names, so a header change ends here after the
        // reapply above. The rest of the method reacts only to require, isedit or ishide on a grid
        // row.
        if (!this.getKeyList().contains(cname)) {
           return;
        }
        DynamicObject promobject = (DynamicObject) this.getModel().getValue("promobject");
        String number =  null;
        if (!StringUtils.isEmpty(promobject)) {
            number = promobject.getString("number");
        }
        // Only the first entry of the change set is read. Its row supplies fieldkey, which picks
        // the case, and its row index is the base for the neighbour offsets below.
        ChangeData[] data = e.getChangeSet();
        ChangeData changedata = data[0];
        DynamicObject dynamicObject = changedata.getDataEntity();
        String fieldkey = dynamicObject.getString("fieldkey");
        Object value = changedata.getNewValue();
        int index = data[0].getRowIndex();
        String promlink = (String) this.getModel().getValue("promlink");

       // The goods cases reach their neighbours by constant offsets, so they assume the rows lie
       // in the order itemclass, item, materialgroup, material, unit, auxpty. Example: with
       // itemclass at row 4, item is row 5, materialgroup 6, material 7, unit 8 and auxpty 9.
       switch (fieldkey) {
           case "item":
               DynamicObject e_item = entryEntity.get(index);
               // setChangeNoSystemPrObject acts only when number is outside the four CXDX codes,
               // and the cascade below acts only for CXDX0001, CXDX0003 and CXDX0004. At most one
               // of them changes the row; for CXDX0002, neither does.
               this.setChangeNoSystemPrObject(e_item, index, number, cname,value);
               DynamicObject up  = entryEntity.get(index - 1);
               // With non-SCM promlink, ticking require on item clears ishide and isedit on
               // itemclass (index - 1) and requires unit (index + 3); unticking it ticks those two
               // boxes on itemclass and drops unit's require. Example: item at row 5 changes rows
               // 4 and 8. The unit case does the reverse, so the require boxes of item and unit
               // stay paired.
               if (this.getproObjectList().contains(number) && !SCM.equals(promlink) && "require".equals(cname)) {
                   if ((Boolean) value) {
                       up.set("ishide",Boolean.FALSE);
                       up.set("isedit",Boolean.FALSE);
                       this.getView().updateView("ishide",index - 1);
                       this.getView().updateView("isedit",index - 1);

                       DynamicObject nextunit = entryEntity.get(index + 3);
                       nextunit.set("require",Boolean.TRUE);
                       this.getView().updateView("require",index + 3);
                       break;
                   } else if (!(Boolean) value) {
                       up.set("ishide",Boolean.TRUE);
                       up.set("isedit",Boolean.TRUE);
                       this.getView().updateView("ishide",index - 1);
                       this.getView().updateView("isedit",index - 1);

                       DynamicObject nextunit = entryEntity.get(index + 3);
                       nextunit.set("require",Boolean.FALSE);
                       this.getView().updateView("require",index + 3);
                       break;
                   }
               }
            break;
           case "itemclass":
               DynamicObject itemclass = entryEntity.get(index);
               this.setChangeNoSystemPrObject(itemclass, index, number, cname,value);
               String promrequire = (String) this.getModel().getValue("promrequire");
               // For CXDX0001 or CXDX0003 with promrequire A, compared without regard to case, the
               // cascade is left to updateItemMaterialAndClassRequire and the method ends.
               if (("CXDX0001".equalsIgnoreCase(number) || "CXDX0003".equalsIgnoreCase(number)) && "A".equalsIgnoreCase(promrequire))  {
                   this.updateItemMaterialAndClassRequire(value,promlink,cname,entryEntity, index);
                   return;
               } else {
                   // Otherwise, only CXDX0001, CXDX0003 and CXDX0004 with non-SCM promlink go on;
                   // any other combination skips the cascade.
                   if (SCM.equals(promlink) || !this.getproObjectList().contains(number) ) {
                      break;
                   }
                   // Ticking any box on itemclass ticks ishide and isedit on itemclass, item
                   // (index + 1), unit (index + 4) and auxpty (index + 5), and clears require on
                   // item and unit. Example: itemclass at row 4 refreshes rows 4, 5, 8 and 9.
                   if ((Boolean) value) {
                       itemclass.set("ishide",Boolean.TRUE);
                       itemclass.set("isedit",Boolean.TRUE);
                       this.updateKeyAll(index);

                       DynamicObject next = entryEntity.get(index + 1);
                       next.set("ishide",Boolean.TRUE);
                       next.set("isedit",Boolean.TRUE);
                       next.set("require",Boolean.FALSE);
                       this.updateKeyAll(index + 1);

                       DynamicObject nextunit = entryEntity.get(index + 4);
                       nextunit.set("ishide",Boolean.TRUE);
                       nextunit.set("isedit",Boolean.TRUE);
                       nextunit.set("require",Boolean.FALSE);
                       this.updateKeyAll(index + 4);

                       DynamicObject auxpty = entryEntity.get(index + 5);
                       auxpty.set("ishide",Boolean.TRUE);
                       auxpty.set("isedit",Boolean.TRUE);
                       this.updateKeyAll(index + 5);
                       break;
                   } else {
                       // Unticking any box clears ishide and isedit on itemclass and requires item
                       // and unit again; auxpty keeps its values.
                       itemclass.set("ishide",Boolean.FALSE);
                       itemclass.set("isedit",Boolean.FALSE);
                       this.updateKeyAll(index);

                       DynamicObject next = entryEntity.get(index + 1);
                       next.set("require",Boolean.TRUE);
                       this.updateKeyAll(index + 1);

                       DynamicObject nextunit = entryEntity.get(index + 4);
                       nextunit.set("require",Boolean.TRUE);
                       this.updateKeyAll(index + 4);

                       break;
                   }
               }
           case "material":
               DynamicObject e_material = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_material, index, number, cname,value);
               DynamicObject entry = entryEntity.get(index - 1);
               // Only CXDX0001, CXDX0003 and CXDX0004 go on, and only a require change under SCM
               // cascades. Ticking clears ishide and isedit on materialgroup (index - 1) and
               // requires unit (index + 1); unticking ticks those two boxes and drops unit's
               // require. Example: material at row 7 changes rows 6 and 8.
               if (!this.getproObjectList().contains(number)) {
                   break;
               }
               if (SCM.equals(promlink) && (Boolean) value && "require".equals(cname)) {
                   entry.set("ishide",Boolean.FALSE);
                   entry.set("isedit",Boolean.FALSE);
                   this.getView().updateView("ishide",index - 1);
                   this.getView().updateView("isedit",index - 1);

                   DynamicObject nextunit = entryEntity.get(index + 1);
                   nextunit.set("require",Boolean.TRUE);
                   this.getView().updateView("require",index + 1);
                   break;
               } else if (SCM.equals(promlink) && !(Boolean) value && "require".equals(cname)) {
                   entry.set("ishide",Boolean.TRUE);
                   entry.set("isedit",Boolean.TRUE);
                   this.getView().updateView("ishide",index - 1);
                   this.getView().updateView("isedit",index - 1);
                   DynamicObject nextunit = entryEntity.get(index + 1);
                   nextunit.set("require",Boolean.FALSE);
                   this.getView().updateView("require",index + 1);
                   break;
               }
            break;
           case "materialgroup":
               DynamicObject e_materialgroup = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_materialgroup, index, number, cname,value);
               String promRequire = (String) this.getModel().getValue("promrequire");
               // Uses the same split as itemclass: CXDX0001 or CXDX0003 with promrequire A goes to
               // updateItemMaterialAndClassRequire, and the other listed objects cascade only with
               // SCM promlink.
               if (("CXDX0001".equalsIgnoreCase(number) || "CXDX0003".equalsIgnoreCase(number)) && "A".equalsIgnoreCase(promRequire))  {
                   this.updateItemMaterialAndClassRequire(value,promlink,cname,entryEntity, index);
                   return;
               } else {
                   if (!this.getproObjectList().contains(number) || !SCM.equals(promlink)) {
                       break;
                   }

                   DynamicObject materialgroup = entryEntity.get(index);
                   // Ticking any box ticks ishide and isedit on materialgroup, material (index +
                   // 1), unit (index + 2) and auxpty (index + 3), and clears require on material
                   // and unit. Unticking clears those two boxes on materialgroup and requires
                   // material and unit. Example: materialgroup at row 6 reaches rows 7, 8 and 9.
                   if ((Boolean) value) {
                       materialgroup.set("ishide",Boolean.TRUE);
                       materialgroup.set("isedit",Boolean.TRUE);
                       this.updateKeyAll(index);

                       DynamicObject next = entryEntity.get(index + 1);
                       next.set("ishide",Boolean.TRUE);
                       next.set("isedit",Boolean.TRUE);
                       next.set("require",Boolean.FALSE);
                       this.updateKeyAll(index + 1);

                       DynamicObject nextunit = entryEntity.get(index + 2);
                       nextunit.set("ishide",Boolean.TRUE);
                       nextunit.set("isedit",Boolean.TRUE);
                       nextunit.set("require",Boolean.FALSE);
                       this.updateKeyAll(index + 2);


                       DynamicObject auxpty = entryEntity.get(index + 3);
                       auxpty.set("ishide",Boolean.TRUE);
                       auxpty.set("isedit",Boolean.TRUE);
                       this.updateKeyAll(index + 3);
                       break;
                   } else {
                       materialgroup.set("ishide",Boolean.FALSE);
                       materialgroup.set("isedit",Boolean.FALSE);
                       this.updateKeyAll(index);

                       DynamicObject next = entryEntity.get(index + 1);
                       next.set("require",Boolean.TRUE);
                       this.updateKeyAll(index + 1);

                       DynamicObject nextunit = entryEntity.get(index + 2);
                       nextunit.set("require",Boolean.TRUE);
                       this.updateKeyAll(index + 2);
                       break;
                   }
               }
           case "unit":
               DynamicObject e_unit = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_unit, index, number, cname,value);
               // For a listed object, a require change on unit is mirrored on the active pair.
               // Without SCM, item (index - 3) takes the same require, and itemclass (index - 4)
               // gets ishide and isedit set to the opposite value. With SCM, material (index - 1)
               // and materialgroup (index - 2) are used instead. Example: ticking unit at row 8
               // under non-SCM requires row 5 and clears both boxes on row 4.
               if (this.getproObjectList().contains(number) ) {
                   if (!SCM.equals(promlink)) {
                       if ((Boolean) value && "require".equals(cname)) {
                           DynamicObject item  = entryEntity.get(index - 3);
                           item.set("require",Boolean.TRUE);
                           this.getView().updateView("require",index - 3);

                           DynamicObject itclass = entryEntity.get(index - 4);
                           itclass.set("ishide",Boolean.FALSE);
                           itclass.set("isedit",Boolean.FALSE);
                           this.getView().updateView("ishide",index - 4);
                           this.getView().updateView("isedit",index - 4);
                       } else if (!(Boolean) value && "require".equals(cname)) {
                           DynamicObject item  = entryEntity.get(index - 3);
                           item.set("require",Boolean.FALSE);
                           this.getView().updateView("require",index - 3);
                           DynamicObject iteclass = entryEntity.get(index - 4);
                           iteclass.set("ishide",Boolean.TRUE);
                           iteclass.set("isedit",Boolean.TRUE);
                           this.getView().updateView("ishide",index - 4);
                           this.getView().updateView("isedit",index - 4);
                       }
                   } else if (SCM.equals(promlink)) {
                       if ((Boolean) value && "require".equals(cname)) {
                           DynamicObject item  = entryEntity.get(index - 1);
                           item.set("require",Boolean.TRUE);
                           this.getView().updateView("require",index - 1);

                           DynamicObject imclass = entryEntity.get(index - 2);
                           imclass.set("ishide",Boolean.FALSE);
                           imclass.set("isedit",Boolean.FALSE);
                           this.getView().updateView("ishide",index - 2);
                           this.getView().updateView("isedit",index - 2);
                       } else if (!(Boolean) value && "require".equals(cname)) {
                           DynamicObject item  = entryEntity.get(index - 1);
                           item.set("require",Boolean.FALSE);
                           this.getView().updateView("require",index - 1);
                           DynamicObject iteclass = entryEntity.get(index - 2);
                           iteclass.set("ishide",Boolean.TRUE);
                           iteclass.set("isedit",Boolean.TRUE);
                           this.getView().updateView("ishide",index - 2);
                           this.getView().updateView("isedit",index - 2);
                       }
                   }
               }
               // the unit row is then handled once more like a quantity row
           case "buyqty":
               // The quantity rows and the plain rows below take only the generic cascade, which
               // applies just to object numbers outside the four CXDX codes.
               DynamicObject e_buyqty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_buyqty, index, number, cname,value);
               return;
            case "minlimitqty":
                DynamicObject e_minlimitqty = entryEntity.get(index);
                this.setChangeNoSystemPrObject(e_minlimitqty, index, number, cname,value);
                // After the generic cascade, changeEdit applies its own box rules to this row for
                // every object number; minlimitamount and buymutiple do the same.
                this.changeEdit(cname,value,index,e_minlimitqty);
                return;
           case "laddermaxbase":
               DynamicObject e_laddermaxbase = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_laddermaxbase, index, number, cname,value);
               return;
           case "ladderminbase":
               DynamicObject e_ladderminbase = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_ladderminbase, index, number, cname,value);
               return;
           case "laddermaxamount":
               DynamicObject e_laddermaxamount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_laddermaxamount, index, number, cname,value);
               return;
           case "ladderminamount":
               DynamicObject e_ladderminamount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_ladderminamount, index, number, cname,value);
               return;
           case "laddermaxqty":
               DynamicObject e_laddermaxqty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_laddermaxqty, index, number, cname,value);
               return;
           case "ladderminqty":
               DynamicObject e_ladderminqty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_ladderminqty, index, number, cname,value);
               return;
           case "minlimitamount":
               DynamicObject e_minlimitamount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_minlimitamount, index, number, cname,value);
               this.changeEdit(cname,value,index,e_minlimitamount);
               return;
           case "buyamount":
               DynamicObject e_buyamount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_buyamount, index, number, cname,value);
               return;
           case "buymutiple":
               DynamicObject e_buymutiple = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_buymutiple, index, number, cname,value);
               this.changeEdit(cname,value,index,e_buymutiple);
               return;
           case "minbuypiece" :
               DynamicObject e_minbuypiece = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_minbuypiece, index, number, cname,value);
               return;
           case "thisgiftqty":
               DynamicObject e_thisgiftqty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_thisgiftqty, index, number, cname,value);
               return;
           case "iscycleaccount":
               DynamicObject e_iscycleaccount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_iscycleaccount, index, number, cname,value);
               return;
           case "typeingroup":
               DynamicObject e_typeingroup = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_typeingroup, index, number, cname,value);
               return;
           case "thatgiftqty":
               DynamicObject e_thatgiftqty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_thatgiftqty, index, number, cname,value);
               return;
           case "thatgiftexcprice":
              DynamicObject e_thatgiftexcprice = entryEntity.get(index);
              this.setChangeNoSystemPrObject(e_thatgiftexcprice, index, number, cname,value);
              // Ticking any box ticks ishide and isedit on this row, and unticking ishide also
              // clears isedit and require. Both rules run for every object number after the
              // generic cascade; unticking isedit or require adds nothing here.
              if ((Boolean) value) {
                  e_thatgiftexcprice.set("ishide",Boolean.TRUE);
                  e_thatgiftexcprice.set("isedit",Boolean.TRUE);
                  this.updateKeyAll(index);
              }
              if (!(Boolean) value && "ishide".equals(cname)) {
                  e_thatgiftexcprice.set("isedit",Boolean.FALSE);
                  e_thatgiftexcprice.set("require",Boolean.FALSE);
                  this.updateKeyAll(index);
              }
              return;
           case "isthatcycleaccount":
               DynamicObject e_isthatcycleaccount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_isthatcycleaccount, index, number, cname,value);
               return;
           case "typebetgroup":
               DynamicObject e_typebetgroup = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_typebetgroup, index, number, cname,value);
               return;
           case "discounttate":
               DynamicObject e_discounttate = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_discounttate, index, number, cname,value);
               return;
           case "totaldiscount":
               DynamicObject e_totaldiscount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_totaldiscount, index, number, cname,value);
               return;
           case "fixeddisctamount":
               DynamicObject e_fixeddisctamount = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_fixeddisctamount, index, number, cname,value);
               return;
           // Through the empty case label, isfixeddisctcycle shares the pricedisctamt handling.
           case "isfixeddisctcycle":
           case "pricedisctamt":
               DynamicObject e_pricedisctamt = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_pricedisctamt, index, number, cname,value);
               return;
           case "isperpricecycle":
               DynamicObject e_isperpricecycle = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_isperpricecycle, index, number, cname,value);
               return;
           case "prounitprice":
               DynamicObject e_prounitprice = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_prounitprice, index, number, cname,value);
               return;
           case "ispropricecycle":
               DynamicObject e_ispropricecycle = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_ispropricecycle, index, number, cname,value);
               return;
           case "auxpty":
               DynamicObject e_auxpty = entryEntity.get(index);
               this.setChangeNoSystemPrObject(e_auxpty, index, number, cname,value);
               return;
           case "prostarttime":
               // The start time, end time and remark rows go to updateChange, which also carries a
               // change over to the paired time row.
               this.updateChange(fieldkey,entryEntity, value, cname, index, number);
               return;
           case "proendtime":
               this.updateChange(fieldkey,entryEntity, value, cname, index, number);
               return;
           case "remark":
               this.updateChange(fieldkey,entryEntity, value, cname, index, number);
               return;
        }
    }

    /**
     * Cascade for CXDX0001 or CXDX0003 with promrequire A. Only isedit and ishide changes act; a
     * require change matches no branch and does nothing. The non-SCM branch works on the changed
     * row with item at index + 1 and unit at index + 4. The SCM branch takes the next three rows
     * as material, unit and auxpty.
     */
    private void updateItemMaterialAndClassRequire(Object value, String promlink,String cname, DynamicObjectCollection entryEntity, int index) {
        if (!SCM.equals(promlink)) {
            DynamicObject itemclass = entryEntity.get(index);

            // Ticking isedit ticks ishide and isedit on the row, ticks all three boxes on unit,
            // and ticks ishide and isedit on item but clears its require. Example: a change at row
            // 4 refreshes rows 4, 8 and 5, leaving unit required and item not.
            if ((Boolean) value && "isedit".equals(cname)) {
                itemclass.set("ishide",Boolean.TRUE);
                itemclass.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index);

                DynamicObject nextunit = entryEntity.get(index + 4);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 4);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.FALSE);
                this.updateKeyAll(index + 1);
                return;
            }

            else if (!(Boolean) value && "isedit".equals(cname)) {
                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 1);
                return;
            }

            else if ((Boolean) value && "ishide".equals(cname)) {
                DynamicObject nextunit = entryEntity.get(index + 4);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 4);
                return;
            }

            else if (!(Boolean) value && "ishide".equals(cname)) {
                itemclass.set("isedit",Boolean.FALSE);
                this.updateKeyAll(index);

                DynamicObject nextunit = entryEntity.get(index + 4);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 4);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 1);
                return;
            }
        } else if (SCM.equals(promlink)) {
            DynamicObject materialgroup = entryEntity.get(index);
            // In every handled SCM change, the rows at index + 2 and index + 3 end with the same
            // values: all three ticked on the first, and ishide and isedit on the second. Ticking
            // isedit ticks both boxes on the row and on index + 1, and clears require at index +
            // 1.
            if ((Boolean) value && "isedit".equals(cname)) {
                materialgroup.set("ishide",Boolean.TRUE);
                materialgroup.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.FALSE);
                this.updateKeyAll(index + 1);

                DynamicObject nextunit = entryEntity.get(index + 2);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 2);

                DynamicObject auxpty = entryEntity.get(index + 3);
                auxpty.set("ishide",Boolean.TRUE);
                auxpty.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index + 3);
                return;
            }
            else if (!(Boolean) value && "isedit".equals(cname)) {
                materialgroup.set("ishide",Boolean.FALSE);
                materialgroup.set("isedit",Boolean.FALSE);
                this.updateKeyAll(index);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 1);

                DynamicObject nextunit = entryEntity.get(index + 2);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 2);

                DynamicObject auxpty = entryEntity.get(index + 3);
                auxpty.set("ishide",Boolean.TRUE);
                auxpty.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index + 3);
                return;
            }
            else if ((Boolean) value && "ishide".equals(cname)) {
                materialgroup.set("ishide",Boolean.TRUE);
                materialgroup.set("isedit",Boolean.FALSE);
                this.updateKeyAll(index);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 1);

                DynamicObject nextunit = entryEntity.get(index + 2);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 2);

                DynamicObject auxpty = entryEntity.get(index + 3);
                auxpty.set("ishide",Boolean.TRUE);
                auxpty.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index + 3);
                return;
            }
            else if (!(Boolean) value && "ishide".equals(cname)) {
                materialgroup.set("ishide",Boolean.FALSE);
                materialgroup.set("isedit",Boolean.FALSE);
                this.updateKeyAll(index);

                DynamicObject next = entryEntity.get(index + 1);
                next.set("ishide",Boolean.TRUE);
                next.set("isedit",Boolean.TRUE);
                next.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 1);

                DynamicObject nextunit = entryEntity.get(index + 2);
                nextunit.set("ishide",Boolean.TRUE);
                nextunit.set("isedit",Boolean.TRUE);
                nextunit.set("require",Boolean.TRUE);
                this.updateKeyAll(index + 2);

                DynamicObject auxpty = entryEntity.get(index + 3);
                auxpty.set("ishide",Boolean.TRUE);
                auxpty.set("isedit",Boolean.TRUE);
                this.updateKeyAll(index + 3);
                return;
            }
        }

    }

    /**
     * Keeps one row's boxes consistent. Ticking require ticks all three; ticking isedit or ishide
     * ticks both of those. Unticking ishide clears all three, and unticking isedit clears isedit
     * and ishide but keeps require. Unticking require changes nothing. The row's cells are
     * refreshed in every case.
     */
    public void changeEdit(String cname, Object value, int index, DynamicObject objectEntry) {
        if ((Boolean) value) {
            if ("require".equals(cname)) {
                this.setisRequire(objectEntry,index);
            } else  {
                objectEntry.set("ishide",Boolean.TRUE);
                objectEntry.set("isedit",Boolean.TRUE);
            }
        } else  {
            if ("ishide".equals(cname)) {
                this.setisNoHide(objectEntry,index);
            } else if ("isedit".equals(cname)) {
                objectEntry.set("ishide",Boolean.FALSE);
                objectEntry.set("isedit",Boolean.FALSE);
            }
        }
        this.updateKeyAll(index);
    }


    /**
     * @Description 根据实体获取促销规则字段
     * @return Map<String,LocaleString>
     */
    public Map<String,LocaleString> getfieldMap() {
        // Builds the ordered candidate rows, field name to display name, from the fields of the
        // entryentity of ocdpm_promotepolicy. Names in lastKeys are skipped in the loop and placed
        // right after ispropricecycle. materialgroup is followed by material, unit by auxpty,
        // minlimitamount by minbuypiece, and prostrategy goes just before thisgiftqty. The order
        // matters because propertyChanged and updateChange reach neighbours by row offset.
        BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType("ocdpm_promotepolicy");
        EntityType entityType = srcMainType.getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fieldsList = entityType.getFields();
        Map<String,LocaleString> fieldMap = new LinkedHashMap<>(fieldsList.size());
        String alias;
        for (Map.Entry<String, IDataEntityProperty> entry : fieldsList.entrySet()){
            IDataEntityProperty property = entry.getValue();
            LocaleString displayName = property.getDisplayName();
            alias = property.getName();
            if (this.lastKeys().contains(alias)) {
                continue;
            } else if (alias.equals("materialgroup") ) {
                fieldMap.put(alias,displayName);
                IDataEntityProperty data = fieldsList.get("material");
                fieldMap.put("material",data.getDisplayName());
            } else if (alias.equals( "unit" )) {
                fieldMap.put(alias,displayName);
                IDataEntityProperty data = fieldsList.get("auxpty");
                fieldMap.put("auxpty",data.getDisplayName());
            } else if (alias.equals("thisgiftqty" )) {
                IDataEntityProperty data = fieldsList.get("prostrategy");
                fieldMap.put("prostrategy",data.getDisplayName());
                fieldMap.put(alias,displayName);
            } else if ( alias.equals( "minlimitamount" )) {
                fieldMap.put(alias,displayName);
                IDataEntityProperty data = fieldsList.get("minbuypiece");
                fieldMap.put("minbuypiece",data.getDisplayName());
            } else if ( alias.equals( "ispropricecycle" )) {
                fieldMap.put(alias,displayName);
                IDataEntityProperty prostarttime = fieldsList.get("prostarttime");
                fieldMap.put("prostarttime",prostarttime.getDisplayName());
                IDataEntityProperty  proendtime= fieldsList.get("proendtime");
                fieldMap.put("proendtime",proendtime.getDisplayName());
                IDataEntityProperty  remark= fieldsList.get("remark");
                fieldMap.put("remark",remark.getDisplayName());
                }
            // A LinkedHashMap keeps a key at its first insertion, so this put, and any later visit
            // of a partner field already placed, leaves the order unchanged.
            fieldMap.put(alias,displayName);
        }

        return fieldMap;

    }

    private void setentry( DynamicObjectCollection entryEntity, String laddertype, String promlink, String promrequire, String number, List<String> promstrategyList) {

        // Appends one row per candidate field with flag false, so each new row gets its checkbox
        // values as well as its locks.
        for (Map.Entry<String, LocaleString> field : this.getfieldMap().entrySet()) {
            String fieldkey = field.getKey();
            String fieldname = field.getValue().toString();
            DynamicObject createEntry = entryEntity.addNew();
            Boolean flag = false;
            // index is read after addNew, as the new last row. A row for an unhandled key is
            // removed inside insertEntry, so the next row reuses that index and the grid positions
            // stay in step.
            int index =  entryEntity.getRowCount() - 1;
           this.insertEntry(entryEntity,createEntry,fieldkey,fieldname,index,laddertype,promlink,promrequire,number,promstrategyList,flag);
        }
        // Once all rows exist, the loading mask is closed and ADVCONAP is refreshed.
        this.getView().hideLoading();
        this.getView().updateView(ADVCONAP);
    }

    /**
     * Writes fieldkey and fieldname, then sets the row's require, isedit and ishide values and
     * locks their cells from the header values. Example with CXDX0002, non-SCM promlink, NOLADDER
     * and promrequire A: item, unit, buyqty and buymutiple become required and locked; minbuypiece
     * gets ishide and isedit without require; ladderminbase is cleared and locked.
     */
    public void insertEntry(DynamicObjectCollection entryEntity,DynamicObject createEntry,String fieldkey,String fieldname,int index, String laddertype, String promlink, String promrequire, String number, List<String> promstrategyList,Boolean flag) {
        // The key blocks are independent if statements, and each one sets sign. With flag false
        // most blocks write values; with flag true several blocks only lock cells and keep what
        // the row holds.
        boolean sign = false;
        createEntry.set("fieldkey",fieldkey);
        createEntry.set("fieldname",fieldname);

        // promotiongroupno, rowtype and pggroupno are always required and locked, whatever the
        // header.
        if (fieldkey.equals( "promotiongroupno" )) {
            // 不可编辑
            this.setRequirelockAll( createEntry, index );
            sign = true;
        }

        // ladderno is required and locked for either ladder type. For NOLADDER, or any other
        // value, it is cleared and locked.
        if (fieldkey.equals( "ladderno" )) {
            if (TOPLADDER.equals( laddertype ) || SIMPLELADDER.equals( laddertype )) {
                // 必填可编辑不隐藏
                this.setRequirelockAll( createEntry, index );
            } else {
                // 不可编辑不隐藏
                this.setHideAll(createEntry,index);
            }
            sign = true;
        }

        if (fieldkey.equals( "rowtype" )) {
            this.setRequirelockAll( createEntry, index );
            sign = true;
        }

        if (fieldkey.equals( "pggroupno" )) {
            // 不可编辑
            this.setRequirelockAll( createEntry, index );
            sign = true;
        }

        // item applies only without SCM. Objects outside the four codes get cleared, open boxes,
        // and any listed object under SCM is cleared and locked, since the material block carries
        // the SCM rules.
        if (fieldkey.equals("item")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll(createEntry,index );
            } else if (!SCM.equals(promlink) && this.getproObjectList().contains(number) ) {
                // CXDX0004 depends on strategy CXCL0002. With it, ishide and isedit are ticked and
                // all cells locked, with require left as it is; without it, the row is cleared and
                // locked.
                if ("CXDX0004".equals(number)) {
                    if (promstrategyList.contains("CXCL0002")) {
                        createEntry.set("ishide",Boolean.TRUE);
                        createEntry.set("isedit",Boolean.TRUE);
                        this.setlockAll( index );
                    } else {
                        this.setHideAll(createEntry,index );
                    }
                }  else {
                    // For CXDX0001 and CXDX0003, a reapply with flag true locks only isedit and
                    // ishide, leaving require editable and the stored values kept. A new row has
                    // all three boxes ticked and locked.
                    if (flag) {
                        this.getView().setEnable(Boolean.FALSE, index, "isedit");
                        this.getView().setEnable(Boolean.FALSE, index, "ishide");
                    } else  {
                       this.setRequirelockNoRequire(createEntry, index);
                    }
                }
            } else if (!SCM.equals(promlink) && "CXDX0002".equals(number)) {
                this.setRequirelockAll(createEntry, index);
            } else {
                this.setHideAll( createEntry, index );
            }
            sign = true;


        }
        // Objects outside the four codes get cleared, open boxes, while CXDX0004 and CXDX0002 are
        // cleared and locked. For CXDX0001 or CXDX0003, all three cells are locked without writing
        // values under SCM; otherwise only require is locked, so the user may still tick ishide
        // and isedit.
        if (fieldkey.equals("itemclass")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index);
            }  else if ("CXDX0004".equals(number)) {
                this.setHideAll(createEntry, index);
            }  else if (SCM.equals(promlink) && this.getproObjectList().contains(number)) {
                this.setlockAll( index );
            } else if (!SCM.equals(promlink) && this.getproObjectList().contains(number) ) {
                 this.getView().setEnable(Boolean.FALSE, index, "require");
            } else {
                this.setHideAll(createEntry, index);
            }
            sign = true;
        }
        // Mirrors item with SCM swapped. Under SCM, CXDX0004 depends on CXCL0002 as it does for
        // item, CXDX0001 and CXDX0003 are fully ticked and locked, and CXDX0002 is required. A
        // non-SCM promlink clears and locks the row. Unlike item, flag makes no difference here.
        if (fieldkey.equals("material")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if (SCM.equals(promlink) && this.getproObjectList().contains(number)) {
                if ("CXDX0004".equals(number)) {
                    if (promstrategyList.contains("CXCL0002")) {
                        createEntry.set("ishide",Boolean.TRUE);
                        createEntry.set("isedit",Boolean.TRUE);
                        this.setlockAll(index);
                    } else {
                        this.setHideAll(createEntry, index);
                    }
                }  else {
                    this.setRequirelockNoRequire( createEntry, index );
                }
            } else if (SCM.equals(promlink) && "CXDX0002".equals(number)) {
                this.setRequirelockAll(createEntry, index);
            } else {
                this.setHideAll(createEntry, index);
            }
            sign = true;
        }

        // Mirrors itemclass with SCM swapped. Under SCM, CXDX0004 is cleared and locked, and
        // CXDX0001 and CXDX0003 have all boxes cleared with only require locked. Every other case,
        // including CXDX0002, is cleared and locked.
        if (fieldkey.equals("materialgroup")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll(createEntry, index);
            } else if (SCM.equals(promlink) && this.getproObjectList().contains(number)) {
                if ("CXDX0004".equals(number)) {
                    this.setHideAll(createEntry,index);
                } else  {
                    createEntry.set("isedit",Boolean.FALSE);
                    createEntry.set("ishide",Boolean.FALSE);
                    createEntry.set("require",Boolean.FALSE);
                    this.getView().setEnable(Boolean.FALSE, index, "require");
                }
            } else {
                this.setHideAll(createEntry, index);
            }
            sign = true;
        }

        // The standard row is always cleared and locked.
        if (fieldkey.equals("standard")) {
            this.setHideAll( createEntry, index );
            sign = true;
        }
        // unit and assunit ignore promlink. CXDX0004 gets ishide and isedit ticked without require
        // when CXCL0002 is chosen, and is cleared otherwise; CXDX0002 is required. For CXDX0001
        // and CXDX0003, a new row is fully ticked and locked. On reapply, promrequire A does the
        // same, while any other promrequire locks only isedit and ishide and keeps the stored
        // values.
        if (fieldkey.equals("unit") || fieldkey.equals("assunit")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ( getproObjectList().contains(number)) {
                if ("CXDX0004".equals(number)) {
                    if (promstrategyList.contains("CXCL0002")) {
                        this.setNoRequirelock(createEntry, index);
                    } else  {
                        this.setHideAll(createEntry,index);
                    }
                } else {
                    if (flag) {

                        if ("A".equals(promrequire)) {
                            this.setRequirelockNoRequire( createEntry, index );

                        } else {
                            this.getView().setEnable(Boolean.FALSE, index, "isedit");
                            this.getView().setEnable(Boolean.FALSE, index, "ishide");
                        }
                    } else {
                        this.setRequirelockNoRequire( createEntry, index );
                    }
                }
            } else if ("CXDX0002".equals(number)){
                this.setRequirelockAll( createEntry, index );
            } else {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("auxpty")) {
            // require is cleared before any branch runs, so no auxpty rule leaves it ticked. A
            // listed object, other than CXDX0004 without CXCL0002, ticks ishide and isedit and
            // locks all cells.
            createEntry.set("require",Boolean.FALSE);
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0004".equals(number) && !promstrategyList.contains("CXCL0002")) {
                this.setHideAll( createEntry, index );
            } else {
                this.setNoRequirelockAll( createEntry, index );
            }
            sign = true;
        }

        // prostrategy and procondition, like promotiongroupno, rowtype and pggroupno, are always
        // required and locked.
        if (fieldkey.equals("prostrategy")) {
            this.setRequirelockAll( createEntry, index );
            sign = true;
        }

        if (fieldkey.equals("procondition")) {
            this.setRequirelockAll( createEntry, index );
            sign = true;
        }

        // Quantity rows apply only with promrequire A. CXDX0002 is always required, while
        // CXDX0001, CXDX0003 and CXDX0004 are required only under NOLADDER and cleared under a
        // ladder type. Example: CXDX0001 with promrequire A and a ladder type is cleared, because
        // ladderminqty and laddermaxqty become required instead.
        if (fieldkey.equals("buyqty") || fieldkey.equals("buyassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("A".equals(promrequire) ) {
                if (this.getproObjectList().contains(number) && !NOLADDER.equals(laddertype)) {
                    this.setHideAll( createEntry, index );
                } else {
                    this.setRequirelockAll( createEntry, index );
                }
            } else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        // The amount counterpart of buyqty, keyed on promrequire B.
        if (fieldkey.equals("buyamount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("B".equals(promrequire) ) {
                if (this.getproObjectList().contains(number) && !NOLADDER.equals(laddertype)) {
                    this.setHideAll( createEntry, index );
                } else {
                    this.setRequirelockAll( createEntry, index );
                }
            } else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        // Only CXDX0002 under NOLADDER requires buymutiple; every other listed object clears and
        // locks it.
        if (fieldkey.equals("buymutiple")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if ("CXDX0002".equals(number)) {
                    if (NOLADDER.equals(laddertype)) {
                        this.setRequirelockAll( createEntry, index );
                    } else {
                        this.setHideAll( createEntry, index );
                    }
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("minlimitqty") || fieldkey.equals("minlimitassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0004".equals(number) && NOLADDER.equals(laddertype)) {
                // For CXDX0004 under NOLADDER, the row is cleared and locked when the strategies
                // hold CXCL0006 or CXCL0003, or when promrequire is A. Otherwise this block writes
                // and locks nothing, and the row keeps its values and open cells. Example:
                // CXDX0004, NOLADDER, promrequire B and only CXCL0001 leave the row untouched.
                if (promstrategyList.contains("CXCL0006")
                    || promstrategyList.contains("CXCL0003")
                    || "A".equals(promrequire)) {
                    this.setHideAll(createEntry, index);
                }

            } else if (this.getproObjectList().contains(number) && ("A".equals(promrequire)) && NOLADDER.equals(laddertype)) {
                // CXDX0001 and CXDX0003 with promrequire A under NOLADDER get ishide and isedit
                // ticked, require cleared and all cells locked. Everything else is cleared and
                // locked.
                this.setNoRequirelock( createEntry, index );
            } else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("minlimitamount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0004".equals(number) && NOLADDER.equals(laddertype)) {
                // The amount counterpart of minlimitqty, keyed on promrequire B. CXDX0004 under
                // NOLADDER is cleared when CXCL0006, CXCL0003 or promrequire B is present, and
                // left as it is otherwise.
                if (promstrategyList.contains("CXCL0006")
                    || promstrategyList.contains("CXCL0003")
                    || "B".equals(promrequire) ) {
                    this.setHideAll(createEntry, index);
                }

            } else if (this.getproObjectList().contains(number) && ("B".equals(promrequire)) && NOLADDER.equals(laddertype)) {
                this.setNoRequirelock( createEntry, index );
            } else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("minbuypiece")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0002".equals(number) && NOLADDER.equals(laddertype)) {
                this.setNoRequirelock( createEntry, index );
            }  else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("ladderminbase")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0002".equals(number) && !NOLADDER.equals(laddertype)) {
                this.setRequirelockAll( createEntry, index );
            }  else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("laddermaxbase")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else if ("CXDX0002".equals(number) && !NOLADDER.equals(laddertype)) {
                this.setRequirelockAll( createEntry, index );
            }  else  {
                this.setHideAll( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("ladderminqty") || fieldkey.equals("ladderminassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                // Quantity ladder bounds are required for CXDX0001, CXDX0003 and CXDX0004 with
                // promrequire A and a ladder type; CXDX0002 uses the base bounds instead.
                if (this.getproObjectList().contains(number) && "A".equals(promrequire) && !NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("laddermaxqty") || fieldkey.equals("laddermaxassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                if (this.getproObjectList().contains(number) && "A".equals(promrequire) && !NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if ( fieldkey.equals("ladderminamount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                // Amount ladder bounds follow the same rule with promrequire B.
                if (this.getproObjectList().contains(number) && "B".equals(promrequire) && !NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if ( fieldkey.equals("laddermaxamount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                if (this.getproObjectList().contains(number) && "B".equals(promrequire) && !NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }


        if (fieldkey.equals("thisgiftqty") || fieldkey.equals("thisgiftassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                // Apart from the four-code test, the rows from here on depend on the chosen
                // strategy numbers rather than on the object. thisgiftqty rows are required when
                // CXCL0001 is chosen, and iscycleaccount only when CXCL0001 meets NOLADDER.
                if (promstrategyList.contains("CXCL0001")) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("iscycleaccount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                if (promstrategyList.contains("CXCL0001") && NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("typeingroup")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                // CXCL0002 drives typeingroup, thatgiftqty, typebetgroup and thatgiftexcprice,
                // and, together with NOLADDER, isthatcycleaccount.
                if (promstrategyList.contains("CXCL0002")) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("thatgiftqty") || fieldkey.equals("thatgiftassqty")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                if (promstrategyList.contains("CXCL0002")) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("thatgiftexcprice")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            }  else {
                if (promstrategyList.contains("CXCL0002")) {
                    // With CXCL0002, thatgiftexcprice only locks its isedit cell and writes no
                    // values, so require and ishide stay open to the user.
                    this.setlockNoRequire( index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("isthatcycleaccount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0002") && NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("typebetgroup")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0002")) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("discounttate")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                // Each discount row pairs with one strategy: discounttate with CXCL0003,
                // totaldiscount with CXCL0006, fixeddisctamount with CXCL0004, pricedisctamt with
                // CXCL0005 and prounitprice with CXCL0007. The matching cycle rows also need
                // NOLADDER.
                if (promstrategyList.contains("CXCL0003")) {
                    this.setRequirelockAll( createEntry, index );
                } else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("totaldiscount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0006")) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("fixeddisctamount")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0004")) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("isfixeddisctcycle")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0004") && NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("pricedisctamt")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0005")) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("isperpricecycle")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0005") && NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("prounitprice")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0007")) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("ispropricecycle")) {
            if (!this.getproObjectAllList().contains(number)) {
                this.setIshideAll( createEntry, index );
            } else {
                if (promstrategyList.contains("CXCL0007") && NOLADDER.equals(laddertype)) {
                    this.setRequirelockAll( createEntry, index );
                }  else {
                    this.setHideAll( createEntry, index );
                }
            }
            sign = true;
        }

        if (fieldkey.equals("prostarttime")) {
            // The start time, end time and remark rows ignore the header. A new row gets ishide
            // and isedit ticked, require cleared and only isedit locked; a reapply locks isedit
            // and keeps the values.
            if (flag) {
                this.getView().setEnable(Boolean.FALSE, index, "isedit");
            } else {
                this.setRequirelockNoHideRequire( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("proendtime")) {
            if (flag) {
                this.getView().setEnable(Boolean.FALSE, index, "isedit");
            } else {
                this.setRequirelockNoHideRequire( createEntry, index );
            }
            sign = true;
        }

        if (fieldkey.equals("remark")) {
            if (flag) {
                this.getView().setEnable(Boolean.FALSE, index, "isedit");
            } else {
                this.setRequirelockNoHideRequire( createEntry, index );
            }
            sign = true;
        }

        // A fieldkey that no block handles leaves sign false and its row is removed, so the grid
        // keeps only fields that have a rule.
        if (!sign) {
            entryEntity.remove(createEntry);
        }

    }

    /**
     * Locks only the isedit cell and writes no values.
     */
    private void setlockNoRequire( int index) {
        this.getView().setEnable(Boolean.FALSE,index, "isedit");
    }

    /**
     * Clears require, isedit and ishide and locks all three cells, so the row ends unticked and
     * the user cannot change it.
     */
    private void setHideAll(DynamicObject dynamic,int index) {
        dynamic.set("isedit",Boolean.FALSE);
        dynamic.set("ishide",Boolean.FALSE);
        dynamic.set("require",Boolean.FALSE);
        this.getView().setEnable(Boolean.FALSE, index, "require");
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
    }

    /**
     * Ticks all three boxes and locks them, so the field is required and the user cannot change
     * that.
     */
    private void setRequirelockAll(DynamicObject dynamic,int index) {
        dynamic.set("require",Boolean.TRUE);
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.getView().setEnable(Boolean.FALSE, index, "require");
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
    }

    /**
     * Writes the same values and locks as setRequirelockAll, in a different call order.
     */
    private void setRequirelockNoRequire(DynamicObject dynamic,int index) {
        dynamic.set("require",Boolean.TRUE);
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
        this.getView().setEnable(Boolean.FALSE, index, "require");
    }

    /**
     * Ticks ishide and isedit, clears require and locks only isedit, so the user may still tick
     * require or untick ishide.
     */
    private void setRequirelockNoHideRequire(DynamicObject dynamic,int index) {
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        dynamic.set("require",Boolean.FALSE);
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
    }

    /**
     * Ticks ishide and isedit, leaves require as the caller set it, and locks all three cells.
     */
    private void setNoRequirelockAll(DynamicObject dynamic,int index) {
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.getView().setEnable(Boolean.FALSE, index, "require");
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
    }

    /**
     * Ticks ishide and isedit, clears require and locks all three cells.
     */
    private void setNoRequirelock(DynamicObject dynamic,int index) {
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        dynamic.set("require",Boolean.FALSE);
        this.getView().setEnable(Boolean.FALSE, index, "require");
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
    }

    /**
     * Locks all three cells without writing any value, so the row keeps what it holds.
     */
    private void setlockAll(int index) {
        this.getView().setEnable(Boolean.FALSE, index, "require");
        this.getView().setEnable(Boolean.FALSE, index, "isedit");
        this.getView().setEnable(Boolean.FALSE, index, "ishide");
    }

    /**
     * Clears all three boxes and unlocks them. Objects outside the four CXDX codes get this state;
     * the user then sets the boxes freely, and setChangeNoSystemPrObject keeps them consistent.
     */
    private void setIshideAll(DynamicObject dynamic,int index) {
        dynamic.set("isedit",Boolean.FALSE);
        dynamic.set("ishide",Boolean.FALSE);
        dynamic.set("require",Boolean.FALSE);
        this.getView().setEnable(Boolean.TRUE, index, "require");
        this.getView().setEnable(Boolean.TRUE, index, "isedit");
        this.getView().setEnable(Boolean.TRUE, index, "ishide");
    }


    /**
     * The three object codes that the item, material and unit cascades act on; each call builds a
     * new list. It lacks only CXDX0002 of the full list, and several insertEntry rules handle
     * CXDX0002 on its own.
     */
    private List<String> getproObjectList() {
        List<String> proObjectList = new ArrayList<>();
        proObjectList.add("CXDX0001");
        proObjectList.add("CXDX0003");
        proObjectList.add("CXDX0004");
        return proObjectList;
    }

    /**
     * Every object code with its own rules. A number outside this list, null included, sends each
     * object-aware rule to setIshideAll and lets setChangeNoSystemPrObject act.
     */
    private List<String> getproObjectAllList() {
        List<String> proObjectList = new ArrayList<>();
        proObjectList.add("CXDX0001");
        proObjectList.add("CXDX0002");
        proObjectList.add("CXDX0003");
        proObjectList.add("CXDX0004");
        return proObjectList;
    }

    /**
     * @Description 获取变更控制行
     * @return List<String>
     */
    private List<String> getKeyList() {
        // The checkbox columns whose changes propertyChanged cascades; any other property name
        // returns early.
        List<String> keyList = new ArrayList<>();
        keyList.add("ishide");
        keyList.add("isedit");
        keyList.add("require");
        return keyList;
    }

    private void checkSave(String laddertype,String promrequire, DynamicObject promobject, List<String> promstrategyList, BeforeItemClickEvent evt) {
        // Loads status-C ocdpm_promodeploy records that match this laddertype, promrequire and
        // promobject key, and gathers the numbers and names of all their strategies. The first
        // current strategy number found among them cancels the click and throws. Example: current
        // CXCL0001 and CXCL0005, against a stored record holding CXCL0001 and CXCL0002, match on
        // CXCL0001.
        QFilter deployfilter = new QFilter("status", "=","C");
        deployfilter.and("laddertype", "=",laddertype);
        deployfilter.and("promrequire", "=",promrequire);
        deployfilter.and("promobject", "=",promobject.getPkValue());
        DynamicObject[] promotiondeployList = BusinessDataServiceHelper.load("ocdpm_promodeploy","id,promstrategy",deployfilter.toArray());
        List<String> promoploynameList = new ArrayList<>();
        List<String> promoploynumberList = new ArrayList<>();
        for (DynamicObject promotiondeploy : promotiondeployList) {
            DynamicObjectCollection promstrategies = promotiondeploy.getDynamicObjectCollection("promstrategy");
            for (DynamicObject promstrategy : promstrategies) {
                DynamicObject promo = (DynamicObject) promstrategy.get(1);
                String pronumber = promo.getString("number");
                promoploynameList.add(promo.getString("name"));
                promoploynumberList.add(pronumber);
            }
        }
        String join = null;
        for (String pronumber : promoploynumberList) {
            if (promstrategyList.contains(pronumber)) {
                StringBuilder warn = new StringBuilder();
                // The message names every gathered strategy, not just the matching one.
                // laddertypeMap and promrequireMap turn the codes into labels; a code without an
                // entry gives null, which String.format prints as null.
                join = String.join(",", promoploynameList);
                warn.append( String.format(ResManager.loadKDString(
                    "当选择阶梯类型为:%1$s,促销条件为:%2$s,促销类别为:%3$s时,促销策略不能选择:%4$s","PromotionTypeEditPlugin_19","occ-ocdpm-formplugin"),
                    this.laddertypeMap().get( laddertype ), this.promrequireMap().get( promrequire ),
                        promobject.getString( "name" ), join ) );
                evt.setCancel( true );
                throw new KDBizException( ResManager.loadKDString(warn.toString(),"PromotionTypeEditPlugin02","PromotionTypeEditPlugin_9") );
            }
        }
    }

    private void updateChange(String key,DynamicObjectCollection entryEntity,Object value, String cname, int index,String number ) {
        // Handles the prostarttime, proendtime and remark rows. proendtime sits at index + 1 of
        // prostarttime because getfieldMap inserts them in turn, and remark only changes itself.
        // Ticking require ticks ishide and isedit on this row and all three boxes on the partner.
        // Example: ticking require on the start row at 30 also requires row 31.
        DynamicObject row = entryEntity.get(index);
        if ((Boolean) value) {
            if ("require".equals(cname)) {
                row.set("ishide",Boolean.TRUE);
                row.set("isedit",Boolean.TRUE);
                if ("prostarttime".equals(key)) {
                    DynamicObject proendtime = entryEntity.get(index + 1);
                    proendtime.set("ishide",Boolean.TRUE);
                    proendtime.set("isedit",Boolean.TRUE);
                    proendtime.set("require",Boolean.TRUE);
                    this.updateKeyAll(index + 1);
                }
                if ("proendtime".equals(key)) {
                    DynamicObject updateprostarttime = entryEntity.get(index - 1);
                    updateprostarttime.set("require",Boolean.TRUE);
                    updateprostarttime.set("ishide",Boolean.TRUE);
                    updateprostarttime.set("isedit",Boolean.TRUE);
                    this.updateKeyAll(index - 1);
                }
                this.updateKeyAll(index);
            } else  if ("ishide".equals(cname)){
                // Ticking ishide ticks isedit on this row, and both ishide and isedit on the
                // partner; ticking isedit changes nothing.
                row.set("isedit",Boolean.TRUE);
                this.getView().updateView("isedit",index);
                if ("prostarttime".equals(key)) {
                    DynamicObject proendtime = entryEntity.get(index + 1);
                    proendtime.set("isedit",Boolean.TRUE);
                    proendtime.set("ishide",Boolean.TRUE);
                    this.updateKeyAll(index + 1);
                }
                if ("proendtime".equals(key)) {
                    DynamicObject updateprostarttime = entryEntity.get(index - 1);
                    updateprostarttime.set("isedit",Boolean.TRUE);
                    updateprostarttime.set("ishide",Boolean.TRUE);
                    this.updateKeyAll(index - 1);
                }
            }
        } else if (!(Boolean) value)  {
            // Unticking ishide clears require and isedit on this row and all three boxes on the
            // partner. Unticking require only drops the partner's require, and unticking isedit
            // changes nothing.
            if ("ishide".equals(cname)) {
                row.set("require",Boolean.FALSE);
                row.set("isedit",Boolean.FALSE);
                this.updateKeyAll(index);
                if ("prostarttime".equals(key)) {
                    DynamicObject proendtime = entryEntity.get(index + 1);
                    proendtime.set("ishide",Boolean.FALSE);
                    proendtime.set("isedit",Boolean.FALSE);
                    proendtime.set("require",Boolean.FALSE);
                    this.updateKeyAll(index + 1);
                }
                if ("proendtime".equals(key)) {
                    DynamicObject updateprostarttime = entryEntity.get(index - 1);
                    updateprostarttime.set("ishide",Boolean.FALSE);
                    updateprostarttime.set("isedit",Boolean.FALSE);
                    updateprostarttime.set("require",Boolean.FALSE);
                    this.updateKeyAll(index - 1);
                }
            }

            else if ("require".equals(cname)) {
                if ("prostarttime".equals(key)) {
                    DynamicObject proendtime = entryEntity.get(index + 1);
                    proendtime.set("require",Boolean.FALSE);
                    this.updateKeyAll(index + 1);
                }
                if ("proendtime".equals(key)) {
                    DynamicObject updateprostarttime = entryEntity.get(index - 1);
                    updateprostarttime.set("require",Boolean.FALSE);
                    this.updateKeyAll(index - 1);
                }
            }
        }
    }


    /**
     * @Description 获取阶梯类型
     * @return Map<String,String>
     */
    private Map<String,String> laddertypeMap() {
        // Labels for the laddertype codes A, B and C, used only in the message from checkSave.
        Map<String,String> laddertypeMap = new HashMap<>();
        laddertypeMap.put( "A",ResManager.loadKDString("阶梯(最高阶梯计算)","PromotionTypeEditPlugin_10","occ-ocdpm-formplugin"));
        laddertypeMap.put( "B",ResManager.loadKDString("阶梯（每段均计算）","PromotionTypeEditPlugin_11","occ-ocdpm-formplugin"));
        laddertypeMap.put( "C",ResManager.loadKDString("无","PromotionTypeEditPlugin_12","occ-ocdpm-formplugin"));
        return laddertypeMap;
    }

    /**
     * @Description 促销条件
     * @return Map<String,String>
     */
    private Map<String,String> promrequireMap() {
        // Labels for the promrequire codes: A reads as by quantity and B as by amount. These are
        // the same codes that the quantity and amount rules in insertEntry test.
        Map<String,String> promrequireMap = new HashMap<>();
        promrequireMap.put( "A",ResManager.loadKDString("按数量","PromotionTypeEditPlugin_13","occ-ocdpm-formplugin"));
        promrequireMap.put( "B",ResManager.loadKDString("按金额","PromotionTypeEditPlugin_14","occ-ocdpm-formplugin"));
        return promrequireMap;
    }

    /**
     * @return List<String> 促销关键Map
     */
    private List<String> headKeys() {
        // Header fields whose change makes propertyChanged rerun insertEntry on every row.
        List<String> headKeys = new ArrayList<>();
        headKeys.add("promobject");
        headKeys.add("promrequire");
        headKeys.add("promstrategy");
        headKeys.add("promlink");
        headKeys.add("laddertype");
        return headKeys;
    }

    private List<String> lastKeys() {
        // Fields that getfieldMap skips in its loop and places after ispropricecycle.
        List<String> lastKeys = new ArrayList<>();
        lastKeys.add("prostarttime");
        lastKeys.add("proendtime");
        lastKeys.add("remark");
        return lastKeys;
    }

    private Map<String,Object> getBillHead() {
        // Takes a snapshot of the header values that insertEntry needs, read from the model on
        // every call. number is null when promobject fails the emptiness check, and
        // promstrategyList holds the number of each chosen strategy in collection order.
        Map<String,Object> billMap = new HashMap<>();
        String laddertype = (String) this.getModel().getValue("laddertype");
        billMap.put("laddertype",laddertype);
        String promlink = (String) this.getModel().getValue("promlink");
        billMap.put("promlink",promlink);
        String promrequire = (String) this.getModel().getValue("promrequire");
        billMap.put("promrequire",promrequire);
        DynamicObject promobject = (DynamicObject) this.getModel().getValue("promobject");
        String number =  null;
        if (!StringUtils.isEmpty(promobject)) {
            number = promobject.getString("number");
        }
        billMap.put("number",  number);

        DynamicObjectCollection promstrategys = (DynamicObjectCollection) this.getModel().getValue("promstrategy");
        List<String> promstrategyList = new ArrayList<>();
        for (DynamicObject promstrategy : promstrategys) {
            DynamicObject promo =(DynamicObject) promstrategy.get(1);
            promstrategyList.add(promo.getString("number"));
        }
        billMap.put("promstrategyList", promstrategyList);
        return billMap;
    }

    private void setisHide(DynamicObject dynamic, int index) {
        // Ticks ishide and isedit together and refreshes the row.
        dynamic.set("ishide",Boolean.TRUE);
        dynamic.set("isedit",Boolean.TRUE);
        this.updateKeyAll(index);
    }

    private void setisRequire(DynamicObject dynamic, int index) {
        // Ticks all three boxes and refreshes the row.
        dynamic.set("require",Boolean.TRUE);
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.updateKeyAll(index);
    }

    private void setisNoHide(DynamicObject dynamic, int index) {
        // Clears all three boxes and refreshes the row.
        dynamic.set("require",Boolean.FALSE);
        dynamic.set("isedit",Boolean.FALSE);
        dynamic.set("ishide",Boolean.FALSE);
        this.updateKeyAll(index);
    }

    private void setisEdit(DynamicObject dynamic, int index) {
        // Writes the same values as setisHide.
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.updateKeyAll(index);
    }

    private void setisNoEdit(DynamicObject dynamic, int index) {
        // Clears all three boxes, like setisNoHide.
        dynamic.set("isedit",Boolean.FALSE);
        dynamic.set("ishide",Boolean.FALSE);
        dynamic.set("require",Boolean.FALSE);
        this.updateKeyAll(index);
    }

    private void setisNoRequire(DynamicObject dynamic, int index) {
        // Keeps ishide and isedit ticked after require was unticked, so the row stays visible and
        // editable.
        dynamic.set("isedit",Boolean.TRUE);
        dynamic.set("ishide",Boolean.TRUE);
        this.updateKeyAll(index);
    }

    private void updateKeyAll(int index) {
        // Row values written with DynamicObject.set do not pass through the model's setValue, so
        // each changed row is refreshed here through these three updateView calls.
        this.getView().updateView("require",index);
        this.getView().updateView("ishide",index);
        this.getView().updateView("isedit",index);
    }


    private void setChangeNoSystemPrObject(DynamicObject row, int index, String number, String cname, Object value ) {
        // Generic cascade for objects outside the four CXDX codes. After any single box change,
        // isedit and ishide are equal and a ticked require means both are ticked. Example:
        // unticking isedit clears all three boxes, while unticking require leaves isedit and
        // ishide ticked.
        if (!this.getproObjectAllList().contains(number)) {
            if ((Boolean) value) {
                if ("ishide".equals(cname)) {
                    this.setisHide(row,index);
                } else if ("require".equals(cname)) {
                    this.setisRequire(row,index);
                } else if ("isedit".equals(cname)) {
                    this.setisEdit(row, index);
                }
            } else  {
                if ("ishide".equals(cname)) {
                    this.setisNoHide(row,index);
                } else if ("require".equals(cname)) {
                    this.setisNoRequire(row,index);
                } else if ("isedit".equals(cname)) {
                    this.setisNoEdit(row, index);
                }
            }
        }
    }

    /** @Description 校验促销对象检验
     *  @param proObject 促销对象实体
     *  @param proStrategyList 策略实体
     */
    private void checkPromoStrategy(DynamicObject proObject,List<DynamicObject> proStrategyList,BeforeItemClickEvent evt){
        // 校验策略
        DynamicObject promoObject = BusinessDataServiceHelper.loadSingle( proObject.getPkValue(),
            "ocdpm_promotionobject","enable");
        // Loads the enable field of the chosen object by its key and rejects the click when enable
        // is '0'. When no record is found, the test is skipped.
        if(null != promoObject) {
            if( "0".equals(promoObject.getString("enable"))) {
                evt.setCancel( true );
                String msg = String.format(ResManager.loadKDString("当前选择的促销类别:%s,状态不可用,保存失败", "PromotionTypeEditPlugin_15", "occ-ocdpm-formplugin"), promoObject.getString( "name" ));
                throw new KDBizException(ResManager.loadKDString(msg,"PromotionTypeEditPlugin010","PromotionTypeEditPlugin_16"));
            }
        }
        // Each strategy is loaded and tested the same way, one query per strategy, and the loop
        // stops at the first disabled one.
        for(DynamicObject proStrate : proStrategyList) {
            DynamicObject proStrategy = BusinessDataServiceHelper.loadSingle(proStrate.getPkValue(),
                "ocdpm_promotionstrategy","enable");
            if(null != proStrategy) {
                if( "0".equals(proStrategy.getString("enable"))) {
                    evt.setCancel( true );
                    String msg = String.format(ResManager.loadKDString("当前选择的促销策略:%s,状态不可用,保存失败","PromotionTypeEditPlugin_17","occ-ocdpm-formplugin"), proStrategy.getString( "name" ));
                    throw new KDBizException(ResManager.loadKDString(msg,"PromotionTypeEditPlugin011","PromotionTypeEditPlugin_18"));
                }
            }
        }
    }
}
