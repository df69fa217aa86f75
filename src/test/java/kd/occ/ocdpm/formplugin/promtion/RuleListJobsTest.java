/*
 * Drives the promotion-rule list with script commands and checks the events the host records. New
 * opens the source-bill picker as a non-modal child of the list. Copy opens a rule form that
 * carries the copied row's id. The picker's OK button opens a rule, and its cancel button returns
 * to a refreshed list. Every test starts a runner from DATA, which seeds the records, logs in
 * under org 100 and opens the list.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.IPageCache;
import kd.bos.host.FormView;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The matching-rule list and the source-bill picker it opens. */
class RuleListJobsTest {
    /**
     * The lines run in order. The two data lines seed the bill entity that the picker later
     * accepts and rule 950. The login runs before the list opens, so the list's creating org is
     * 100.
     */
    private static final String DATA = "data bos_entityobject {\"id\":\"ocdpm_pmt_testbill\"}\n"
        + "data ocdpm_pmt_rule {\"id\":950,\"number\":\"R1\"}\nlogin org=100\nlist ocdpm_pmt_rule";

    /**
     * Reads the createOrg entry from the view's page cache. The tests compare it as the string
     * form of the org id.
     */
    private static String createOrg(FormView view) {
        return view.getService(IPageCache.class).get("createOrg");
    }

    @Test
    void newOpensThePickerWhichKeepsTheListsCreatingOrg() {
        Runner runner = Scripts.run(DATA);
        FormView list = runner.view();
        // The login org changes after the list opened: the picker keeps the list's, its own fallback takes the new one.
        runner.run("login org=200\nop new");
        List<String> events = runner.host().events();
        assertTrue(events.contains("[show] ocdpm_pmt_sourcebill NonModal caption=促销匹配规则"), events.toString());
        assertTrue(events.contains("[op] new cancelled"));
        // After op new the current view is the picker, and its parent page must be the list page
        // captured before the command ran.
        assertEquals(list.getPageId(), runner.view().getFormShowParameter().getParentPageId());
        assertEquals("100", createOrg(runner.view()));
        // A second runner opens the picker directly under org 200, with no list in front of it.
        assertEquals("200", createOrg(Scripts.run("login org=200", "open ocdpm_pmt_sourcebill").view()));
    }

    @Test
    void copyOpensANewRuleWithParentIdAndTheListRefreshesOnClose() {
        Runner runner = Scripts.run(DATA, "select 950", "op copy", "close");
        List<String> events = runner.host().events();
        assertTrue(events.contains("[show] ocdpm_pmt_rule MainNewTabPage params={parentId=950}"), events.toString());
        // The refresh must be the very next event after the rule form closes, listing row 950
        // again.
        assertEquals("[list] ocdpm_pmt_rule: 950 R1", events.get(events.indexOf("[close] ocdpm_pmt_rule") + 1));
    }

    @Test
    void okNeedsASourceBillThenOpensTheRuleAndCloses() {
        // OK without a source bill gives an error and leaves the picker as the current view.
        Runner runner = Scripts.run(DATA, "op new", "click btnok");
        assertTrue(runner.host().events().contains("[error] 请选择适用单据"));
        assertEquals("ocdpm_pmt_sourcebill", runner.view().getFormId());
        runner.run("set sourcebill ocdpm_pmt_testbill\nclick btnok");
        List<String> events = runner.host().events();
        assertTrue(events.contains("[show] ocdpm_pmt_rule MainNewTabPage params={sourcebill=ocdpm_pmt_testbill}"), events.toString());
        assertTrue(events.contains("[close] ocdpm_pmt_sourcebill"));
    }

    @Test
    void cancelClosesThePickerAndRefreshesTheList() {
        Runner runner = Scripts.run(DATA, "op new", "click btncancel");
        List<String> events = runner.host().events();
        // The list refresh must follow the picker's close immediately, and the list becomes the
        // current view again.
        assertEquals("[list] ocdpm_pmt_rule: 950 R1", events.get(events.indexOf("[close] ocdpm_pmt_sourcebill") + 1), events.toString());
        assertEquals("ocdpm_pmt_rule", runner.view().getFormId());
    }
}
