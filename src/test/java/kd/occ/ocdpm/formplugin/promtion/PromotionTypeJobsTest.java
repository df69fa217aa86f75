/*
 * Exercises the promotion type form, whose toolbar checks the header and builds a grid with one
 * row per rule field; each row carries require, ishide and isedit checkboxes. Tests seed stored
 * records with "data" lines and drive the form through Scripts.run with "open", "set", "item
 * tbmain key" and "close". The type, object and strategies helpers turn a short spec string into a
 * stored type. configured builds, saves and reopens such a type, and state reads one grid row as
 * three checkbox values plus three lock marks. The cases cover header refusals, row building,
 * deploy flags and how the checkboxes follow the header and each other.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The promotion type form and its rule-setting grid. */
class PromotionTypeJobsTest {
    /** The rule rows saveanddeploy builds, in the order the plug-in's row offsets rely on. */
    private static final List<String> ROWS = Arrays.asList(("promotiongroupno ladderno rowtype pggroupno itemclass item materialgroup"
        + " material unit auxpty assunit standard procondition buyqty buyassqty buyamount buymutiple minlimitqty minlimitassqty"
        + " minlimitamount minbuypiece ladderminbase laddermaxbase ladderminqty ladderminassqty laddermaxqty laddermaxassqty"
        + " ladderminamount laddermaxamount prostrategy thisgiftqty thisgiftassqty iscycleaccount typeingroup thatgiftqty"
        + " thatgiftassqty thatgiftexcprice isthatcycleaccount typebetgroup discounttate totaldiscount fixeddisctamount"
        + " isfixeddisctcycle pricedisctamt isperpricecycle prounitprice ispropricecycle prostarttime proendtime remark").split(" "));
    /**
     * Stored object and strategy with enable '0', added only to the header cases that expect the
     * unavailable-object or unavailable-strategy refusal.
     */
    private static final String OFF_OBJECT = "data ocdpm_promotionobject {'id':101,'number':'CXDX0001','name':'单品','enable':'0'}";
    private static final String OFF_STRATEGY = "data ocdpm_promotionstrategy {'id':203,'number':'CXCL0003','name':'折扣率','enable':'0'}";
    /**
     * A custom object with id 105, the id that object gives any number outside the CXDX codes, so
     * specs starting with ZDY01 refer to it.
     */
    private static final String CUSTOM = "data ocdpm_promotionobject {'id':105,'number':'ZDY01','name':'自定义','enable':'1'}";

    /** A stored type not yet configured (status A, no rows): "OBJECT LINK LADDER REQUIRE STRATEGY[,STRATEGY]". */
    private static String type(String spec) {
        // Spec fields in order are object number, promlink, laddertype, promrequire and a comma
        // list of strategy numbers; "CXDX0001 A C B 0001" becomes promobject 101, promlink A,
        // laddertype C, promrequire B and promstrategy [201].
        String[] s = spec.split(" ");
        return "data ocdpm_promotiontype {'id':500,'number':'LX01','name':'类型一','status':'A','promobject':" + object(s[0])
            + ",'promlink':'" + s[1] + "','laddertype':'" + s[2] + "','promrequire':'" + s[3] + "','promstrategy':" + strategies(s[4]) + "}";
    }

    private static String object(String number) {
        // For CXDX numbers only the eighth character counts, so CXDX0004 gives 104. "-" gives an
        // empty quoted value for the missing-object case, and anything else gives the custom id
        // 105.
        return number.startsWith("CXDX") ? "10" + number.charAt(7) : "-".equals(number) ? "\"\"" : "105";
    }

    /** "0001,0003" -> "[201,203]" (CXCL0002 has the id the policy form gives gift rows). */
    private static String strategies(String numbers) {
        List<String> ids = new ArrayList<>();
        for (String no : numbers.split(",")) {
            // Only the fourth character of each number is used, so "0003" gives 203 and "0005"
            // gives 205, while "0002" maps to the fixed gift-strategy id.
            ids.add("0002".equals(no) ? "1082562329498918912" : "20" + no.charAt(3));
        }
        return "[" + String.join(",", ids) + "]";
    }

    /** The type configured with saveanddeploy and save, opened again. */
    private static Runner configured(String spec, String... lines) {
        // The type is built with saveanddeploy, stored with bar_save, then closed and reopened, so
        // the test sees the rows and locks as loaded from the store.
        Runner runner = Scripts.run("@promotiontype", CUSTOM, type(spec), "open ocdpm_promotiontype pk=500", "item tbmain saveanddeploy",
            "item tbmain bar_save", "close", "open ocdpm_promotiontype pk=500");
        // Extra lines run on the reopened form as one newline-joined script.
        return runner.run(String.join("\n", lines));
    }

