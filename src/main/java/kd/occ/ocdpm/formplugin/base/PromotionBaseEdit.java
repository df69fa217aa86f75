package kd.occ.ocdpm.formplugin.base;

import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * 促销基础资料编辑插件基类
 */
public abstract class PromotionBaseEdit extends OcbaseBasePlugin {
}
