package kd.occ.ocdpm.business.promote.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;

/**
 * 促销方案公共方法
 */
public class PromotionHelper {
    /**
     * 打开资料多选列表
     * 
     * @param view 当前页面
     * @param plugin 接收关闭回调的插件
     * @param formId 资料标识
     * @param callbackTag 回调标识
     */
    public static void showF7Page(IFormView view, AbstractFormPlugin plugin, String formId, String callbackTag) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        ListShowParameter listParam =
            FormShowUtils.openChooseList(null, formId, ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        listParam.setCloseCallBack(new CloseCallBack(plugin, callbackTag));
        view.showForm(listParam);
    }

    /**
     * 根据促销方案主键获取其规则页面标识
     * 
     * @param pkId 促销方案主键
     * @return 规则页面标识（促销类型），方案不存在时为空串
     */
    public static String getFormIdByPkId(long pkId) {
        DynamicObject promote = BusinessDataServiceHelper.loadSingle(pkId, "ocdpm_promote");
        return promote == null ? "" : promote.getString("promotetype");
    }
}
