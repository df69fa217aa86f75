/*
 * Restricts the list to policies whose sale-scope entry names the logged-in user's channel, adding
 * the filter on top of whatever the base class sets.
 */
package kd.occ.ocdpm.formplugin.promtion;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

public class ChannelPromPolicyListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("salescopeentry.salechannel", "=", getLoginUserCurChannelId()));
    }

    protected long getLoginUserCurChannelId() {
        return B2BUserHelper.getLoginChannelId();
    }

}
