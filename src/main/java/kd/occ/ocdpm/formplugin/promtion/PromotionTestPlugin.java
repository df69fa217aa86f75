/*
 * Runs a promotion calculation for an existing bill and lists its result rows in the entryentity
 * grid. On btnok, click reads the chosen bill type and bill number, looks the bill up by number,
 * and stops with an error if either input is missing or no bill matches. It then empties the grid
 * and calls PromotionPolicyService with the bill type and the bill's primary key. Each returned
 * PromotionDetailParams becomes one new grid row, and the grid is refreshed at the end.
 */
package kd.occ.ocdpm.formplugin.promtion;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * @Description 促销策略测试标识 基础资料插件
 */
public class PromotionTestPlugin extends OcbaseBasePlugin implements RowClickEventListener {
	
	private final static String inparamDetail="entryentity";

	
	@Override
	public void registerListener(EventObject e) {
		// Only btnok gets a click listener, so the switch in click has a single case.
		this.addClickListeners(new String[] { "btnok" });
		EntryGrid eg=this.getControl(inparamDetail);
		eg.addRowClickListener(this);
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Row clicks are passed to the interface default and add no behaviour of their own.
		RowClickEventListener.super.entryRowClick(evt);
	}
	
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control)e.getSource();
		String key = source.getKey();
		switch(key) {
		case "btnok":
			DynamicObject billEntity=(DynamicObject)getModel().getValue("billentity");
			String billNo=(String) getModel().getValue("billno");
			if(billEntity==null || StringUtils.isEmpty(billNo)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先填写单据编号与适用单据", 
						"PromotionTestPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
				return;
			}
			// 加载单据
			String billEntityName=billEntity.getPkValue().toString();
			QFilter filter = new QFilter("billno", "=", billNo);
			// Only "id" is loaded, because the bill is used here only to supply its primary key.
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billEntityName, "id",filter.toArray());
			if (billInfo == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("该单据不存在或已被删除.", 
						"PromotionTestPlugin_1", "occ-ocdpm-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection detailValueList = this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection(inparamDetail);
			// Clearing first means the new rows start at index 0, which keeps seq in step with the
			// row that addNew just created.
			detailValueList.clear();
			
			//调用促销计算服务
			Object result = DispatchServiceHelper.invokeBizService("occ", "ocdpm", "PromotionPolicyService",
					"calculateBillPromotionPolicyResult",
					new Object[] { billEntityName, DynamicObjectUtils.getPkValue(billInfo) });
			
			//将促销结果集回写至明细中
			if (result != null) {
				// Serializing to JSON and parsing back turns whatever structure the service
				// returns into typed PromotionDetailParams, provided the field names match.
				List<PromotionDetailParams> resultList = JSONArray.parseArray(JSONObject.toJSONString(result),
						PromotionDetailParams.class);
				
				if (!CollectionUtils.isEmpty(resultList)) {
					 int seq=0;
					 // seq is the index of the row just added, e.g. the third result goes to row
					 // 2.
					 for(PromotionDetailParams params:resultList) {
						//序号
						detailValueList.addNew();
						setValue("resultseq", params.getResultSeq(), seq);
						setValue("material", params.getMaterialId(), seq);
						setValue("item", params.getItemId(), seq);
						setValue("unit", params.getUnitId(), seq);
						setValue("auxpty", params.getAuxptyId(), seq);
						setValue("unitprice", params.getUnitTaxPrice(), seq);
						setValue("totalqty", params.getQty(), seq);						
						
						setValue("giftqty", params.getGiftQty(), seq);
						setValue("giftexchangeamount", params.getGexPrice(), seq);
						setValue("totalgiftexamount", params.getTotalGexPrice(), seq);
						setValue("totalamount", params.getTaxAmount(), seq);
						setValue("promotionpolicy", params.getBillNo(), seq);
						setValue("discount", params.getDiscount(), seq);
						
						setValue("pricediscountamount", params.getPriceDiscountAmount(), seq);
						setValue("deductamount", params.getDeductAmount(), seq);
						// The fixed discount amount column is filled from getTotalAmount, while
						// totalamount above takes getTaxAmount.
						setValue("fixeddisctamount", params.getTotalAmount(), seq);
						setValue("promotionprice", params.getPromotionPrice(), seq);
						setValue("promotiongroupno", params.getGroupId(), seq);
						setValue("ladderno", params.getLadderNo(), seq);
						setValue("rowtype", params.getRowType(), seq);
						setValue("pggroupno", params.getPgGroupNo(), seq);
						
						setValue("procondition", params.getProCondition(), seq);
						setValue("typeingroup", params.getTypeInGroupId(), seq);
						setValue("typebetgroup", params.getTypeBetGroupId(), seq);
						setValue("promstrategy", params.getPromStrategyId(), seq);
						
						//组内达成数量/金额
						if("A".equalsIgnoreCase(params.getProCondition())) {
							setValue("achieveqty", params.getAchieveScalar(), seq);
							setValue("wholeachieveqty", params.getWholeAchieveScalar(), seq);
						}else {
							setValue("achieveamount", params.getAchieveScalar(), seq);
							setValue("wholeachieveamount", params.getWholeAchieveScalar(), seq);
						}
						//整单折扣率
						setValue("wholediscountrate", params.getWholeDiscountRate(), seq);
						seq++;
					 }
	
				}
			}
			// Runs even when the service returned nothing, so the grid then shows as empty.
			this.getView().updateView(inparamDetail);
			
			break;
		}
	}
}
