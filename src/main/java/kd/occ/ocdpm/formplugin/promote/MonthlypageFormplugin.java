/*
 * Dialog plugin that lets the user pick a day-of-month range and hands it back to the opening
 * form. On btnok it reads the start and end days from the page's data entity, shows an error and
 * stays open if either is 0 or start exceeds end, and otherwise returns the formatted text to the
 * parent and closes. btncancel closes without returning anything.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;

/**
 * 每月日期范围选择页面
 * 
 */
public class MonthlypageFormplugin extends TemplatePageFormplugin {
    private static final String START = "start";
    private static final String END = "end";

    /**
     * 
     * 点击事件
     * 
     * @param evt
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control)evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            final StringBuilder month = new StringBuilder();
            final DynamicObject dateEntry = this.getView().getModel().getDataEntity(true);
            // The fields are cast straight to int, so a null value would throw on unboxing.
            final int start = (int)dateEntry.get(START);
            final int end = (int)dateEntry.get(END);
            if (start == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("日期开始天数为空，请重新编辑",
                    "MonthlypageFormplugin_4", "occ-ocdpm-formplugin"));
            } else if (end == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("日期结束天数为空，请重新编辑",
                    "MonthlypageFormplugin_5", "occ-ocdpm-formplugin"));
            } else if (start > end) {
                this.getView().showErrorNotification(ResManager.loadKDString("日期结束日期需要大于开始日期，请重新编辑",
                    "MonthlypageFormplugin_6", "occ-ocdpm-formplugin"));
            } else {
                // The localized pattern has two positional placeholders; start 5 and end 20 fill
                // them with 5 and 20.
                month.append(String.format(
                    ResManager.loadKDString("每月%1$s日至%2$s日", "MonthlypageFormplugin_10", "occ-ocdpm-formplugin"),
                    dateEntry.get(START), dateEntry.get(END)));
                // The parent receives the StringBuilder holding the text, not the two day numbers.
                this.getView().returnDataToParent(month);
                this.getView().close();
            }
        } else if (StringUtils.equals("btncancel", source.getKey())) {
            this.getView().close();
        }
    }
}