    /** Values require, ishide, isedit (1/0), then their locks (L = locked). */
    private static String state(Runner runner, String fieldkey) {
        // The row index comes from ROWS because saveanddeploy builds the rows in that order; the
        // fieldkey check fails at once if a row is out of place.
        int row = ROWS.indexOf(fieldkey);
        DynamicObject entry = runner.view().getModel().getEntryRowEntity("entryentity", row);
        assertEquals(fieldkey, entry.getString("fieldkey"));
        StringBuilder text = new StringBuilder();
        for (String box : new String[] {"require", "ishide", "isedit"}) {
            // Each value is written as 1 or 0 in the order require, ishide, isedit.
            text.append(entry.getBoolean(box) ? '1' : '0');
        }
        for (String box : new String[] {"require", "ishide", "isedit"}) {
            // A lock mark L appears only when the enable state is exactly Boolean.FALSE, so an
            // unset state reads as open; "111LLL" means all three boxes are checked and locked.
            text.append(Boolean.FALSE.equals(runner.view().getState("enable", box + "[" + row + "]")) ? 'L' : '-');
        }
        return text.toString();
    }

    /**
     * A new, unsaved type hides the advanced panel, audit and submit; the events are checked as a
     * set, so their order does not matter.
     */
    @Test
    void newTypeHidesTheLaterSteps() {
        List<String> events = Scripts.run("open ocdpm_promotiontype").host().events();
        assertTrue(events.containsAll(List.of("[visible] advconap = false", "[visible] btnaudit = false", "[visible] submit = false")), events.toString());
    }

    /**
     * An unconfigured stored type hides bar_save and the advanced panel but still offers
     * saveanddeploy. Once it is configured and reopened, saveanddeploy is hidden, which shows as
     * the second event after the last open.
     */
    @Test
    void openingATypeRestoresToolbarAndRowLocks() {
        Runner runner = Scripts.run("@promotiontype", type("CXDX0001 A C B 0001"), "open ocdpm_promotiontype pk=500");
        assertTrue(runner.host().events().containsAll(List.of("[visible] bar_save = false", "[visible] advconap = false")));
        assertFalse(runner.host().events().contains("[visible] saveanddeploy = false"));
        runner = configured("CXDX0001 A C B 0001");
        List<String> events = runner.host().events();
        assertEquals("[visible] saveanddeploy = false", events.get(events.lastIndexOf("[>] open ocdpm_promotiontype pk=500") + 2));
        // a stored row keeps its values; item, unit and the date rows leave require open
        assertEquals("111-LL 111-LL 011--L 111LLL", state(runner, "item") + " " + state(runner, "unit") + " "
            + state(runner, "prostarttime") + " " + state(runner, "promotiongroupno"));
    }

