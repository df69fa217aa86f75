/*
 * Checks the main promotion policy form against shared promotion-type and policy data. It covers a
 * new policy's defaults, how the chosen type reshapes required, hidden and locked fields,
 * reopening a stored policy, and the date-window check. It also covers the defaults and copies
 * made when main, gift, sales-scope and ladder rows are added, or when their item, material and
 * class fields change. Tests run multi-line scripts through policy and read results with st for
 * field states, row and val for values, and has for expected events.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdpm.Scripts;

/** The promotion policy form: form setup, adding rows, product columns. */
class PromotionPolicyJobsTest {
    /** The shared data (data promotiontype.txt and policy.txt), a new policy form unless the script opens one, the script. */
    static Runner policy(String script) {
        // A script that opens its own form runs as it is; otherwise a new policy form is opened
        // first. The shared data is loaded before the script either way.
        String open = script.contains("open ocdpm") ? "" : "open ocdpm_promotepolicy\n";
        return Scripts.run("@promotiontype", "@policy", open + script);
    }

    /** The states of the keys (enable/visible/mustinput/header), space separated, defaults for the unset. */
    static String st(Runner r, String kind, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String key : keys) {
            Object v = r.view().getState(kind, key);
            // An unset state reads as false for mustinput and as true for the other kinds, so
            // "true" can mean either set or default.
            b.append(b.length() == 0 ? "" : " ").append(v != null ? v : !"mustinput".equals(kind));
        }
        return b.toString();
    }

    /** The row as the runner's print shows it (values that differ from their defaults). */
    static String row(Runner r, String entry, int i) {
        // Each call prints again and takes the last matching line, so the newest print wins. A row
        // that prints nothing gives the empty string.
        r.run("print " + entry);
        String head = "[print] " + entry + "[" + i + "] ";
        return r.host().events().stream().filter(e -> e.startsWith(head)).reduce((a, b) -> b).orElse(head)
            .substring(head.length());
    }

    static String val(Runner r, String key, int row) {
        // Renders the value to the text the asserts compare; an unset value renders empty, as the
        // date and unit checks below show.
        return Host.render(r.view().getModel().getValue(key, row));
    }

    static void has(Runner r, String... events) {
        for (String event : events) {
            // Each event may appear anywhere in the log, in any order. A failure names the missing
            // event together with the whole log.
            assertTrue(r.host().events().contains(event), event + " not in " + r.host().events());
        }
    }

    @Test
    void newPolicyStartsEmptyWithTodaysWindowAndLockedOps() {
        // A zone whose local date is not UTC's now: the window is on the local day.
        TimeZone zone = TimeZone.getDefault();
        // Etc zone names invert the sign: Etc/GMT-14 is fourteen hours ahead of UTC and Etc/GMT+12
        // is twelve hours behind. From UTC hour 10 on, adding 14 hours passes midnight; before
        // hour 10, subtracting 12 falls back a day. Either way the local date differs from UTC's.
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneOffset.UTC).getHour() >= 10 ? "Etc/GMT-14" : "Etc/GMT+12"));
        Runner r;
        try {
            r = policy("");
            Date from = (Date) r.view().getModel().getValue("effectivedate");
            Date to = (Date) r.view().getModel().getValue("expirationdate");
            assertEquals(LocalDate.now() + " 00:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from));
            // The window runs from local midnight to 23:59:59 of the same day, which is 86,400
            // seconds less one, in milliseconds.
            assertEquals(86_399_000L, to.getTime() - from.getTime());
        } finally {
            // The default zone is restored even when an assert fails, so later tests run in the
            // original zone.
            TimeZone.setDefault(zone);
        }
        assertEquals(0, r.view().getModel().getEntryEntity("salescopeentry").size());
        // These three buttons start disabled; choosing a type enables adding product rows, as the
        // next test checks.
        assertEquals("false false false", st(r, "enable", "addproductrow", "addladderrow", "deleteexcitem"));
        // The dealer variant keeps its sales-scope row.
        r = policy("open ocdpm_promotepolicy pageentrytag=JXS");
        assertEquals(1, r.view().getModel().getEntryEntity("salescopeentry").size());
    }

    @ParameterizedTest
    @CsvSource({
        "501, salechannel, saleorg customer exceptionmaterial materialnumber standard, material materialgroup standard remark, addgiftrow addladderrow tablw",
        "502, saleorg, salechannel orderchannel exceptionitem tablw addgiftrow addladderrow, item itemclass exceptionitem, customer",
        "503, saleorg, salechannel customer customerclass exceptionmaterial addgiftrow, material exceptionmaterial, saleorg orderchannel tablw addladderrow"})
    void choosingTheTypeReshapesTheForm(String type, String mustInput, String hidden, String locked, String shown) {
        // Type 504 is set first, with one main row and one exception row, then the type under
        // test. Both entries end empty, so a type change drops rows made for the old type.
        Runner r = policy("set promotetype 504\nop newentrydx\nitem advcontoolbarap addexcitem\nset promotetype " + type);
        assertEquals(0, r.view().getModel().getEntryEntity("entryentity").size());
        assertEquals(0, r.view().getModel().getEntryEntity("exceptionentry").size());
        assertEquals("true", st(r, "mustinput", mustInput));
        assertEquals("true", st(r, "enable", "addproductrow"));
        // replaceAll turns each key into the expected state word and keeps the spaces, so the
        // string lines up with st's output key for key.
        assertEquals(hidden.replaceAll("\\w+", "false"), st(r, "visible", hidden.split(" ")));
        assertEquals(locked.replaceAll("\\w+", "false"), st(r, "enable", locked.split(" ")));
        assertEquals(shown.replaceAll("\\w+", "true"), st(r, "visible", shown.split(" ")));
    }

    @Test
    void openingAStoredPolicyRestoresLayoutAndRowLocks() {
        // The text block's trailing backslash joins the data line. The stored policy has main row
        // A and gift row B in the same group and ladder.
        Runner r = policy("""
            data ocdpm_promotepolicy {"id":900,"promotetype":501,"entryentity":[{"rowtype":"A","promotiongroupno":201,\
            "ladderno":211,"prostrategy":[201,203]},{"rowtype":"B","promotiongroupno":201,"ladderno":211}]}
            open ocdpm_promotepolicy pk=900""");
        // A stored policy keeps its empty effective date instead of taking today's window.
        assertNull(r.view().getModel().getValue("effectivedate"));
        assertEquals("商品*", r.view().getState("header", "entryentity.item"));
        assertEquals("false false", st(r, "visible", "saleorg", "standard"));
        // Main row 0 locks its product group and fixed discount but leaves strategy and discount
        // rate open. Gift row 1 locks buy quantity and strategy.
        assertEquals("false true true false", st(r, "enable", "pggroupno[0]", "prostrategy[0]", "discounttate[0]",
            "fixeddisctamount[0]"));
        assertEquals("false false", st(r, "enable", "buyqty[1]", "prostrategy[1]"));
    }

    @Test
    void effectiveAfterExpirationIsRefused() {
        Runner r = policy("set effectivedate 2025-01-10\nset expirationdate 2025-01-05");
        has(r, "[tip] 生效时间必须在失效时间之前。");
        // Setting expiration to 01-05 after effective 01-10 is refused with a tip and leaves
        // expiration empty rather than restoring its earlier value.
        assertEquals("2025-01-10 ", val(r, "effectivedate", 0) + " " + val(r, "expirationdate", 0));
        r.run("set expirationdate 2025-01-10\nset effectivedate 2025-01-11");
        // The reverse works the same way: effective 01-11 after expiration 01-10 is refused, and
        // effective is left empty. Equal dates are accepted.
        assertEquals(" 2025-01-10", val(r, "effectivedate", 0) + " " + val(r, "expirationdate", 0));
    }

    @Test
    void addingMainRowsSetsDefaultsAndCopiesTheGroup() {
        Runner r = policy("""
            set promotetype 501
            op newentrydx
            set prostrategy [201,203] 0
            set iscycleaccount true 0
            set buyqty 5 0
            set remark r 0
            op newentrydx""");
        // The replaceAll cuts the row text from buyqty through remark=r, so row 0 is checked only
        // for its defaults. Row 1, added after the edits, carries row 0's quantity, strategies,
        // cycle flag and remark.
        assertEquals("promotiongroupno=01 ladderno=S1 rowtype=A pggroupno=P1 procondition=A prioritydetail=Y1",
            row(r, "entryentity", 0).replaceAll(" buyqty.*remark=r", ""));
        assertEquals("promotiongroupno=01 ladderno=S1 rowtype=A pggroupno=P1 procondition=A buyqty=5"
            + " prostrategy=[CXCL0001, CXCL0003] iscycleaccount=true remark=r prioritydetail=Y1", row(r, "entryentity", 1));
        // On the copied main row, row type and product group are locked, while gift quantity and
        // strategy stay editable.
        assertEquals("false false true true", st(r, "enable", "rowtype[1]", "pggroupno[1]", "thisgiftqty[1]", "prostrategy[1]"));
        // A one-strategy whole-order type without ladders: strategy set and locked, product columns locked.
        r = policy("set promotetype 502\nop newentrydx");
        // Type 502 gives condition B, no ladder number, and its single strategy filled in and
        // locked, with item and unit locked too.
        assertEquals("promotiongroupno=01 rowtype=A pggroupno=P1 procondition=B prostrategy=[CXCL0006] prioritydetail=Y1",
            row(r, "entryentity", 0));
        assertEquals("false false false true", st(r, "enable", "prostrategy[0]", "item[0]", "unit[0]", "totaldiscount[0]"));
    }

    @Test
    void addingGiftRowsSetsTheGiftStrategyAndCopiesSharedGiftValues() {
        Runner r = policy("""
            set promotetype 501
            op newentrydx
            op newentryzp
            set typeingroup 1102930620486668288 1
            set thatgiftqty 4 1
            op newentryzp""");
        // The second gift row takes product group G1 and the gift strategy. It also copies the
        // in-group type and the 4 given from the gift row above it.
        assertEquals("promotiongroupno=01 ladderno=S1 rowtype=B pggroupno=G1 prostrategy=[CXCL0002] typeingroup=TG1"
            + " thatgiftqty=4 prioritydetail=Y1", row(r, "entryentity", 2));
        // Gift rows lock strategy, buy quantity and remark but keep the gift quantity and
        // between-group type editable.
        assertEquals("false false false true true", st(r, "enable", "prostrategy[2]", "buyqty[2]", "remark[2]",
            "thatgiftqty[2]", "typebetgroup[2]"));
    }

    @Test
    void addingASalesScopeRowLeavesItsSalesOrgEmpty() {
        Runner r = policy("set promotetype 503\nop newentry\nset saleorg 101 0\nop newentry");
        // Row 1 is added after row 0's sales org is set to ORG1, and row 1's own sales org stays
        // empty.
        assertEquals("ORG1 ", val(r, "saleorg", 0) + " " + val(r, "saleorg", 1));
    }

    @Test
    void ladderRowsCopySelectedMainRowsIntoTheNextStep() {
        Runner r = policy("""
            set promotetype 501
            click addladderrow
            op newentrydx
            set item 61 0
            set prostrategy [201,203] 0
            set ladderminqty 10 0
            set laddermaxqty 100 0
            op newentryzp
            focus entryentity 0,1
            click addladderrow
            focus entryentity 0
            click addladderrow
            focus entryentity 0,2
            click addladderrow""");
        // The four clicks are: none selected; a main and a gift row; row 0 alone; rows 0 and 2
        // from different ladders. Only the third click copies, so there are three rows.
        has(r, "[tip] 请勾选要复制的主产品行。", "[tip] 勾选赠品行不允许新增阶梯行，请勾选主产品行。", "[tip] 请勾选同一阶梯的对象行。");
        assertEquals(3, r.view().getModel().getEntryEntity("entryentity").size());
        // The copy moves to ladder S2 and starts its minimum at the previous maximum of 100. It
        // keeps item, material, unit, aux property and strategies.
        assertEquals("promotiongroupno=01 ladderno=S2 rowtype=A pggroupno=P1 item=I1 material=M1 unit=PCS auxpty=RED"
            + " procondition=A ladderminqty=100 ladderminassqty=8 prostrategy=[CXCL0001, CXCL0003] prioritydetail=Y1",
            row(r, "entryentity", 2));
        assertEquals("false false true", st(r, "enable", "pggroupno[2]", "assunit[2]", "buyassqty[2]"));
    }

    @Test
    void choosingAnItemFillsUnitMaterialAuxPropertyAndClearsQuantities() {
        Runner r = policy("set promotetype 501\nop newentrydx\nset item 61 0\nset buyqty 24 0\nset item 62 0");
        has(r, "[enable] thisgiftassqty[0] = true");
        // Switching from item 61 to 62 refills item, material and unit from I2, resets buy
        // quantity from 24 to 0 and clears the aux property. With I2, the aux property, aux unit
        // and aux quantity are locked.
        assertEquals("item=I2 material=M2 unit=KG buyqty=0 auxpty=", "item=" + val(r, "item", 0) + " material="
            + val(r, "material", 0) + " unit=" + val(r, "unit", 0) + " buyqty=" + val(r, "buyqty", 0) + " auxpty=" + val(r, "auxpty", 0));
        assertEquals("false false false", st(r, "enable", "auxpty[0]", "assunit[0]", "buyassqty[0]"));
        r.run("set item 61 0");
        // Going back to item 61 restores the RED aux property and unlocks it.
        assertEquals("RED true", val(r, "auxpty", 0) + " " + st(r, "enable", "auxpty[0]"));
        r.run("set item \"\" 0");
        // Clearing the item leaves material M1 but empties unit and aux property, and the aux unit
        // becomes editable.
        assertEquals("M1 true", val(r, "material", 0) + val(r, "unit", 0) + val(r, "auxpty", 0) + " " + st(r, "enable", "assunit[0]"));
    }

    @Test
    void choosingAMaterialFillsItsBaseUnit() {
        Runner r = policy("set promotetype 504\nop newentrydx\nset material 42 0");
        // Material 42 sets unit KG and locks the aux property. Material 41 sets PCS and unlocks
        // it. Clearing the material empties the unit.
        assertEquals("KG false", val(r, "unit", 0) + " " + st(r, "enable", "auxpty[0]"));
        r.run("set material 41 0");
        assertEquals("PCS true", val(r, "unit", 0) + " " + st(r, "enable", "auxpty[0]"));
        r.run("set material \"\" 0");
        assertEquals("", val(r, "unit", 0));
    }

    @Test
    void auxUnitAndQuantitiesAreEditablePerItemAndRowType() {
        Runner r = policy("set promotetype 501\nop newentrydx\nop newentryzp\nset item 61 0\nset item 61 1");
        // On main row 0, assunit and thatgiftassqty are locked while buyassqty and thisgiftassqty
        // are open. On gift row 1, buyassqty and minlimitassqty are locked while thatgiftassqty is
        // open.
        assertEquals("false true true false", st(r, "enable", "assunit[0]", "buyassqty[0]", "thisgiftassqty[0]", "thatgiftassqty[0]"));
        assertEquals("false false true", st(r, "enable", "buyassqty[1]", "minlimitassqty[1]", "thatgiftassqty[1]"));
    }

    @Test
    void aRowWithoutGroupInheritsFromTheRowAbove() {
        // Single product: each filled row gets the next group number; "03" does not exist and is created.
        Runner r = policy("""
            set promotetype 501
            op newentrydx
            set prostrategy [201,203] 0
            set remark r 0
            op newentrydx
            op newentrydx
            set promotiongroupno "" 1
            set item 61 1
            set promotiongroupno "" 2
            set item 61 2""");
        // Row 1 gets 02 and row 2 gets 03, each the next number after the row above. Row 2 also
        // inherits the strategies and remark that row 1 copied from row 0 when it was added.
        assertEquals("02 03 [CXCL0001, CXCL0003] r", val(r, "promotiongroupno", 1) + " " + val(r, "promotiongroupno", 2)
            + " " + val(r, "prostrategy", 2) + " " + val(r, "remark", 2));
        DynamicObject created = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail", "enable,status,createorg",
            new QFilter("number", "=", "03").toArray());
        // The created group number is stored enabled, with status C, and created under the ROOT
        // org.
        assertEquals("1 C ROOT", created.getString("enable") + " " + created.getString("status") + " "
            + created.getDynamicObject("createorg").getString("number"));
        // Any combination: a main row copies the numbers of the row above and gets the fixed product group.
        r = policy("""
            set promotetype 503
            op newentrydx
            set buymutiple 2 0
            set ladderminqty 5 0
            op newentrydx
            set promotiongroupno "" 1
            set pggroupno 221 1
            set item 61 1""");
        // Under type 503, the main row copies group 01, buy multiple 2 and ladder minimum 5 from
        // the row above. Its product group becomes P1 and is locked, even though 221 was set.
        assertEquals("01 P1 2 5 false", val(r, "promotiongroupno", 1) + " " + val(r, "pggroupno", 1) + " "
            + val(r, "buymutiple", 1) + " " + val(r, "ladderminqty", 1) + " " + st(r, "enable", "pggroupno[1]"));
    }

    @Test
    void itemClassOrMaterialGroupResetsTheUnits() {
        Runner r = policy("set promotetype 503\nop newentrydx\nset item 61 0\nset itemclass 81 0");
        // Setting item class 81 empties unit and aux property, leaves unit editable and locks the
        // aux property. Clearing the class unlocks both.
        assertEquals(" true false", val(r, "unit", 0) + val(r, "auxpty", 0) + " " + st(r, "enable", "unit[0]", "auxpty[0]"));
        r.run("set itemclass \"\" 0");
        assertEquals("true true", st(r, "enable", "unit[0]", "auxpty[0]"));
        r = policy("set promotetype 504\nop newentrydx\nset material 41 0\nset materialgroup 85 0");
        // For type 504, setting a material group empties the unit and locks both unit and aux
        // unit.
        assertEquals(" false false", val(r, "unit", 0) + " " + st(r, "enable", "unit[0]", "assunit[0]"));
    }

    @Test
    void exceptionItemOrMaterialSetsTheExceptionUnit() {
        Runner r = policy("set promotetype 501\nitem advcontoolbarap addexcitem\nset exceptionitem 61 0");
        // An exception item fills material and unit from the item. An exception material on its
        // own fills only the unit. Clearing it leaves the row printing nothing.
        assertEquals("exceptionitem=I1 exceptionmaterial=M1 exceptionunit=PCS", row(r, "exceptionentry", 0));
        r.run("set exceptionitem \"\" 0\nset exceptionmaterial 42 0");
        assertEquals("exceptionmaterial=M2 exceptionunit=KG", row(r, "exceptionentry", 0));
        r.run("set exceptionmaterial \"\" 0");
        assertEquals("", row(r, "exceptionentry", 0));
    }
}
