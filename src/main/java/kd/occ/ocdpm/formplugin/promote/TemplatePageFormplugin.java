package kd.occ.ocdpm.formplugin.promote;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择弹框页面模板（按周、按月）
 * 
 * 注册确定、取消按钮的点击监听，点击后的返回与关闭由子类处理。
 */
public abstract class TemplatePageFormplugin extends AbstractFormPlugin {

    /**
     * 注册监听
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }
}
