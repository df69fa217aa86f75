// Small working replacement of the OCC base module: whether a page was opened from the dealer (JXS) portal entry.
package kd.occ.ocbase.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

public class JXSPageEntryTagHelp {
    /** The custom param "pageentrytag" is "JXS" (the dealer variant of a form carries it). */
    public static boolean isFromJXS(AbstractFormPlugin plugin) {
        return "JXS".equals(plugin.getView().getFormShowParameter().getCustomParam("pageentrytag"));
    }
}
