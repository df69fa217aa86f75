package kd.occ.ocdpm.formplugin.promote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The weekday and monthly dialogs. */
class DialogJobsTest {
    /** Without a day the dialog stays open; then README's example, examples/weekday.txt, returns the ticked days. */
    @Test
    void weekdayNeedsOneDayAndReturnsTheTickedDays() {
        Runner runner = Scripts.run("open ocdpm_promote_week", "click btnok");
        assertTrue(runner.host().events().contains("[error] 请选择其中一项"));
        assertEquals("ocdpm_promote_week", runner.view().getFormId());
        runner.run(Scripts.read("examples/weekday.txt"));
        assertTrue(runner.host().events().contains("[return] 星期一,星期三"), runner.host().events().toString());
        assertTrue(runner.host().events().contains("[close] ocdpm_promote_week"));
    }

    @ParameterizedTest
    @CsvSource({
        "'', '', [error] 日期开始天数为空，请重新编辑",
        "5, '', [error] 日期结束天数为空，请重新编辑",
        "5, 3, [error] 日期结束日期需要大于开始日期，请重新编辑",
        "5, 5, [return] 每月5日至5日"})
    void monthlyChecksTheDaysAndReturnsTheRange(String start, String end, String expected) {
        Runner runner = Scripts.run("open ocdpm_promote_monthly", "set start \"" + start + "\"", "set end \"" + end + "\"",
            "click btnok");
        List<String> events = runner.host().events();
        assertTrue(events.contains(expected), events.toString());
        assertEquals(expected.startsWith("[return]"), events.contains("[close] ocdpm_promote_monthly"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"ocdpm_promote_week", "ocdpm_promote_monthly"})
    void cancelClosesWithoutData(String formId) {
        Runner runner = Scripts.run("open " + formId, "set " + (formId.endsWith("week") ? "monday true" : "start 1"),
            "click btncancel");
        assertTrue(runner.host().events().contains("[close] " + formId));
        assertFalse(runner.host().events().stream().anyMatch(e -> e.startsWith("[return]")));
    }
}
