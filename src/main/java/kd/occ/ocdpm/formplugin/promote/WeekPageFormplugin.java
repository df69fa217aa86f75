/*
 * Handles the buttons of a weekday picker dialog. On OK it reads seven boolean day fields from the
 * data entity and rejects an empty selection with an error. Otherwise it joins the
 * WeekEnum.getWeek value of each checked day, comma separated and in Monday-to-Sunday order,
 * returns the text to the parent form and closes. Cancel closes without returning data.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.occ.ocdpm.common.enums.WeekEnum;

public class WeekPageFormplugin extends TemplatePageFormplugin {

    /**
     * These are the field keys of the day checkboxes; their order fixes the order of the returned
     * text.
     */
    private static final String[] WEEKS = new String[] {
            "monday",
            "tuesday",
            "wednesday",
            "thursday",
            "friday",
            "saturday",
            "sunday"
    };

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            // 确认
            DynamicObject weekEntity = this.getView().getModel().getDataEntity();
            List<String> selected = new ArrayList<>();
            // This first pass only collects checked days to detect an empty selection.
            Arrays.stream(WEEKS).filter(day -> weekEntity.getBoolean(day)).forEach(day -> selected.add(day));
            if (selected.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择其中一项", "WeekPageFormplugin_0", "occ-ocdpm-formplugin",  new Object[0]));
            } else {
                StringBuilder week = new StringBuilder();
                // Example: Monday and Friday checked gives getWeek("monday") + "," +
                // getWeek("friday"). The StringBuilder itself is what the parent receives.
                Arrays.stream(WEEKS).filter(day -> weekEntity.getBoolean(day)).forEach(day -> {
                    if (week.length() > 0) {
                        week.append(',');
                    }
                    week.append(WeekEnum.getWeek(day));
                });
                // 弹框返回值
                this.getView().returnDataToParent(week);
                this.getView().close();
            }
        } else if (StringUtils.equals("btncancel", source.getKey())) {
            // 取消
            this.getView().close();
        }
    }
}
