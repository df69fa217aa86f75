/*
 * Gives a test form for two promotion query services: the user picks an interface in the
 * promotiontest field, types request text into the requestparams code editor and clicks
 * sendrequest on the toolbar. beforeItemClick blocks the click when no interface is chosen, so
 * itemClick only dispatches when the value is set. itemClick routes "A" to
 * PromotionItemQueryService and "B" to OpenPromotionService, then writes either the JSON reply or
 * the error message into the responseparams editor.
 */
package kd.occ.ocdpm.formplugin.promtion;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PromotionTestFormPlugin extends AbstractFormPlugin {
	
	private static String PROMOTIONTEST = "promotiontest";


	public void beforeItemClick(BeforeItemClickEvent e) {
		String operateKey = e.getItemKey();
		// Cancelling here stops the click before itemClick runs, so the switch there never
		// receives an empty interface value.
		if (StringUtils.equals("sendrequest", operateKey)) {
			IDataModel model = this.getModel();
			String promotiontest = (String) model.getValue(PROMOTIONTEST);
			// 非空校验
			if (StringUtils.isEmpty(promotiontest)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一个接口。",
						"PromotionTestFormPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			} 
		}
	}

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration on the toolbar, neither beforeItemClick nor itemClick fires
		// for sendrequest.
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		if (StringUtils.equals("sendrequest", evt.getItemKey())) {
			
			IDataModel model = this.getModel();
			String method = (String) model.getValue(PROMOTIONTEST);
			CodeEdit requestEdit = this.getView().getControl("requestparams");
			CodeEdit responseEdit = this.getView().getControl("responseparams");
			String requestparams = requestEdit.getText();
			
			// Any value other than "A" or "B" falls to default and leaves the response editor
			// untouched.
			switch (method) {
			case "A":
				//1、	查询过程
		
				try {
					// The raw editor text is passed through unchanged; the service parses it.
					JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ","ocdpm",
							"PromotionItemQueryService","promotionItemSearch",new Object[] {requestparams});
					
					responseEdit.setText(result.toString());
				} catch (Exception e) {
					// Any failure, whether from the call or the cast of its result, is shown in
					// the response editor instead of being raised to the user as an error.
					responseEdit.setText(String.format(ResManager.loadKDString("传参格式有误,转换错误,请检查:%s", 
							"PromotionTestFormPlugin_2", "occ-ocdpm-formplugin", new Object[0]),e.getMessage()));
				}

				break;				
			case "B":
				
				
				//2、	查询服务
				try {
					// Expects comma-separated ids, e.g. "1001,1002" gives [1001, 1002]; a part
					// such as " 2" or "a" makes Long.valueOf throw, which lands in the catch
					// below.
					String[] request = requestparams.split(",");
					List<Long> requestList = new ArrayList<>(4);
					for (String string : request) {
						requestList.add(Long.valueOf(string));
					}
					JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ","ocdpm",
							 "OpenPromotionService","queryOpenPromotion",new Object[] {requestList});
					
					responseEdit.setText(result.toString());
				} catch (Exception e) {
					responseEdit.setText(String.format(ResManager.loadKDString("传参格式有误,转换错误,请检查:%s", 
							"PromotionTestFormPlugin_2", "occ-ocdpm-formplugin", new Object[0]),e.getMessage()));
				}

				break;
				
			default:
				break;
			}
			
			
		
		}
	}

}
