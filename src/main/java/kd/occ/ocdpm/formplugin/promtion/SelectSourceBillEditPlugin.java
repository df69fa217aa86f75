/*
 * Provides a small dialog for choosing the bill a promotion rule applies to. When new data is
 * created, afterCreateNewData stores a createOrg value in this page's cache, copied from the
 * parent page's cache or else taken from the current request's organisation. Clicking OK requires
 * a source bill, opens the ocdpm_pmt_rule bill in a new main tab with that bill's key as the
 * custom parameter "sourcebill", and closes the dialog. Clicking cancel only closes it.
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * @Description 选择单据
 */
public class SelectSourceBillEditPlugin extends OcbaseBillPlugin {

	//  确定按钮
	private static final String KEY_OK = "btnok";
	
	//  关闭按钮
	private static final String KEY_CANCEL = "btncancel";
	
	/**
	 * Field key for the selected bill; the same string is also the name of the custom parameter
	 * passed to the rule form.
	 */
	private static final String KEY_SOURCEBILL = "sourcebill";

	
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { KEY_OK, KEY_CANCEL });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Looks up the opener by its page id; the null branch covers a dialog opened with no
		// parent page.
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView != null) {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			// 沿用父页面缓存的创建组织
			this.getPageCache().put("createOrg", pageCache.get("createOrg"));
			
		} else {
			// The org id is stored as a string, matching the form in which page cache values are
			// held.
			long orgId = RequestContext.getOrCreate().getOrgId();
			
			// 取当前组织
			this.getPageCache().put("createOrg", Long.toString(orgId));
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();

		switch (source.getKey()) {
		case KEY_OK:
			//  选择适用单据
			DynamicObject sourceBill=(DynamicObject)getModel().getValue(KEY_SOURCEBILL);
			if (sourceBill==null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择适用单据", 
						"SelectSourceBillEditPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
				return ;
			}
			BillShowParameter ShowParameter = new BillShowParameter();
			ShowParameter.setFormId("ocdpm_pmt_rule");
			// Only the primary key is handed over, so the rule form has to load the bill itself.
			ShowParameter.setCustomParam(KEY_SOURCEBILL, sourceBill.getPkValue());
			ShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(ShowParameter);
			// The dialog closes only after the rule form has been asked to open; on a missing
			// bill, the return above keeps the dialog open.
			this.getView().close();
			break;
		case KEY_CANCEL:
			// 关闭
			this.getView().close();
			break;
		}
	}
	
}