    /** Each toolbar key runs the checks; where two checks fail (cases 1 and 3) the earlier one speaks. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CXDX0001 A C A 0001 | 类型一 | saveanddeploy | " + OFF_OBJECT + ";" + OFF_STRATEGY + " | 当前选择的促销类别:单品,状态不可用,保存失败",
        "CXDX0001 A C A 0001,0003 | 类型一 | bar_save | " + OFF_STRATEGY + " | 当前选择的促销策略:折扣率,状态不可用,保存失败",
        "CXDX0004 A A B 0003,0005 | '' | submit | | 当选择阶梯类型为:阶梯(最高阶梯计算),促销条件为:按金额,促销类别为:整单时,促销策略不能选择:本品赠送,单价折扣",
        "CXDX0004 A C B 0003,0005 | '' | saveanddeploy | | 促销类型名称不能为空。",
        "CXDX0001 A C A 0001 | 类型九 | bar_save | | 该名称已存在,请修改。",
        "- A C A 0001 | 类型一 | submit | | 促销类别不能为空。"})
    void headerChecksRefuseTheSave(String spec, String name, String item, String disabled, String message) {
        // A stored type named 类型九 with status C is present in every case, so entering that name
        // hits the duplicate-name check.
        List<String> lines = new ArrayList<>(List.of("@promotiontype",
            "data ocdpm_promotiontype {'id':509,'number':'LX09','name':'类型九','status':'C'}"));
        // An empty disabled column arrives from CsvSource as null, so only the first two cases
        // seed disabled records; several records in one cell are separated by ';'.
        if (disabled != null) {
            lines.addAll(List.of(disabled.split(";")));
        }
        String[] s = spec.split(" ");
        // The name is wrapped in quotes so the '' case sets an empty name, which the fourth case
        // expects to be refused.
        lines.addAll(List.of("open ocdpm_promotiontype", "set number LX01", "set name \"" + name + "\"", "set promobject " + object(s[0]),
            "set promlink " + s[1], "set laddertype " + s[2], "set promrequire " + s[3], "set promstrategy " + strategies(s[4]), "item tbmain " + item));
        List<String> events = Scripts.run(lines.toArray(new String[0])).host().events();
        assertTrue(events.contains("[exception] " + message), events.toString());
        // A refused save must leave no save event and must never show the advanced panel.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("[save]") || e.equals("[visible] advconap = true")), events.toString());
    }

    /**
     * saveanddeploy is pressed twice and the grid must still match ROWS exactly, so a second press
     * must not duplicate or reorder rows.
     */
    @Test
    void saveAndDeployBuildsOneRowPerRuleFieldInOrder() {
        Runner runner = Scripts.run("@promotiontype", type("CXDX0001 A C A 0001"), "open ocdpm_promotiontype pk=500",
            "item tbmain saveanddeploy", "item tbmain saveanddeploy");
        List<String> keys = new ArrayList<>();
        runner.view().getModel().getEntryEntity("entryentity").forEach(row -> keys.add(row.getString("fieldkey")));
        assertEquals(ROWS, keys);
        // Rows 5 and 9, item and auxpty, are expected to carry display names as well as keys.
        assertEquals("商品 辅助属性", runner.view().getModel().getValue("fieldname", 5) + " " + runner.view().getModel().getValue("fieldname", 9));
        // After building, save and the advanced panel are shown, the base info panel is disabled
        // and saveanddeploy is hidden.
        assertTrue(runner.host().events().containsAll(List.of("[visible] bar_save = true", "[visible] advconap = true",
            "[enable] fs_baseinfo = false", "[visible] saveanddeploy = false")));
    }

    /** ON = all set and locked, OFF = all cleared and locked, FREE = cleared and open, SHOWN = shown and editable, locked. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CXDX0001 A C A 0001 | 000L-- ON OFF OFF ON SHOWN ON OFF OFF SHOWN OFF OFF OFF OFF OFF ON OFF OFF",
        "CXDX0001 B C A 0001 | OFF OFF 000L-- ON ON SHOWN ON OFF OFF SHOWN OFF OFF OFF OFF OFF ON OFF OFF",
        "CXDX0002 A A A 0002 | OFF ON OFF OFF ON SHOWN ON OFF OFF OFF OFF OFF ON OFF OFF OFF 000--L OFF",
        "CXDX0002 B C B 0004 | OFF OFF OFF ON ON SHOWN OFF ON ON OFF OFF SHOWN OFF OFF OFF OFF OFF OFF",
        "CXDX0003 A B B 0003 | 000L-- ON OFF OFF ON SHOWN OFF OFF OFF OFF OFF OFF OFF OFF ON OFF OFF OFF",
        "CXDX0003 B A A 0001 | OFF OFF 000L-- ON ON SHOWN OFF OFF OFF OFF OFF OFF OFF ON OFF OFF OFF OFF",
        "CXDX0004 A C B 0002 | OFF SHOWN OFF OFF SHOWN SHOWN OFF ON OFF FREE OFF OFF OFF OFF OFF OFF 000--L ON",
        "CXDX0004 B C A 0002,0003 | OFF OFF OFF SHOWN SHOWN SHOWN ON OFF OFF OFF OFF OFF OFF OFF OFF OFF 000--L ON",
        "CXDX0004 B C A 0006 | OFF OFF OFF OFF OFF OFF ON OFF OFF OFF OFF OFF OFF OFF OFF OFF OFF OFF",
        "ZDY01 A C A 0001 | FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE FREE"})
    void rowStatesFollowObjectLinkLadderConditionAndStrategies(String spec, String expected) {
        // Only saveanddeploy runs, so the states read are those built from the header before any
        // save.
        Runner runner = Scripts.run("@promotiontype", CUSTOM, type(spec), "open ocdpm_promotiontype pk=500", "item tbmain saveanddeploy");
        List<String> states = new ArrayList<>();
        // Eighteen keys, matching the eighteen tokens in each expected case.
        for (String key : "itemclass item materialgroup material unit auxpty buyqty buyamount buymutiple minlimitqty minlimitamount minbuypiece ladderminbase ladderminqty ladderminamount iscycleaccount thatgiftexcprice isthatcycleaccount".split(" ")) {
            states.add(state(runner, key));
        }
        // Word tokens expand to six-character states, with SHOWN first. Raw tokens such as
        // "000L--" contain none of the words and pass through unchanged. In the ZDY01 case every
        // row reads 000---.
        assertEquals(expected.replace("SHOWN", "011LLL").replace("ON", "111LLL").replace("OFF", "000LLL").replace("FREE", "000---"),
            String.join(" ", states));
    }

    /**
     * After bar_save the open form still reads isdeploy false. Only after close and reopen does it
     * read true, with ispresent "0" and all rows stored.
     */
    @Test
    void saveMarksTheStoredTypeDeployed() {
        Runner runner = Scripts.run("@promotiontype", type("CXDX0001 A C A 0001"), "open ocdpm_promotiontype pk=500",
            "item tbmain saveanddeploy", "item tbmain bar_save");
        assertEquals(Boolean.FALSE, runner.view().getModel().getValue("isdeploy"));
        runner.run("close\nopen ocdpm_promotiontype pk=500");
        assertEquals(Boolean.TRUE, runner.view().getModel().getValue("isdeploy"));
        assertEquals("0", runner.view().getModel().getValue("ispresent"));
        assertEquals(ROWS.size(), runner.view().getModel().getEntryEntity("entryentity").size());
    }

