/*
 * Exercises the rule grid of the promotion policy form by running text scripts through policy and
 * checking the resulting field values, row texts, enable states and host events. The helpers come
 * from PromotionPolicyJobsTest. Script lines such as "set key value row", "op newentrydx", "op
 * newentryzp", "op newentry", "focus" and "f7 key row" drive the form, so each test reads as a
 * series of user edits followed by the outcome. The cases cover how strategies, groups, ladders
 * and shared values spread between rows, and how quantities convert. They also cover how minimums,
 * ladder bounds and dates are refused, and what the lookups offer.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static kd.occ.ocdpm.formplugin.promtion.PromotionPolicyJobsTest.has;
import static kd.occ.ocdpm.formplugin.promtion.PromotionPolicyJobsTest.policy;
import static kd.occ.ocdpm.formplugin.promtion.PromotionPolicyJobsTest.row;
import static kd.occ.ocdpm.formplugin.promtion.PromotionPolicyJobsTest.st;
import static kd.occ.ocdpm.formplugin.promtion.PromotionPolicyJobsTest.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runner;

/** The promotion policy form: rule values and the F7 filters. */
class PromotionPolicyRuleJobsTest {
    /**
     * Header window from 2025-01-01 to 2025-12-31, put in front of scripts whose row or scope
     * dates are checked against it; the dates 2024-12-31 and 2026-01-01 in the date cases sit one
     * day outside each end.
     */
    private static final String WINDOW = "set effectivedate 2025-01-01\nset expirationdate 2025-12-31\n";

    /**
     * Matches a substring of any recorded host event, so a fragment such as "起买" or "阶梯最大" can
     * show that no message of a whole family was raised.
     */
    private static boolean said(Runner r, String text) {
        return r.host().events().stream().anyMatch(e -> e.contains(text));
    }

    /**
     * Rows 0 and 1 are main rows of one group and row 2 is its gift row; choosing [201, gift id]
     * on row 0 copies both strategies to row 1 but only CXCL0002 to the gift row.
     */
    @Test
    void strategyChoiceDrivesItsFieldsAndSpreadsToTheGroupsMainRows() {
        Runner r = policy("""
            set promotetype 501
            op newentrydx
            op newentrydx
            op newentryzp
            set item 61 2
            set thatgiftqty 12 2
            set prostrategy [201,1082562329498918912] 0
            set thisgiftqty 5 0""");
        assertEquals("[CXCL0001, CXCL0002] [CXCL0002]", val(r, "prostrategy", 1) + " " + val(r, "prostrategy", 2));
        // With the gift strategy chosen, row 1 is expected to have its this-gift quantity and
        // that-cycle flag open, while row 0 has that-gift quantity and discount rate closed.
        assertEquals("true true false false", st(r, "enable", "thisgiftqty[1]", "isthatcycleaccount[1]", "thatgiftqty[0]",
            "discounttate[0]"));
        // Switching row 0 to the discount-rate strategy alone must spread to row 1, reset row 0's
        // this-gift quantity of 5 to 0 and open the discount rate on row 1.
        r.run("set prostrategy [203] 0");
        assertEquals("[CXCL0003] 0 true", val(r, "prostrategy", 1) + " " + val(r, "thisgiftqty", 0) + " "
            + st(r, "enable", "discounttate[1]"));
        // Without the that-gift strategy the gift row of the group loses its product and gift values.
        assertEquals("prostrategy=[CXCL0002]", row(r, "entryentity", 2).replaceAll("^.*pggroupno=G1 | prioritydetail.*$", ""));
    }

    /**
     * Every rule value set on row 0 (strategies, buy quantity, cycle flag, minimum, discount,
     * start time, remark) must vanish once the promotion group changes, leaving only the new group
     * number and the row defaults in the row text.
     */
    @Test
    void changingThePromotionGroupClearsGroupSharedValues() {
        Runner r = policy(WINDOW + """
            set promotetype 501
            op newentrydx
            set prostrategy [201,203] 0
            set buyqty 5 0
            set iscycleaccount true 0
            set minlimitqty 10 0
            set discounttate 0.9 0
            set prostarttime 2025-02-01 0
            set remark r 0
            set promotiongroupno 202 0""");
        assertEquals("promotiongroupno=02 ladderno=S1 rowtype=A pggroupno=P1 procondition=A", row(r, "entryentity", 0));
    }

