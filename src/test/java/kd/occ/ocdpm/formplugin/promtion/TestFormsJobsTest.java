/*
 * Checks two test forms through script runs. The interface test form picks one of two dispatch
 * services from promotiontest and sends it the requestparams text (A) or ids parsed from it (B).
 * It then shows the answer, or a format error, in responseparams, and it refuses to send when no
 * interface is chosen. The calculation form sends a stored bill's entity and id to the promotion
 * policy service and copies the results into the entryentity grid. Expected values come from
 * calling the same services directly with the same arguments, so the tests check the mapping
 * rather than the services' data.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocdpm.Scripts;

/** The interface test form and the promotion-calculation test. */
class TestFormsJobsTest {
    /** The form hands the service the editor's text (A) or its ids (B) and shows the service's answer. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "A | {\"itemIds\":[30]} | PromotionItemQueryService | promotionItemSearch | {\"itemIds\":[30]}",
        "B | 500,501           | OpenPromotionService      | queryOpenPromotion  | [500, 501]"})
    void sendRequestShowsTheServiceAnswer(String method, String request, String service, String call, String sent) {
        // Loads the two fixtures, opens the form, chooses the interface by its method code and
        // sets the request text before the sendrequest item of toolbarap fires.
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_interfacetest",
            "set promotiontest " + method, "set requestparams " + request, "item toolbarap sendrequest");
        // The service event prints the arguments as sent. A passes the JSON text unchanged, and B
        // passes the ids parsed from "500,501", printed as [500, 501].
        assertTrue(runner.host().events().contains("[service] " + service + "." + call + "[" + sent + "]"),
            runner.host().events().toString());
        // The same call made directly gives the expected answer, and the form must show exactly
        // its toString.
        Object answer = DispatchServiceHelper.invokeBizService("occ", "ocdpm", service, call,
            "A".equals(method) ? request : List.of(500L, 501L));
        assertEquals(answer.toString(), runner.view().getModel().getValue("responseparams"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"A | {} | ''", "B | \"500, 501\" | 'For input string: \" 501\"'"})
    void aRefusedRequestShowsTheFormatError(String method, String request, String cause) {
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_interfacetest",
            "set promotiontest " + method, "set requestparams " + request, "item toolbarap sendrequest");
        // Only the start of the message is checked: the fixed prefix directly followed by the
        // cause.
        assertTrue(((String) runner.view().getModel().getValue("responseparams")).startsWith("传参格式有误,转换错误,请检查:" + cause));
    }

    @Test
    void sendRequestWithoutInterfaceIsRefused() {
        // With no interface chosen, a tip is shown and the item click is cancelled.
        List<String> events = Scripts.run("open ocdpm_pmt_interfacetest", "item toolbarap sendrequest").host().events();
        assertTrue(events.contains("[tip] 请先选择一个接口。"), events.toString());
        assertTrue(events.contains("[item] sendrequest cancelled"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void calculationFillsTheResultGridAndAnEmptyResultClearsIt() {
        // Bill SO-1 of the test bill entity is looked up, and the entity name and id 600 go to the
        // service.
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_test",
            "set billentity ocdpm_pmt_testbill", "set billno SO-1", "click btnok");
        assertTrue(runner.host().events().contains("[service] PromotionPolicyService.calculateBillPromotionPolicyResult[ocdpm_pmt_testbill, 600]"));
        DynamicObjectCollection rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        JSONObject result = ((List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ocdpm", "PromotionPolicyService",
            "calculateBillPromotionPolicyResult", "ocdpm_pmt_testbill", 600L)).get(0);
        // Each grid column must match a key of the first result: itemId matches the item's pk, and
        // billNo matches promotionpolicy. unitTaxPrice and taxAmount are compared by compareTo, so
        // scale differences do not fail the test.
        assertEquals(result.get("itemId"), row.getDynamicObject("item").getPkValue());
        assertEquals(result.getString("billNo"), row.getString("promotionpolicy"));
        assertEquals(0, result.getBigDecimal("unitTaxPrice").compareTo(row.getBigDecimal("unitprice")));
        assertEquals(0, result.getBigDecimal("taxAmount").compareTo(row.getBigDecimal("totalamount")));
        // Condition A: the achieved scalar is a quantity.
        assertEquals(0, result.getBigDecimal("achieveScalar").compareTo(row.getBigDecimal("achieveqty")));
        // achieveamount must stay zero, because the achieved scalar goes only to the quantity
        // column.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("achieveamount")));
        // The SO-2 run expects no rows, so the form must empty the grid and not keep SO-1's row.
        runner.run("set billno SO-2\nclick btnok");
        assertEquals(0, runner.view().getModel().getEntryEntity("entryentity").size());
    }

    @ParameterizedTest
    @CsvSource({"'', SO-1, 请先填写单据编号与适用单据", "ocdpm_pmt_testbill, SO-9, 该单据不存在或已被删除."})
    void calculationNeedsAStoredBill(String entity, String billno, String message) {
        // The values are quoted so that an empty entity is set as an empty string. A missing
        // entity and an unknown bill number each stop the run with their own error.
        Runner runner = Scripts.run("@promotiontype", "@promtion-testbill", "open ocdpm_pmt_test",
            "set billentity \"" + entity + "\"", "set billno \"" + billno + "\"", "click btnok");
        assertTrue(runner.host().events().contains("[error] " + message), runner.host().events().toString());
        // No service event may appear at all, so both checks must run before any dispatch.
        assertTrue(runner.host().events().stream().noneMatch(e -> e.startsWith("[service]")));
    }
}
