package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.occ.ocdpm.Scripts;

/** The README's example, run as its run command runs it. */
class RunnerExampleTest {
    @Test
    void weekdayExampleReturnsTheTickedDays() {
        Runner runner = new Runner(null).run(Scripts.read("examples/weekday.txt"));
        assertTrue(runner.host().events().contains("[return] 星期一,星期三"), runner.host().events().toString());
        assertTrue(runner.host().events().contains("[close] ocdpm_promote_week"));
    }
}