    /**
     * Under type 503 a ladder change drops the step values and both strategies but keeps remark
     * and priority, which belong to the group; under type 502 the same change sets buyqty and
     * totaldiscount to 0 and leaves only CXCL0006 as the strategy.
     */
    @Test
    void changingTheLadderClearsStepValuesAndKeepsASingleStrategy() {
        Runner r = policy("""
            set promotetype 503
            op newentrydx
            set prostrategy [203,204] 0
            set buyqty 5 0
            set laddermaxqty 9 0
            set discounttate 0.9 0
            set remark r 0
            set ladderno 212 0""");
        assertEquals("promotiongroupno=01 ladderno=S2 rowtype=A pggroupno=P1 procondition=A remark=r prioritydetail=Y1",
            row(r, "entryentity", 0));
        r = policy("set promotetype 502\nop newentrydx\nset buyqty 5 0\nset totaldiscount 0.8 0\nset ladderno 212 0");
        assertEquals("[CXCL0006] 0 0", val(r, "prostrategy", 0) + " " + val(r, "buyqty", 0) + " " + val(r, "totaldiscount", 0));
    }

    @Test
    void sharedRuleValuesSyncInTheGroupAndLadder() {
        // No ladders: the whole group; buy values only within the product group.
        Runner r = policy("""
            set promotetype 502
            op newentrydx
            op newentrydx
            op newentrydx
            set pggroupno 221 2
            set buymutiple 2 0
            set buyqty 3 0
            set prioritydetail 231 0""");
        // Row 1 shares both group and product group with row 0, so it receives buymutiple 2,
        // buyqty 3 and priority Y2; row 2 sits in product group 221 and receives buymutiple and
        // priority but keeps buyqty at 0.
        assertEquals("2 3 Y2 | 2 0 Y2", val(r, "buymutiple", 1) + " " + val(r, "buyqty", 1) + " " + val(r, "prioritydetail", 1)
            + " | " + val(r, "buymutiple", 2) + " " + val(r, "buyqty", 2) + " " + val(r, "prioritydetail", 2));
        // Laddered: only the same step; gift rows share the group relation and, with it, the gift quantity.
        r = policy("""
            set promotetype 501
            op newentrydx
            op newentrydx
            op newentryzp
            op newentryzp
            set ladderno 212 1
            set buymutiple 2 0
            set typeingroup 1102930620486668288 2
            set thatgiftqty 6 2""");
        // Row 1, moved to ladder 212 before the edit, no longer shares row 0's step, so its
        // buymutiple stays 0; gift rows 2 and 3 share a step, so TG1 and the gift quantity 6 set
        // on row 2 both reach row 3.
        assertEquals("0 TG1 6", val(r, "buymutiple", 1) + " " + val(r, "typeingroup", 3) + " " + val(r, "thatgiftqty", 3));
    }

    /**
     * Each case sets one quantity on an item and reads its partner. Item 61 converts both ways at
     * 12 to 1: 24 gives 2 and 2 gives 24. Item 64 converts only from qty to assqty, and item 63
     * only from assqty to qty, so the other direction leaves 0.
     */
    @ParameterizedTest
    @CsvSource({
        "61, laddermaxqty, 24, laddermaxassqty, 2",
        "61, thisgiftassqty, 2, thisgiftqty, 24",
        "64, buyqty, 24, buyassqty, 2",
        "64, buyassqty, 2, buyqty, 0",
        "63, ladderminassqty, 2, ladderminqty, 24",
        "63, ladderminqty, 24, ladderminassqty, 0"})
    void quantitiesConvertInTheItemsDirection(String item, String field, String qty, String partner, String expected) {
        Runner r = policy("set promotetype 501\nop newentrydx\nset item " + item + " 0\nset " + field + " " + qty + " 0");
        assertEquals(expected, val(r, partner, 0));
    }

