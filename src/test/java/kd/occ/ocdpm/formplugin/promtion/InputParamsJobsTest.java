/*
 * Checks the input-parameter form opened on record IN1 by the shared script. System preset rows
 * are locked cell by cell, the locks follow those rows after a delete, and a delete that touches
 * preset or referenced rows is refused as a whole.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The input-parameter form. */
class InputParamsJobsTest {
    @Test
    void opensTheRecordGivenByIdAndLocksPresetRows() {
        Runner runner = Scripts.run("@promtion-inparams");
        assertEquals("IN1", runner.view().getModel().getValue("number"));
        assertEquals(4, runner.view().getModel().getEntryEntity("paramentity").size());
        List<String> events = runner.host().events();
        for (String key : new String[] {"param", "issyspreset", "paramname", "paramenable", "paramtype"}) {
            // Rows 0 and 3 are preset, so all five keys are locked there. Row 1 is not preset, and
            // only its preset flag is locked.
            assertTrue(events.contains("[enable] " + key + "[0] = false") && events.contains("[enable] " + key + "[3] = false"), key);
            assertEquals(key.equals("issyspreset"), events.contains("[enable] " + key + "[1] = false"), key);
        }
    }

    @Test
    void locksFollowThePresetRowAfterADelete() {
        Runner runner = Scripts.run("@promtion-inparams", "delrow paramentity 1");
        List<String> events = runner.host().events();
        assertEquals("org", runner.view().getModel().getValue("param", 2));
        // Deleting row 1 moves the preset row at index 3 to index 2, and the lock for index 2 must
        // appear after the delete command in the log.
        assertTrue(events.subList(events.indexOf("[>] delrow paramentity 1"), events.size()).contains("[enable] param[2] = false"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "0,2,3 | [error] 【入参配置明细】第1，4行为系统预置数据，不允许删除。",
        "2,1   | [error] 【入参配置明细】第3行已被引用，不允许删除。",
        // a row index equal to the row count is skipped, not read
        "0,4   | [error] 【入参配置明细】第1行为系统预置数据，不允许删除。"})
    void deletingPresetOrReferencedRowsIsRefused(String rows, String message) {
        // A refused delete removes no row and logs an error but no failure. When both preset and
        // referenced rows are selected, the preset message is shown.
        Runner runner = Scripts.run("@promtion-inparams", "delrow paramentity " + rows);
        assertTrue(runner.host().events().contains(message), runner.host().events().toString());
        assertFalse(runner.host().events().stream().anyMatch(e -> e.startsWith("[failure]")));
        assertEquals(4, runner.view().getModel().getEntryEntity("paramentity").size());
    }
}