    /**
     * Unlike bar_save, submit sets isdeploy on the open form at once and stores the type with
     * status B, as the save event shows.
     */
    @Test
    void submitMarksTheTypeDeployedOnTheFormAndInTheStore() {
        Runner runner = Scripts.run("@promotiontype", type("CXDX0001 A C A 0001"), "open ocdpm_promotiontype pk=500",
            "item tbmain saveanddeploy", "item tbmain submit");
        assertEquals(Boolean.TRUE, runner.view().getModel().getValue("isdeploy"));
        assertTrue(runner.host().events().contains("[save] ocdpm_promotiontype 500 status=B"));
        runner.run("close\nopen ocdpm_promotiontype pk=500");
        assertEquals(Boolean.TRUE, runner.view().getModel().getValue("isdeploy"));
        assertEquals(ROWS.size(), runner.view().getModel().getEntryEntity("entryentity").size());
    }

    /**
     * A stored policy that refers to type 500 makes bar_save fail with an exception and write
     * nothing.
     */
    @Test
    void aTypeAPolicyUsesCannotBeSavedAgain() {
        List<String> events = Scripts.run("@promotiontype", type("CXDX0001 A C A 0001"), "data ocdpm_promotepolicy {'billno':'ZC01','promotetype':500}",
            "open ocdpm_promotiontype pk=500", "item tbmain saveanddeploy", "item tbmain bar_save").host().events();
        assertTrue(events.contains("[exception] 该类型已被促销政策引用不支持修改！"), events.toString());
        assertFalse(events.stream().anyMatch(e -> e.startsWith("[save]")));
    }

    /**
     * On a configured CXDX0001 type, item's require is unticked, the ladder type becomes A and the
     * gift strategy is added. The ladder and gift rows turn on to follow the new header. Item
     * keeps its unticked require with that box still open.
     */
    @Test
    void changingTheHeaderReappliesTheRowRules() {
        Runner runner = configured("CXDX0001 A C A 0001", "set require false 5", "set laddertype A", "set promstrategy [201,1082562329498918912]");
        assertEquals("ON ON OFF ON OFF ON 011-LL".replace("ON", "111LLL").replace("OFF", "000LLL"), String.join(" ", state(runner, "ladderno"),
            state(runner, "ladderminqty"), state(runner, "buyqty"), state(runner, "typeingroup"), state(runner, "iscycleaccount"),
            state(runner, "thisgiftqty"), state(runner, "item")));
    }

