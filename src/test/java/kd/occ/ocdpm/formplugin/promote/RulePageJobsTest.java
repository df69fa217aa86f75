/*
 * Drives the promotion rule pages through the scripted runner and checks five things: tier
 * numbering, the rising-tier check, per-tier totals of sub rows, how stored pages load, and the
 * gift-group page. Each test runs a script of open, addrow, set, focus and delete commands with
 * Scripts.run. It then reads the page model through the two column helpers or the host's event log
 * through prints. The parameterized cases reuse one check across pages by passing the page suffix
 * with its entry and field keys, so every page listed in a CSV source is held to the same rule.
 */
package kd.occ.ocdpm.formplugin.promote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The thirteen promotion rule pages. */
class RulePageJobsTest {
    /** Tips of the tier check: previous tier unset, value not above it. */
    private static final Map<String, List<String>> TIPS = Map.of(
        "amt", List.of("请先维护前一个阶梯满足金额", "当前阶梯满足金额需大于前一个阶梯金额"),
        "qty", List.of("请先维护前一个阶梯件数", "当前阶梯满足件数需大于前一个阶梯件数"),
        "lad", List.of("请先维护前一个阶梯件数", "当前阶梯满足金额需大于前一个阶梯件数"));

    /**
     * Three rows are added, the first is deleted and one more is added. The rows must then read 一,
     * 二, 三, so tier labels are recomputed from row position after adds and deletes rather than
     * kept from when each row was created.
     */
    @ParameterizedTest
    @CsvSource({"amtgift, ladentry", "fqtygift, ladentry", "ladcount, ladentry", "ladamt, ladentry",
        "famtpoint, ruleentity", "amtticket, ruleentity", "fullpoint, ruleentity", "fullcount, ruleentity",
        "fullticket, ruleentity", "fullamt, ruleentity", "fqtypoint, ruleentity", "famtticket, ruleentity"})
    void addingATierRelabelsEveryTier(String form, String entry) {
        String add = "addrow " + entry;
        Runner runner = Scripts.run("open ocdpm_promote_" + form, add, add, add, "delrow " + entry + " 0", add);
        assertEquals(List.of("一", "二", "三"), column(runner.view().getModel(), entry, "ladnumber"));
    }

    /**
     * Each CSV row pairs a page with its tier entry, its threshold field and the TIPS key for the
     * pair of messages that page shows. The key is chosen per page, so it must match what the page
     * shows, not the field name.
     */
    @ParameterizedTest
    @CsvSource({"amtgift, ladentry, targetamount, amt", "fqtygift, ladentry, ladtargetqty, qty",
        "ladcount, ladentry, ladtargetqty, lad", "ladamt, ladentry, ladtargetqty, lad",
        "famtpoint, ruleentity, targetamount, amt", "amtticket, ruleentity, targetamount, amt",
        "fullpoint, ruleentity, targetamount, amt", "fullcount, ruleentity, targetamount, amt",
        "fullticket, ruleentity, targetamount, amt", "fullamt, ruleentity, targetamount, amt",
        "fqtypoint, ruleentity, targetqty, qty", "famtticket, ruleentity, targetqty, qty"})
    void aTierMustRiseAboveASetPreviousTier(String form, String entry, String field, String tips) {
        String add = "addrow " + entry;
        String set = "set " + field + " ";
        // Row 2 before row 1 is set; then row 1 cleared, then given row 0's value: refused, the old value stays.
        Runner runner = Scripts.run("open ocdpm_promote_" + form, add, add, add, set + "20 2", set + "10 0",
            set + "30 1", set + "\"\" 1", set + "10 1", set + "40 2");
        // Traced: setting row 2 to 20 while row 1 is unset gives the first tip, and row 2 keeps 0.
        // Rows 0 and 1 then take 10 and 30. Clearing row 1 and then setting it to 10 each give the
        // not-above tip and keep 30. Row 2 then takes 40, which is above 30.
        List<String> refused = runner.host().events().stream()
            .filter(e -> e.startsWith("[tip]") || e.startsWith("[cancel]")).collect(Collectors.toList());
        String keeps = "[cancel] " + field + " keeps ";
        String first = "[tip] " + TIPS.get(tips).get(0);
        String notAbove = "[tip] " + TIPS.get(tips).get(1);
        // Each refusal is a tip followed by a cancel event naming the value that stays, so the
        // expected list alternates tip and cancel in script order.
        assertEquals(List.of(first, keeps + 0, notAbove, keeps + 30, notAbove, keeps + 30), refused);
        // The model must end as 10, 30, 40, so the refused edits left nothing behind.
        assertEquals(List.of("10", "30", "40"), column(runner.view().getModel(), entry, field));
    }

