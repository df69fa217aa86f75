/*
 * Exercises the item import dialog and the excluded-item import dialog: downloading the template,
 * uploading sheets into the entry grid, and confirming, which resolves the codes and returns the
 * rows. Test workbooks are built by xlsx in a JUnit temporary directory, so each test writes its
 * own files. Each test runs once per dialog form key. The few differences between the two dialogs
 * are chosen by whether the key contains "_ex_".
 */
package kd.occ.ocdpm.formplugin.promote.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.occ.ocdpm.Scripts;

/** The item import dialog and the excluded-item import dialog (same mechanism, one case each). */
public class ImportJobsTest {
    /**
     * JUnit injects a new temporary directory for each test, and xlsx writes its workbooks here.
     */
    @TempDir
    Path dir;

    /** An .xlsx in the template's layout: four heading rows, then one sheet row per text, cells split on '|'. */
    public static String xlsx(Path dir, String name, String... rows) throws IOException {
        Path file = dir.resolve(name);
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < 4 + rows.length; r++) {
                // Rows 0 to 3 stand for the template's heading rows, with one cell each, so data
                // starts on sheet row 4. String.split drops trailing empty segments but keeps
                // inner ones, so "商品类目|||C1" gives four cells with C1 in column 3.
                String[] cells = r < 4 ? new String[] {"说明"} : rows[r - 4].split("\\|");
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            // The workbook is written to the stream before the try block closes both.
            book.write(out);
        }
        return file.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"ocdpm_promote_import", "ocdpm_promote_ex_import"})
    void downloadOpensTheTemplateUrl(String form) {
        boolean ex = form.contains("_ex_");
        Runner runner = Scripts.run("@gift", "open " + form, "click downloadtpl");
        // The expected file name carries today's month and day, so it is built at run time. The
        // whole name is URL-encoded as UTF-8 inside the expected download address.
        String file = "预置_" + (ex ? "排除商品导入" : "商品导入") + "_" + LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd")) + ".xlsx";
        String url = "http://localhost:8080/form/export.do?templateid=" + (ex ? "1371602055789324288" : "1372345247064960000")
            + "&formid=" + (ex ? "ocdpm_promote_ex_template" : "ocdpm_promote_template") + "&plugin=&filename="
            + URLEncoder.encode(file, StandardCharsets.UTF_8) + "&extenddata=null&routeappid=ocdpm&a=t";
        assertTrue(runner.host().events().contains("[download] " + url), runner.host().events().toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"ocdpm_promote_import", "ocdpm_promote_ex_import"})
    void uploadAppendsTheSheetRowsAndRefusesAWrongLayout(String form) throws IOException {
        // The second good row has an empty type and is not imported, so the two entry rows come
        // from the first and third sheet rows.
        String ok = xlsx(dir, "ok.xlsx", "商品|I1|可乐", "|I2|雪碧", "商品类目|||C1|饮料");
        // The bad file mixes a four-cell row and a ten-cell row. Uploading it raises the layout
        // exception and appends nothing, so the count stays at 2.
        String bad = xlsx(dir, "bad.xlsx", "商品类目|||C1", "商品|1|2|3|4|5|6|7|8|9");
        Runner runner = Scripts.run("open " + form, "upload uploaddata " + ok, "upload uploaddata " + bad);
        assertTrue(runner.host().events().contains("[exception] 导入数据格式与模版不符合，请重新确认导入数据格式。"));
        DynamicObjectCollection rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(List.of("商品", "I1", "可乐"), List.of(rows.get(0).get("type"), rows.get(0).get("itemnumber"), rows.get(0).get("item")));
        assertEquals(List.of("商品类目", "C1", "饮料"), List.of(rows.get(1).get("type"), rows.get(1).get("itemclassnumber"), rows.get(1).get("itemclass")));
        // Uploading the good file again appends its two rows instead of replacing the grid, giving
        // 4.
        runner.run("upload uploaddata " + ok);
        assertEquals(4, rows.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"ocdpm_promote_import", "ocdpm_promote_ex_import"})
    void confirmResolvesTheCodesAndReturnsTheRows(String form) throws IOException {
        // Five sheet rows: an item, a class, a label in column 7, an unknown item I9 carrying
        // class C1, brand B1 and label L1, and an unknown brand B9 in column 5.
        String file = xlsx(dir, "rows.xlsx", "商品|I1", "商品类目|||C1", "商品标签|||||||L1", "商品|I9||C1||B1||L1", "品牌|||||B9");
        Runner runner = Scripts.run("@gift", "open " + form, "upload uploaddata " + file, "click btnok");
        List<String> events = runner.host().events();
        // The returned rows arrive as one rendered list of maps, which is split at the text
        // between adjacent maps into one piece per row.
        String[] rows = events.stream().filter(e -> e.startsWith("[return] ")).findFirst().orElseThrow().split("}, \\{");
        assertEquals(5, rows.length, events.toString());
        for (String value : List.of("type=1", "item=I1", "itemClass=C1", "itemBrand=B1", "itemLabel=L1", "material=M1", "barCode=690001", "unit=pcs")) {
            assertTrue(rows[0].contains(value), rows[0]);
        }
        // The retail price is resolved only by the item dialog, not by the excluded-item dialog.
        assertEquals(!form.contains("_ex_"), rows[0].contains("retailprice=3.5"));
        assertTrue(rows[1].contains("type=2") && rows[1].contains("itemClass=C1"), rows[1]);
        assertTrue(rows[2].contains("type=4") && rows[2].contains("itemLabel=L1"), rows[2]);
        // an unknown item number falls back to the row's own class, brand and label codes; unknown codes give nothing
        assertTrue(rows[3].contains("itemClass=C1") && rows[3].contains("itemBrand=B1") && rows[3].contains("itemLabel=L1"), rows[3]);
        assertFalse(rows[3].contains("material=M") || rows[4].contains("itemBrand=B"), rows[3] + rows[4]);
        // Confirming also closes the dialog.
        assertTrue(events.contains("[close] " + form));
    }
}
