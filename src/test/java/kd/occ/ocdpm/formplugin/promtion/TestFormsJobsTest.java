package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** R14-R16: the interface test form and the promotion-calculation test. */
class TestFormsJobsTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "A | {\"itemIds\":[30]} | {\"policies\":[{\"id\":500,\"billno\":\"PP-1\",\"promotetype\":\"T1\",\"itemIds\":[30]}]}",
        "A | {}                | 传参格式有误,转换错误,请检查:expected {\"itemIds\":[id,...]}",
        "B | 500,501           | {\"policies\":[{\"id\":500,\"billno\":\"PP-1\",\"promotetype\":\"T1\"}]}",
        "B | \"500, 501\"      | 传参格式有误,转换错误,请检查:For input string: \" 501\""})
    void sendRequestShowsTheServiceAnswerOrTheFormatError(String method, String request, String response) {
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_interfacetest",
            "set promotiontest " + method, "set requestparams " + request, "item toolbarap sendrequest");
        assertEquals(response, runner.view().getModel().getValue("responseparams"));
    }

    @Test
    void sendRequestWithoutInterfaceIsRefused() {
        List<String> events = Scripts.run("open ocdpm_pmt_interfacetest", "item toolbarap sendrequest").host().events();
        assertTrue(events.contains("[tip] 请先选择一个接口。"), events.toString());
        assertTrue(events.contains("[item] sendrequest cancelled"));
    }

    @Test
    void calculationFillsTheResultGridAndAnEmptyResultClearsIt() {
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_test",
            "set billentity ocdpm_pmt_testbill", "set billno SO-1", "click btnok");
        assertTrue(runner.host().events().contains("[service] PromotionPolicyService.calculateBillPromotionPolicyResult[ocdpm_pmt_testbill, 600]"));
        DynamicObjectCollection rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(30L, row.getDynamicObject("item").getPkValue());
        assertEquals("PP-1", row.getString("promotionpolicy"));
        assertEquals(0, new BigDecimal("50").compareTo(row.getBigDecimal("unitprice")));
        assertEquals(0, new BigDecimal("90").compareTo(row.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("achieveqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("achieveamount")));
        runner.run("set billno SO-2\nclick btnok");
        assertEquals(0, runner.view().getModel().getEntryEntity("entryentity").size());
    }

    @ParameterizedTest
    @CsvSource({"'', SO-1, 请先填写单据编号与适用单据", "ocdpm_pmt_testbill, '', 请先填写单据编号与适用单据",
        "ocdpm_pmt_testbill, SO-9, 该单据不存在或已被删除."})
    void calculationNeedsAStoredBill(String entity, String billno, String message) {
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_test",
            "set billentity \"" + entity + "\"", "set billno \"" + billno + "\"", "click btnok");
        assertTrue(runner.host().events().contains("[error] " + message), runner.host().events().toString());
        assertTrue(runner.host().events().stream().noneMatch(e -> e.startsWith("[service]")));
    }
}