    @ParameterizedTest
    @CsvSource({"famtpoint, pointentity, pointqty, pointsumqty", "fullpoint, pointentity, pointqty, pointsumqty",
        "fqtypoint, pointentity, pointqty, pointsumqty", "amtticket, fullticketentity, intnumber, ticketsumqty",
        "fullticket, fullticketentity, intnumber, ticketsumqty", "famtticket, fullticketentity, intnumber, ticketsumqty"})
    void tierTotalsFollowTheirSubRows(String form, String sub, String qty, String sum) {
        String add = "addrow " + sub + " ";
        Runner runner = Scripts.run("open ocdpm_promote_" + form, "addrow ruleentity", "addrow ruleentity", add + 0,
            add + 0, add + 0, "set " + qty + " 10 0", "set " + qty + " 5 2", add + 1, "set " + qty + " 7 0");
        assertEquals(List.of("15", "7"), column(runner.view().getModel(), "ruleentity", sum));
        // a delete recomputes the focused tier
        runner.run("focus ruleentity 0\ndelrow " + sub + " 0");
        // Removing the 10 leaves 0 and 5 in tier 0, so its total drops from 15 to 5 while tier 1
        // keeps 7.
        assertEquals(List.of("5", "7"), column(runner.view().getModel(), "ruleentity", sum));
    }

    @ParameterizedTest
    @CsvSource({"fullamt, ruleentity, targetamount, ''", "fullcount, ruleentity, targetamount, ''",
        "ladamt, ladentry, ladtargetqty, ''", "ladcount, ladentry, ladtargetqty, ''",
        "fqtygift, ladentry, ladtargetqty, ' ladsumgiveqty=4'", "amtgift, ladentry, targetamount, ' ladsumgiveqty=4'"})
    void tierPagesOpenWithTheStoredTiersOrEmpty(String form, String entry, String field, String given) {
        Runner runner = Scripts.run("@gift", "@rules", "open ocdpm_promote_" + form + " id=501", "print",
            "open ocdpm_promote_" + form, "print");
        List<String> expected = new ArrayList<>(List.of("[print] ",
            "[print] " + entry + "[0] ladnumber=一 " + field + "=100" + given,
            "[print] " + entry + "[1] ladnumber=二 " + field + "=200"));
        if ("amtgift".equals(form)) {
            expected.add("[print] itementry[0] type=1 typecopy=1 item=I1 itemname=可乐 barcode=690001");
            expected.add("[print] itementry[1] type=5 typecopy=3 count=1 itembrand=B1 itemclass=C1");
        }
        // The fresh page's print holds only its header line, so a new page starts with no tiers.
        expected.add("[print] ");
        assertEquals(expected, prints(runner));
    }

    @ParameterizedTest
    @CsvSource({"famtpoint, targetamount, pointentity, pointqty, pointsumqty",
        "fullpoint, targetamount, pointentity, pointqty, pointsumqty",
        "fqtypoint, targetqty, pointentity, pointqty, pointsumqty",
        "amtticket, targetamount, fullticketentity, intnumber, ticketsumqty",
        "fullticket, targetamount, fullticketentity, intnumber, ticketsumqty",
        "famtticket, targetqty, fullticketentity, intnumber, ticketsumqty"})
    void rulePagesOpenWithTheStoredSubRowsAndTotals(String form, String target, String sub, String qty, String sum) {
        Runner runner = Scripts.run("@gift", "@rules", "open ocdpm_promote_" + form + " id=501", "print");
        String tier = "[print] ruleentity[%d] ladnumber=%s " + target + "=%d " + sum + "=%d";
        String row = "[print] ruleentity[%d] " + sub + "[%d] " + qty + "=%d";
        // Tier 0 holds sub rows 10 and 5 and shows 15, and tier 1 holds 1 and shows 1, so each
        // loaded total matches the sum of its stored sub rows.
        assertEquals(List.of("[print] ", String.format(tier, 0, "一", 100, 15), String.format(row, 0, 0, 10),
            String.format(row, 0, 1, 5), String.format(tier, 1, "二", 200, 1), String.format(row, 1, 0, 1)),
            prints(runner));
    }

