/*
 * Runs the promotion-type list from the @promtion-types fixture, selects rows, and checks deploy
 * and the tblunaudit item. Each case pairs a selection with its expected event. A second assertion
 * requires that a type form opens, or a save happens, only in the success case.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.occ.ocdpm.Scripts;

/** Deploy and unaudit on the promotion type list. */
class TypeListJobsTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "''      | [tip] 请选择要执行的数据。",
        "700,701 | [tip] 只能选择一条数据。",
        "701     | [tip] 只有暂存状态才可配置。",
        "700     | [show] ocdpm_promotiontype MainNewTabPage pk=700"})
    void deployOpensExactlyOneSavedType(String selected, String expected) {
        // An empty selection adds a blank script line instead of a select command, so deploy runs
        // with nothing selected.
        List<String> events = Scripts.run("@promtion-types", selected.isEmpty() ? "" : "select " + selected, "op deploy")
            .host().events();
        assertTrue(events.contains(expected), events.toString());
        // Only the 700 case may open a type form with a pk. The tip cases must open none.
        assertEquals(expected.startsWith("[show]"), events.stream().anyMatch(e -> e.startsWith("[show] ocdpm_promotiontype Main") && e.contains("pk=")));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "703     | [tip] 已配置才能提交。                 | [item] tblunaudit cancelled",
        "702,703 | [tip] 只能选择一条数据。               | [item] tblunaudit cancelled",
        "704     | [exception] 该类型已被促销政策引用不支持反审核。 | [exception] 该类型已被促销政策引用不支持反审核。",
        "702     | [save] ocdpm_promotiontype 702 status=A | [save] ocdpm_promotiontype 702 status=A"})
    void unauditNeedsAConfiguredUnusedType(String selected, String message, String outcome) {
        List<String> events = Scripts.run("@promtion-types", "select " + selected, "item toolbar tblunaudit").host().events();
        assertTrue(events.contains(message) && events.contains(outcome), events.toString());
        // Only 702 passes the checks and is saved with status A. For 704 the exception is both the
        // message and the outcome, and nothing is saved.
        assertEquals(outcome.startsWith("[save]"), events.stream().anyMatch(e -> e.startsWith("[save]")));
    }
}
