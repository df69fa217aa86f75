package kd.occ.ocdpm.formplugin.promote;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 促销方案规则页面基类
 * 
 * 页面打开新建数据后，按页面参数 id（促销方案规则主键）调用一次 initpage。
 */
public abstract class AbstractPromoteFormPlugin extends AbstractFormPlugin {

    /**
     * 初始化页面
     * 
     * @param pkId 规则主键，0 表示新方案
     */
    public abstract void initpage(long pkId);

    /**
     * 新建数据后初始化页面
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before binding, so the rows the helpers fill are what the page shows.
        this.initpage(this.getRulePkId());
    }

    /**
     * 获取页面参数中的规则主键
     * 
     * @return 规则主键，未传时为 0
     */
    protected long getRulePkId() {
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        return id == null ? 0L : Long.parseLong(String.valueOf(id));
    }
}