    @Test
    void giftGroupsOpenWithTheirTotalThatFollowsPickAndItemQuantities() {
        Runner runner = Scripts.run("@gift", "@rules", "open ocdpm_promote_famtitem id=601");
        IDataModel model = runner.view().getModel();
        assertEquals(List.of("A", "B"), column(model, "ladentry", "groupno"));
        assertEquals(List.of("2", "1"), column(model, "ladentry", "sumitemqty"));
        assertEquals(7, model.getValue("sumgiveqty"));
        // A pick quantity of 3 on group A exceeds its item total of 2, so the edit is refused with
        // a tip and the pick column stays 2, 1.
        runner.run("set pickqty 3 0");
        assertTrue(runner.host().events().contains("[tip] 选择数量不可大于商品总数。"));
        assertEquals(List.of("2", "1"), column(model, "ladentry", "pickqty"));
        runner.run("set pickqty 1 0\nset itemqty 5 1");
        // The item quantity edit lands in group A's item rows, and both of that group's rows read
        // 5 afterwards.
        assertEquals(List.of("5", "5"),
            column(model.getEntryRowEntity("ladentry", 0).getDynamicObjectCollection("groupitementry"), "itemqty"));
        // After the pick and item quantity edits, the header total moves from 7 to 6, so it
        // follows these edits.
        assertEquals(6, model.getValue("sumgiveqty"));
    }

    @Test
    void pickedItemsJoinTheFocusedGroupUnlessTheyHaveNoStockRecord() {
        // Two empty groups are added and the second is focused, so picks land in group B. Of items
        // 61 and 62, only 61 is added; 62 is refused with a tip naming it. Picking 61 again adds a
        // second row rather than merging with the first.
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_famtitem", "op newentry", "op newentry",
            "focus ladentry 1", "click select", "pick 61,62", "set itemqty 2 0", "click select", "pick 61", "print");
        List<String> events = runner.host().events();
        assertTrue(events.contains("[tip] 雪碧未维护物料库存信息,无法作为赠品"), events.toString());
        String item = "[print] ladentry[1] groupitementry[%d] itemid=I1 itemname=可乐 itemclassid=C1 itembrand=B1 "
            + "barcodeid=690001 unit=pcs retailprice=3.5 materialinfo=31 itemqty=2";
        assertEquals(List.of("[print] ", "[print] ladentry[0] groupno=A", "[print] ladentry[1] groupno=B sumitemqty=2",
            String.format(item, 0), String.format(item, 1)), prints(runner));
    }

    @Test
    void groupsAreLetteredAndTheButtonsNeedAGroup() {
        Runner runner = Scripts.run("open ocdpm_promote_famtitem", "op newentry", "op newentry", "op newentry",
            "focus ladentry 0", "op deleteentry");
        // Three groups lettered A, B and C lose the first, and the rest are relettered A, B
        // instead of keeping B, C.
        assertEquals(List.of("A", "B"), column(runner.view().getModel(), "ladentry", "groupno"));
        // Deleting every group disables the select and delete buttons. Adding a group enables them
        // again, and the new sole group is lettered A.
        runner.run("focus ladentry 0,1\nop deleteentry\nop newentry");
        assertEquals(List.of("[enable] select = false", "[enable] delete = false", "[enable] select = true",
            "[enable] delete = true"), runner.host().events().stream().filter(e -> e.startsWith("[enable]"))
                .collect(Collectors.toList()));
        assertEquals(List.of("A"), column(runner.view().getModel(), "ladentry", "groupno"));
    }

    private static List<String> column(IDataModel model, String entry, String field) {
        return column(model.getEntryEntity(entry), field);
    }

    /**
     * Reads one field of every row as text via String.valueOf, so numbers compare as their decimal
     * strings and a null field reads as "null".
     */
    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.toList());
    }

    private static List<String> prints(Runner runner) {
        // Keeps only print events, in log order, across all print commands the script ran.
        return runner.host().events().stream().filter(e -> e.startsWith("[print]")).collect(Collectors.toList());
    }
}
