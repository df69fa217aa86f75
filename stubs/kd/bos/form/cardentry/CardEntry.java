// Stand-in of the form platform: a card entry, a grid shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;

public class CardEntry extends EntryGrid {
    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return key;
    }
}
