/*
 * Guards and follows up toolbar actions on the promotion type list (ocdpm_promotiontype). Before
 * tblunaudit or baritemap3 runs, beforeItemClick loads each selected type and cancels when more
 * than one row is selected or a type is not deployed. It also throws a business error when a
 * promotion policy references the type. After a successful deploy operation, afterDoOperation
 * passes the selection to openModify, which needs exactly one row in status "A". openGenerate then
 * opens that record's form in a new main tab.
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdpm.business.promotion.OcdpmPromotePolicyHelper;

/**
 * @desc 促销类型列表插件
 */
public class PromotionTypeListPlugin extends AbstractListPlugin {
	//配置
	public static final String DEPLOY = "deploy";

	/**
	 * Toolbar key that, like baritemap3, runs through the checks in beforeItemClick.
	 */
	public static final String TBLUNAUDIT = "tblunaudit";

	/**
	 * Checked in beforeItemClick but not registered in registerListener, so its events come only
	 * through listener registration set up outside this class.
	 */
	public static final String BARITEMAP3 = "baritemap3";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(DEPLOY);
		this.addItemClickListeners(TBLUNAUDIT);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();

		String beforeKey = evt.getItemKey();
		if (TBLUNAUDIT.equals(beforeKey) || BARITEMAP3.equals(beforeKey)) {
			// More than one row cancels with a tip; every selected row is still checked below.
			if (listSelectedRowCollection.size() > 1) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
						"PromotionTypeListPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
			}
			for (ListSelectedRow key : listSelectedRowCollection) {
				Long pkid = (Long) key.getPrimaryKeyValue();
				// Only isdeploy is loaded, the single field the check below reads.
				DynamicObject promoObject = BusinessDataServiceHelper.loadSingle(pkid, "ocdpm_promotiontype", "isdeploy");
				if(!promoObject.getBoolean("isdeploy")) {
					evt.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("已配置才能提交。",
							"PromotionTypeListPlugin_1", "occ-ocdpm-formplugin", new Object[0]));
				}

				/**
				 * 校验：如果类型被引用了，是都不能反审核 begin
				 */
				if (pkid != 0L && OcdpmPromotePolicyHelper.isQuotedByPromotePolicy(pkid)) {
					evt.setCancel(true);
					throw new KDBizException(ResManager.loadKDString("该类型已被促销政策引用不支持反审核。",
							"PromotionTypeListPlugin_2", "occ-ocdpm-formplugin", new Object[0]));
				}
				/**
				 * 校验：如果类型被引用了，是都不能反审核 end
				 */
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key = e.getOperateKey();
		ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
		switch (key) {
			case DEPLOY:
				// The configuration form opens only when the deploy operation itself succeeded.
				if (e.getOperationResult().isSuccess()) {
					this.openModify(listSelectedRowCollection);
				}
				break;
			default:
				break;

		}
	}

	public void openModify(ListSelectedRowCollection listSelectedRowCollection) {
		// The checks run in order: an empty selection, then more than one row, then the status of
		// the single row.
		if (listSelectedRowCollection.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"PromotionTypeListPlugin_3", "occ-ocdpm-formplugin", new Object[0]));
		} else {
			if (listSelectedRowCollection.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
						"PromotionTypeListPlugin_0", "occ-ocdpm-formplugin", new Object[0]));

			} else {
				for (ListSelectedRow key : listSelectedRowCollection) {
					Long pkid = (Long) key.getPrimaryKeyValue();
					String status = key.getBillStatus();
					// Status "A" is the only one that may be configured; any other status shows a
					// tip and opens nothing.
					if (!"A".equals(status)) {
						this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态才可配置。",
								"PromotionTypeListPlugin_4", "occ-ocdpm-formplugin", new Object[0]));
						continue;
					}
					this.openGenerate(pkid);
				}
			}
		}
	}

	/**
	 * 打开配置界面
	 */
	private void openGenerate(Long pkid) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("ocdpm_promotiontype");
		showParameter.setPkId(pkid);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
}
