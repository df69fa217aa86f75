package kd.occ.ocdpm.formplugin.promote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdpm.Scripts;

/** The promotion scheme list. */
class PromoteHomepageListJobsTest {
    private static Runner list(String... lines) {
        String[] all = new String[lines.length + 2];
        all[0] = "@promote-schemes";
        all[1] = "list ocdpm_promote";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return Scripts.run(all);
    }

    @Test
    void newOpensTheChooser() {
        List<String> events = list("op new").host().events();
        assertTrue(events.contains("[show] ocdpm_promote_choose MainNewTabPage"), events.toString());
        assertTrue(events.contains("[op] new cancelled"));
    }

    @Test
    void auditSetsRunningOnlyTheSchemesStartingThatDay() {
        list("data ocdpm_promote {\"id\":2,\"billno\":\"P2\",\"billstatus\":\"B\",\"startdate\":\"" + LocalDate.now() + " 23:59:59\"}",
            "select 1,2", "op audit");
        assertEquals("", BusinessDataServiceHelper.loadSingle(1L, "ocdpm_promote").getString("promotestatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(2L, "ocdpm_promote").getString("promotestatus"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "implement | 6,3,4 | [tip] P6:单据状态必须为已审核才能执行促销操作、P3:促销方案已执行,请勿重复操作、P4:促销方案已终止,不支持再次执行",
        "termination | 6,3,4 | [tip] P6:单据状态必须为已审核才能执行促销操作、P4:促销方案已终止,请勿重复执行",
        "implement | 5 | [show] ocdpm_promote_confirm Modal params={promotestatus=B}",
        "termination | 3 | [show] ocdpm_promote_confirm Modal params={promotestatus=C}"})
    void implementAndTerminateRefuseOrConfirm(String op, String ids, String expected) {
        List<String> events = list("select " + ids, "op " + op).host().events();
        assertTrue(events.contains(expected), events.toString());
        assertEquals(expected.startsWith("[tip]"), events.stream().noneMatch(e -> e.startsWith("[show] ocdpm_promote_confirm")));
    }

    @Test
    void onlyASuccessfulConfirmShowsTheNoticeAndRefreshes() {
        List<String> events = list("select 5", "op implement", "close", "op termination", "return failed", "op implement",
            "return success").host().events();
        assertEquals(1, events.stream().filter(e -> e.startsWith("[success]")).count());
        int at = events.indexOf("[success] 操作执行成功");
        assertEquals(events.size() - 2, at, events.toString());
        assertTrue(events.get(at + 1).startsWith("[list] ocdpm_promote:"));
    }

    @Test
    void openingASchemeCaptionsItWithItsKind() {
        List<String> events = list("select 1", "op modify").host().events();
        assertTrue(events.contains("[show] ocdpm_promote MainNewTabPage pk=1 caption=满额折扣"), events.toString());
    }
}
