package kd.occ.ocdpm.formplugin.promote;

/**
 * 满额类促销规则页面基类（满额返券、满额积分）
 */
public abstract class AbstractFamtFormPlugin extends AbstractPromoteFormPlugin {
}