    /**
     * The empty-condition cases set a minimum without the cycle flag and expect it cleared with a
     * notice. The others set the flag and a condition and expect a minimum not above the condition
     * to be refused, as with 24 against buyqty 24 or 2 against buymutiple 3. A minimum of 25
     * against 24 is kept.
     */
    @ParameterizedTest
    @CsvSource({
        "'', minlimitqty, 5, 促销规则第1行中：最小起买数量已清空",
        "'', minlimitamount, 5, 促销规则第1行中：最小起买金额已清空",
        "'', minbuypiece, 5, 促销规则第1行中：最小起买份数已清空",
        "set buyqty 24 0, minlimitqty, 24, 促销政策规则第[1]行：最小起买数量必须大于购买条件数量。",
        "set buyamount 50 0, minlimitamount, 50, 促销政策规则第[1]行：最小起买金额必须大于购买条件金额（含税）。",
        "set buymutiple 3 0, minbuypiece, 2, 促销政策规则第[1]行：最小起买份数必须大于指定产品购买条件份数",
        "set buyqty 24 0, minlimitqty, 25, ''"})
    void minimumsNeedACycleFlagAndMustExceedTheCondition(String condition, String field, String min, String message) {
        // The cycle flag is set only when a condition is given, so the empty-condition cases take
        // the missing-flag path.
        Runner r = policy("set promotetype 501\nop newentrydx\nset prostrategy [201] 0\n"
            + (condition.isEmpty() ? "" : "set iscycleaccount true 0\n" + condition + "\n") + "set " + field + " " + min + " 0");
        // A refused or cleared minimum reads "0", and a kept one reads its entered value.
        assertEquals(message.isEmpty() ? min : "0", val(r, field, 0));
        // The event list is the failure message, so a mismatch shows every recorded event.
        assertTrue(message.isEmpty() ? !said(r, "起买") : said(r, message), r.host().events().toString());
    }

    /**
     * Rows 0 and 1 are main rows of one step and row 2 is a gift row. In every case the minimum
     * reaches row 1. The maximum reaches rows 0 and 1 only when it exceeds the minimum, as with 20
     * over 10, and the gift row keeps 0.
     */
    @ParameterizedTest
    @CsvSource({
        "ladderminamount, 50, laddermaxamount, 50, 促销规则第1行：阶梯最大金额必须大于阶梯最小金额。, 0",
        "ladderminbase, 3, laddermaxbase, 2, 促销规则第1行：阶梯最大份数必须大于阶梯最小份数。, 0",
        "ladderminqty, 10, laddermaxqty, 10, 促销规则第1行：阶梯最大数量必须大于阶梯最小数量。, 0",
        "ladderminqty, 10, laddermaxqty, 20, '', 20"})
    void ladderMaxMustExceedMinAndIsSharedInTheStep(String minKey, String min, String maxKey, String max, String tip,
        String copied) {
        Runner r = policy("set promotetype 501\nop newentrydx\nop newentrydx\nop newentryzp\nset " + minKey + " " + min
            + " 0\nset " + maxKey + " " + max + " 0");
        // Failing cases need the exact tip with its "[tip] " prefix; the passing case needs no
        // event mentioning the ladder maximum.
        assertTrue(tip.isEmpty() ? !said(r, "阶梯最大") : said(r, "[tip] " + tip));
        assertEquals(copied + " " + copied + " " + min + " 0", val(r, maxKey, 0) + " " + val(r, maxKey, 1) + " "
            + val(r, minKey, 1) + " " + val(r, maxKey, 2));
    }

    /**
     * Row 1 inherits the minimum 10 from row 0's step, so a maximum of 5 set straight on the model
     * at row index 1 must be refused. The tip must name row 2 and the value must be reset to 0,
     * even though row 0 has the focus.
     */
    @Test
    void ladderBoundsAreCheckedOnTheRowThatChangedNotTheFocusedOne() {
        Runner r = policy("set promotetype 501\nop newentrydx\nop newentrydx\nset ladderminqty 10 0\nset laddermaxqty 20 0\n"
            + "focus entryentity 0");
        // A value put on row 2 while row 1 keeps the focus (as a batch fill does).
        r.view().getModel().setValue("laddermaxqty", 5, 1);
        has(r, "[tip] 促销规则第2行：阶梯最大数量必须大于阶梯最小数量。");
        assertEquals("0", val(r, "laddermaxqty", 1));
    }

