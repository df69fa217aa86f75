package kd.occ.ocdpm.formplugin.promote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;
import kd.occ.ocdpm.formplugin.promote.importentry.ImportJobsTest;

/** The full-amount gift page and the gift-group sub-page embedded in a gift page. */
class GiftPageJobsTest {
    private static final String SUB = "switch ocdpm_promote_fqtygiftsub";

    /** Each row's values of those fields, as the runner prints them. */
    private static List<String> rows(IDataModel model, String entry, String... fields) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(String.valueOf(row.get(field)));
            }
            texts.add(String.join(" ", values));
        }
        return texts;
    }

    @Test
    void itemPickerAddsItemRows() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_amtgift", "item bar baritem", "pick 61,62");
        assertEquals(List.of("1 I1 M1 B1 C1 L1 可乐 690001 pcs 3.5 330ml ", "1 I2 M2 null null null 雪碧 null pcs 0  "),
            rows(runner.view().getModel(), "itementry", "type", "item", "material", "itembrand", "itemclass", "itemlabel",
                "itemname", "barcode", "unit", "retailprice", "modelnum", "typecopy"));
    }

    @Test
    void classBrandAndLabelPickersAddTypedRows() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_amtgift", "item bar baritemclass", "pick 41",
            "item bar baritembrand", "pick 51", "item bar baritemlabel", "pick 81");
        assertEquals(List.of("2 2 C1 null null", "3 3 null B1 null", "4 4 null null L1"),
            rows(runner.view().getModel(), "itementry", "type", "typecopy", "itemclass", "itembrand", "itemlabel"));
    }

    @Test
    void importOperationOpensTheDialogAndItsRowsLandInTheItemEntry(@TempDir Path dir) throws IOException {
        String file = ImportJobsTest.xlsx(dir, "items.xlsx", "商品|I1", "品牌|||||B1");
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_amtgift", "op importitementry", "upload uploaddata " + file, "click btnok");
        assertTrue(runner.host().events().contains("[show] ocdpm_promote_import Modal"));
        assertEquals("ocdpm_promote_amtgift", runner.view().getFormId());
        assertEquals(List.of("1 I1 C1 B1 L1 pcs M1 690001 3.5", "3 null null B1 null null null null 0"),
            rows(runner.view().getModel(), "itementry", "type", "item", "itemclass", "itembrand", "itemlabel", "unit", "material",
                "barcode", "retailprice"));
    }

    @Test
    void classEditsOnARowSetItsRangeTypeAndCount() {
        // a class replaced by another counts once
        Runner runner = Scripts.run("@gift", "data mdr_item_class {\"id\":42,\"number\":\"C2\"}", "open ocdpm_promote_amtgift",
            "item bar baritembrand", "pick 51", "item bar baritembrand", "pick 51", "set itemclass 41 1", "set itemclass 42 1");
        IDataModel model = runner.view().getModel();
        assertEquals(List.of("3 0", "5 1"), rows(model, "itementry", "type", "count"));
        runner.run("set itemclass \"\" 1");
        assertEquals(List.of("3 0", "3 0"), rows(model, "itementry", "type", "count"));
        // an edit of a row that is not the focused one counts on that row
        runner.run("focus itementry 0");
        model.setValue("itemlabel", 81L, 1);
        assertEquals(List.of("3 0", "5 1"), rows(model, "itementry", "type", "count"));
    }

    @Test
    void subPageLoadsTheRuleGroupsWithLetters() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB);
        IDataModel model = runner.view().getModel();
        assertEquals(List.of("A 2 2 6", "B 1 1 4"), rows(model, "groupentry", "groupno", "sumitemqty", "pickqty", "entrynumberofthis"));
        DynamicObject item = model.getEntryEntity("groupentry").get(0).getDynamicObjectCollection("groupitementry").get(0);
        assertEquals("I1 可乐 C1 B1 690001 3 pcs 2", String.join(" ", List.of("itemid", "itemname", "itemclassid", "itembrand",
            "barcodeid", "itemqty", "unit", "deliverymode").stream().map(f -> String.valueOf(item.get(f))).toList()));
        runner.run("open ocdpm_promote_fqtygift\n" + SUB);
        assertTrue(runner.view().getModel().getEntryEntity("groupentry").isEmpty());
    }

    @Test
    void deletingGroupsReLettersThemAndDisablesTheButtonsWhenNoneIsLeft() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB, "focus groupentry 0", "op deleteentry");
        assertEquals(List.of("A 1"), rows(runner.view().getModel(), "groupentry", "groupno", "sumitemqty"));
        assertTrue(runner.host().events().stream().noneMatch(e -> e.startsWith("[enable]")));
        runner.run("op deleteentry");
        assertTrue(runner.host().events().containsAll(List.of("[enable] select = false", "[enable] delete = false")));
    }

    @Test
    void selectAddsGiftItemsWithStockInfoToTheFocusedGroup() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB, "rowclick groupentry 1", "click select",
            "pick 61,62");
        assertTrue(runner.host().events().contains("[tip] 雪碧未维护物料库存信息,无法作为赠品"));
        DynamicObject group = runner.view().getModel().getEntryEntity("groupentry").get(1);
        DynamicObjectCollection items = group.getDynamicObjectCollection("groupitementry");
        assertEquals(2, group.getInt("sumitemqty"));
        assertEquals("I1 4 31", items.get(1).get("itemid") + " " + items.get(1).get("itemqty") + " " + items.get(1).get("submaterialinfo"));
    }

    @Test
    void pickCountAboveTheGroupItemsIsSetBack() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB, "set pickqty 3 0");
        assertTrue(runner.host().events().contains("[tip] 选择数量不可大于商品总数。"));
        assertEquals(List.of("2 6", "1 4"), rows(runner.view().getModel(), "groupentry", "pickqty", "entrynumberofthis"));
    }

    @ParameterizedTest
    @CsvSource({"'', 8 0", "focus ladentry 1, 0 8", "'focus ladentry 0,1', 0 0"})
    void giveQuantityGoesToTheSelectedTierOfTheParent(String selection, String expected) {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", selection, SUB, "set pickqty 1 0",
            "rowclick groupentry 1", "set itemqty 5 0");
        IDataModel model = runner.view().getModel();
        assertEquals(List.of("3", "5"), rows(model, "groupentry", "entrynumberofthis"));
        assertEquals(5, model.getValue("numberofthis"));
        assertEquals(List.of(expected.split(" ")), rows(runner.view().getParentView().getModel(), "ladentry", "ladsumgiveqty"));
    }

    @Test
    void rowClickShowsTheGroupItemQuantity() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB, "rowclick groupentry 1");
        assertEquals(4, runner.view().getModel().getValue("numberofthis"));
        runner.run("rowclick groupentry 0");
        assertEquals(3, runner.view().getModel().getValue("numberofthis"));
    }

    @Test
    void deliverySettingsAreKeptOnTheItemRow() {
        Runner runner = Scripts.run("@gift", "open ocdpm_promote_fqtygift id=91", SUB, "set deliverymode 1 1", "set deliverystocktype 2 1");
        DynamicObject item = runner.view().getModel().getEntryEntity("groupentry").get(0).getDynamicObjectCollection("groupitementry").get(1);
        assertEquals("1 2", item.get("deliverymode") + " " + item.get("deliverystocktype"));
        assertNull(runner.host().events().stream().filter(e -> e.startsWith("[failure]")).findFirst().orElse(null));
    }
}
