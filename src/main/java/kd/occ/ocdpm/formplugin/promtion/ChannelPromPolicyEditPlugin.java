/*
 * Edit-form logic for channel promotion policy bills, driven by the logged-in user's channel. On
 * new data it reads the channel id from B2BUserHelper and loads that channel's sales org. It then
 * fills org, a code-rule bill number and the first row's sale channel, and refuses with an error
 * when the id is 0 or the channel has no sales org. Copies get a fresh bill number, and the
 * "promotetype" lookup is limited to records with promlink "A", enable "1" and status "C".
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

import org.apache.log4j.Logger;

public class ChannelPromPolicyEditPlugin extends OcbaseBillPlugin implements BeforeF7SelectListener{

    private static final Logger log = Logger.getLogger(ChannelPromPolicyEditPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getView().getControl("promotetype");
        // Only the promotetype field registers this listener, so beforeF7Select is reached for
        // that lookup.
        basedataEdit.addBeforeF7SelectListener(this);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String key = arg.getProperty().getName();
        QFilter qFilter = null;
        switch (key) {
            case "promotetype":
                qFilter = filterPromoteType();
                break;
            case "item":
                break;
        }
        // The computed filter replaces the lookup list's filter.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }


    private QFilter filterPromoteType() {
        QFilter qFilter = new QFilter("promlink", "=", "A");
        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        return qFilter;
    }


    protected long getLoginUserCurChannelId() {
        return B2BUserHelper.getLoginChannelId();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long channelid = B2BUserHelper.getLoginChannelId();
        // A channel id of 0 is treated as no channel, and creation stops with an error.
        if(channelid == 0){
            throw new KDBizException(ResManager.loadKDString("当前渠道获取失败","ChannelPromPolicyEditPlugin_0","occ-ocdpm-formplugin",new Object[0]));
        }
        // Loads the channel by primary key with only id, number and saleorg, so only those fields
        // can be read from it.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(channelid,
                "ocdbd_channel","id,number,saleorg");
        if(channel.getDynamicObject("saleorg") == null){
            throw new KDBizException(ResManager.loadKDString("当前渠道销售组织为空","ChannelPromPolicyEditPlugin_1","occ-ocdpm-formplugin",new Object[0]));
        }
        this.setValue("org",channel.getDynamicObject("saleorg"));
        String billno = CodeRuleUtil.getCodeRule("ocdpm_promotepolicy");
        this.setValue("billno",billno);
        // The row index 0 writes the sale channel into the first row of the entry that holds
        // salechannel.
        this.setValue("salechannel",channelid,0);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The copied bill takes a new number from the code rule, replacing the one copied from the
        // source.
        String billno = CodeRuleUtil.getCodeRule("ocdpm_promotepolicy");
        this.setValue("billno",billno);
    }
}