    /**
     * Row 1 shares buyamount 10 and fixeddisctamount 7 with row 0 until it moves to product group
     * 221. Gift row 2 loses its type in group and gift quantity 4 on the same move. The
     * concatenation joins thatgiftqty and an empty typeingroup into "0".
     */
    @Test
    void productGroupChangeClearsSharedValues() {
        Runner r = policy("""
            set promotetype 504
            op newentrydx
            set prostrategy [204] 0
            set buyamount 10 0
            set fixeddisctamount 7 0
            op newentrydx
            op newentryzp
            set typeingroup 1102930620486668288 2
            set thatgiftqty 4 2
            set pggroupno 221 1
            set pggroupno 221 2""");
        assertEquals("0 0 | 0", val(r, "buyamount", 1) + " " + val(r, "fixeddisctamount", 1) + " | " + val(r, "thatgiftqty", 2)
            + val(r, "typeingroup", 2));
        // Moving row 1 back to the product group the lookup lists as P1, which is row 0's group,
        // brings the shared amount 7 back.
        r.run("set pggroupno 1102838007251226624 1");
        assertEquals("7", val(r, "fixeddisctamount", 1));
    }

    /**
     * Row type B opens the product group field; going back to A must reset the product group to P1
     * and the condition to A and lock the field again.
     */
    @Test
    void rowTypeDrivesProductGroupAndCondition() {
        Runner r = policy("set promotetype 501\nop newentrydx\nset rowtype B 0\nset pggroupno 221 0\nset procondition B 0");
        assertEquals("true", st(r, "enable", "pggroupno[0]"));
        r.run("set rowtype A 0");
        assertEquals("P1 A false", val(r, "pggroupno", 0) + " " + val(r, "procondition", 0) + " " + st(r, "enable", "pggroupno[0]"));
    }

    /**
     * Row 2 is moved to promotion group 202 first, so remark x from row 0 and priority Y2 from row
     * 1 spread only between rows 0 and 1, and row 2 stays blank in both.
     */
    @Test
    void remarkAndPriorityAreSharedPerGroup() {
        Runner r = policy("""
            set promotetype 501
            op newentrydx
            op newentrydx
            op newentrydx
            set promotiongroupno 202 2
            set remark x 0
            set prioritydetail 231 1""");
        assertEquals("x Y2 | ", val(r, "remark", 1) + " " + val(r, "prioritydetail", 0) + " | " + val(r, "remark", 2)
            + val(r, "prioritydetail", 2));
    }

    /**
     * Each date one day outside the 2025 window is refused with a tip and the field is left empty;
     * starttime and endtime belong to the scope row that op newentry adds.
     */
    @ParameterizedTest
    @CsvSource({
        "prostarttime, 2024-12-31, 促销组的开始时间必须在促销政策生效时间和失效时间之间。",
        "proendtime, 2026-01-01, 促销组的结束时间必须在促销政策生效时间和失效时间之间。",
        "starttime, 2026-01-01, 销售主体的开始时间必须在促销政策生效时间和失效时间之间。",
        "endtime, 2024-12-31, 销售主体的结束时间必须在促销政策生效时间和失效时间之间。"})
    void rowAndScopeDatesMustLieInTheHeaderWindow(String field, String date, String tip) {
        Runner r = policy(WINDOW + "set promotetype 501\nop newentrydx\nop newentry\nset " + field + " " + date + " 0");
        has(r, "[tip] " + tip);
        assertEquals("", val(r, field, 0));
    }

    /**
     * With the effective date emptied, any row date first asks for the header window. Once the
     * window is set, a start of 04-01 after the end of 03-31 is refused and 03-01 is accepted. Row
     * 1 receives both dates from row 0.
     */
    @Test
    void rowDatesNeedTheWindowKeepTheirOrderAndAreSharedPerGroup() {
        Runner r = policy("""
            set effectivedate ""
            set promotetype 501
            op newentrydx
            op newentrydx
            set prostarttime 2025-03-01 0""");
        has(r, "[tip] 请先填写表头的生效时间和失效时间。");
        r.run(WINDOW + "set proendtime 2025-03-31 0\nset prostarttime 2025-04-01 0\nset prostarttime 2025-03-01 0");
        has(r, "[tip] 促销组的开始时间必须在促销组的结束时间之后。");
        assertEquals("2025-03-01 2025-03-31", val(r, "prostarttime", 1) + " " + val(r, "proendtime", 1));
    }