    /** Edits "row.box=value;..." on a configured type, then the values require/ishide/isedit of the rows named. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // object outside the four codes
        "ZDY01 A C A 0001 | buyqty.require=true | buyqty=111",
        "ZDY01 A C A 0001 | buyqty.isedit=true | buyqty=011",
        "ZDY01 A C A 0001 | buyqty.isedit=true;buyqty.ishide=false | buyqty=000",
        "ZDY01 A C A 0001 | buyqty.require=true;buyqty.isedit=false | buyqty=000",
        "ZDY01 A C A 0001 | buyqty.require=true;buyqty.require=false | buyqty=011",
        // item, item class, unit
        "CXDX0001 A C B 0001 | item.require=false | itemclass=011 item=011 unit=011",
        "CXDX0001 A C B 0001 | item.require=false;item.require=true | itemclass=000 item=111 unit=111",
        "CXDX0003 A C B 0001 | itemclass.ishide=true | itemclass=011 item=011 unit=011 auxpty=011",
        "CXDX0003 A C B 0001 | itemclass.ishide=true;itemclass.isedit=false | itemclass=000 item=111 unit=111",
        "CXDX0001 A C B 0001 | unit.require=false | itemclass=011 item=011 unit=011",
        "CXDX0001 A C B 0001 | unit.require=false;unit.require=true | itemclass=000 item=111 unit=111",
        // material group, material, unit
        "CXDX0001 B C B 0001 | materialgroup.isedit=true | materialgroup=011 material=011 unit=011 auxpty=011",
        "CXDX0003 B C B 0001 | materialgroup.isedit=true;materialgroup.ishide=false | materialgroup=000 material=111 unit=111",
        "CXDX0001 B C B 0001 | unit.require=false;unit.require=true | materialgroup=000 material=111 unit=111",
        "CXDX0001 B C B 0001 | unit.require=false | materialgroup=011 material=011 unit=011",
        // single product and any combination by quantity
        "CXDX0001 A C A 0001 | itemclass.isedit=true | itemclass=011 item=011 unit=111",
        "CXDX0003 A C A 0001 | itemclass.isedit=true;itemclass.isedit=false | itemclass=010 item=111 unit=111",
        "CXDX0001 A C A 0001 | itemclass.isedit=true;itemclass.ishide=false | itemclass=000 item=111 unit=111",
        "CXDX0003 B C A 0001 | materialgroup.isedit=true | materialgroup=011 material=011 unit=111 auxpty=011",
        "CXDX0001 B C A 0001 | materialgroup.ishide=true | materialgroup=010 material=111 unit=111",
        "CXDX0001 B C A 0001 | materialgroup.isedit=true;materialgroup.isedit=false | materialgroup=000 material=111 unit=111",
        // minimum rows left open (whole order without ladder)
        "CXDX0004 A C B 0004 | minlimitqty.require=true | minlimitqty=111",
        "CXDX0004 A C B 0004 | minlimitqty.require=true;minlimitqty.isedit=false | minlimitqty=100",
        "CXDX0004 A C B 0004 | minlimitqty.ishide=true;minlimitqty.ishide=false | minlimitqty=000",
        "CXDX0004 A C A 0004 | minlimitamount.require=true;minlimitamount.require=false | minlimitamount=011",
        // gift exchange price
        "CXDX0001 A C A 0002 | thatgiftexcprice.require=true | thatgiftexcprice=111",
        "CXDX0001 A C A 0002 | thatgiftexcprice.require=true;thatgiftexcprice.ishide=false | thatgiftexcprice=000",
        // promotion start/end pair and remark
        "CXDX0001 A C A 0001 | prostarttime.require=true | prostarttime=111 proendtime=111",
        "CXDX0001 A C A 0001 | proendtime.ishide=false | prostarttime=000 proendtime=000",
        "CXDX0001 A C A 0001 | prostarttime.ishide=false;proendtime.ishide=true | prostarttime=011 proendtime=011",
        "CXDX0001 A C A 0001 | prostarttime.require=true;proendtime.require=false | prostarttime=011 proendtime=011",
        "CXDX0001 A C A 0001 | remark.require=true | proendtime=011 remark=111"})
    void checkboxCouplingsBetweenRows(String spec, String edits, String expected) {
        // Each edit splits on '.' and '=' into row key, box and value and becomes a set on that
        // row's index; "buyqty.require=true" becomes "set require true 13".
        List<String> lines = new ArrayList<>();
        for (String edit : edits.split(";")) {
            String[] e = edit.split("[.=]");
            lines.add("set " + e[1] + " " + e[2] + " " + ROWS.indexOf(e[0]));
        }
        // Edits run in order after the reopen, so later edits see the couplings of earlier ones.
        // On CXDX0001 A C B, unticking item's require turns itemclass, item and unit to 011.
        // Ticking it again gives itemclass 000 with item and unit at 111.
        Runner runner = configured(spec, lines.toArray(new String[0]));
        List<String> states = new ArrayList<>();
        for (String row : expected.split(" ")) {
            String key = row.split("=")[0];
            // Only the three checkbox values are compared, and the lock marks are ignored.
            states.add(key + "=" + state(runner, key).substring(0, 3));
        }
        assertEquals(expected, String.join(" ", states));
    }
}