    /**
     * Named starting scripts for the lookup cases; "orgsC" picks sales organisations 101 and 102
     * and seeds items created by 101, 102 and 100000, plus one item with no creator.
     */
    private static final Map<String, String> F7_SETUP = Map.of(
        "bare", "set promotetype 501\nop newentrydx",
        "scope", "set promotetype 501\nset org 101\nop newentrydx\nop newentryzp\nop newentry\nset salechannel 71 0\nset item 61 0",
        "used", "set promotetype 501\nset org 101\nop newentrydx\nop newentry\nset salechannel 71 0\n"
            + "item advcontoolbarap addorderobject\nset orderchannel 73 0\nset channelclass 91 0",
        "linkC", "set promotetype 503\nop newentrydx\nop newentry\nset salechannel 71 0\nset saleorg 101 0",
        "type4", "set promotetype 504\nop newentrydx",
        "orgsC", "set promotetype 503\nop newentrydx\nop newentry\nset saleorg 101 0\nop newentry\nset saleorg 102 1\n"
            + "data ocdbd_iteminfo {\"id\":65,\"number\":\"I5\",\"createorg\":101}\n"
            + "data ocdbd_iteminfo {\"id\":66,\"number\":\"I6\",\"createorg\":102}\n"
            + "data ocdbd_iteminfo {\"id\":67,\"number\":\"I7\",\"createorg\":100000}\ndata ocdbd_iteminfo {\"id\":68,\"number\":\"I8\"}",
        "dealer", "open ocdpm_promotepolicy pageentrytag=JXS\nset promotetype 501\nset salechannel 71 0");

    /**
     * The cases show the lookups narrowing with context. In "orgsC", item 67 of organisation
     * 100000 is left out, while item 68 with no organisation is offered. The material, channel,
     * class and customer lookups offer nothing on the bare setup.
     */
    @ParameterizedTest
    @CsvSource({
        "scope, pggroupno, 0, '1102838007251226624 P1, 221 P2'",
        "scope, pggroupno, 1, 1102838563977973760 G1",
        "bare, item, 0, '61 I1, 62 I2, 63 I3, 64 I4'",
        "scope, item, 0, '61 I1, 62 I2'",
        "orgsC, item, 0, '65 I5, 66 I6, 68 I8'",
        "scope, unit, 0, '31 PCS, 32 BOX'",
        "scope, itemclass, 0, 81 IC1",
        "linkC, itemclass, 0, '81 IC1, 82 IC2'",
        "bare, material, 0, ''",
        "scope, material, 0, 41 M1",
        "scope, saleorg, 0, '100000 ROOT, 101 ORG1'",
        "type4, prostrategy, 0, '1082562329498918912 CXCL0002, 204 CXCL0004, 207 CXCL0007'",
        "bare, orderchannel, 0, ''",
        "scope, orderchannel, 0, 73 CH3",
        "used, orderchannel, 0, ''",
        "linkC, orderchannel, 0, 72 CH2",
        "bare, salechannel, 0, ''",
        "scope, salechannel, 0, '71 CH1, 73 CH3, 74 CH4'",
        "bare, channelclass, 0, ''",
        "scope, channelclass, 0, 91 CC1",
        "used, channelclass, 0, ''",
        "dealer, channelclass, 0, 92 CC2",
        "bare, customer, 0, ''",
        "scope, customer, 0, 95 CU1"})
    void f7FiltersOfferWhatTheRulesAllow(String setup, String field, int row, String offered) {
        Runner r = policy(F7_SETUP.get(setup) + "\nf7 " + field + " " + row);
        // The f7 line comes last in the script, so the final event is the report of that lookup.
        String last = r.host().events().get(r.host().events().size() - 1);
        assertTrue(last.startsWith("[f7] " + field) && last.endsWith("offers [" + offered + "]"), last);
    }
}
