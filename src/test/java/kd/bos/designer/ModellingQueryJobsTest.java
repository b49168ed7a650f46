/*
 * Calls the modelling-center look-up routes through the host and checks their results against the
 * sample data. The results covered are developer info, clouds with their apps, form search by name
 * or number, form lists scoped to an app or cloud, and the form schema as text plus layout trees
 * and list details. The error test loads a copy of the sample data without the isv entry, and form
 * queries then refuse with NO_PERMISSION. Results are compared by number or key, in the order the
 * routes return them.
 */
package kd.bos.designer;

import static kd.bos.designer.FormMetadataJobsTest.assertFailure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.stub.DataStore;

/** Look-ups and form schema of the modelling center. */
class ModellingQueryJobsTest extends HostTestBase {

    @Test
    void getDevInfoGivesTheRegisteredIsv() throws Exception {
        // The registered developer is demo, reported as not standard.
        assertEquals(Map.of("isvNumber", "demo", "standard", false), data(get("getDevInfo")));
    }

    @Test
    void bizAppsGivesCloudsWithTheirMatchingApps() throws Exception {
        List<Map<String, Object>> clouds = list(data(get("bizApps")));
        // Without filters, every cloud is listed with its apps. appName keeps only the matching
        // apps and the clouds that hold them, while cloudName filters the clouds.
        assertEquals(List.of("demo_cloud", "hr_cloud"), numbers(clouds));
        assertEquals(List.of("demo_app", "demo_crm"), numbers(list(clouds.get(0).get("apps"))));
        clouds = list(data(get("bizApps", "appName", "人力")));
        assertEquals(List.of("hr_cloud"), numbers(clouds));
        assertEquals(List.of("hr_app"), numbers(list(clouds.get(0).get("apps"))));
        assertEquals(List.of("demo_cloud"), numbers(list(data(get("bizApps", "cloudName", "演示")))));
    }

    @Test
    void queryFormsMatchesNameOrNumber() throws Exception {
        // Matching ignores case: DEMO finds demo_bill and demo_base. A Chinese name also matches,
        // and no keyword gives all four forms.
        assertEquals(List.of("demo_bill", "demo_base"), numbers(list(data(get("queryForms", "keyword", "DEMO")))));
        assertEquals(List.of("crm_customer"), numbers(list(data(get("queryForms", "keyword", "客户")))));
        assertEquals(4, list(data(get("queryForms"))).size());
        assertEquals("BillFormModel", list(data(get("queryForms", "keyword", "hr_"))).get(0).get("modelType"));
    }

    @Test
    void queryFormsByAppKeepsTheCurrentIsvsFormsOfTheScope() throws Exception {
        // appNumber narrows the list to one app. cloudNumber widens it to the whole cloud, which
        // adds crm_customer.
        assertEquals(List.of("demo_bill", "demo_base"), numbers(list(data(get("queryFormsByApp", "appNumber", "demo_app")))));
        assertEquals(List.of("demo_bill", "demo_base", "crm_customer"),
                numbers(list(data(get("queryFormsByApp", "cloudNumber", "demo_cloud")))));
        assertEquals(List.of("demo_base"), numbers(list(data(get("queryFormsByApp", "cloudNumber", "demo_cloud", "keyword", "基础")))));
        // hr_cloud gives an empty list even though queryForms finds hr_ forms, because only the
        // current developer's forms are kept. Pairing demo_crm with hr_cloud also gives nothing.
        assertEquals(List.of(), list(data(get("queryFormsByApp", "cloudNumber", "hr_cloud"))));
        assertEquals(List.of(), list(data(get("queryFormsByApp", "appNumber", "demo_crm", "cloudNumber", "hr_cloud"))));
    }

    @Test
    void getFormSchemaGivesTextTreesAndListInfo() throws Exception {
        Map<String, Object> schema = data(get("getFormSchema", "formId", "demo_bill"));
        assertEquals("f1", schema.get("formId"));
        assertEquals("演示单据", schema.get("formName"));
        String text = (String) schema.get("schemaText");
        // schemaText lists the form, then each entity with one indented line per field in the form
        // key | name | type | required flag.
        assertTrue(text.startsWith("表单: 演示单据 (demo_bill)\n实体: 演示单据 (demo_bill)\n  - billno | 单据编号 | TextField | 必录: true\n"), text);
        assertTrue(text.contains("实体: 明细 (entryentity)\n  - material | 物料 | TextField | 必录: false\n"), text);
        Map<String, Object> form = map(schema.get("formLayout"));
        // formLayout is a tree of keyed children; the head panel holds the three header fields.
        assertEquals(List.of("headpanel", "tbmain"), keys(form.get("children")));
        assertEquals(List.of("billno", "amount", "bizdate"), keys(list(form.get("children")).get(0).get("children")));
        assertEquals("ListFormAp", map(schema.get("listLayout")).get("type"));
        assertEquals(List.of("mob_panel"), keys(map(schema.get("mobFormLayout")).get("children")));
        assertEquals("MobileListFormAp", map(schema.get("mobListLayout")).get("type"));
        assertEquals(20, map(schema.get("listConfig")).get("pageRow"));
        assertEquals(List.of("billno", "amount"), keys(schema.get("listColumns")));
        assertEquals("gridview", map(schema.get("listGridView")).get("key"));

        // getFormSchema accepts the ID f2 as well as a number. For that form, listLayout is null
        // or missing and listConfig is left out.
        Map<String, Object> base = data(get("getFormSchema", "formId", "f2"));
        assertNull(base.get("listLayout"));
        assertFalse(base.containsKey("listConfig"));
    }

    @Test
    void harmlessMistakesGetTheirOwnErrors(@TempDir Path dir) throws Exception {
        // These routes use INVALID_PARAM, not the PARAM_INVALID used by the form-metadata routes.
        assertFailure("INVALID_PARAM", "appNumber 或 cloudNumber 至少传一个", get("queryFormsByApp", "keyword", "demo"));
        assertFailure("INVALID_PARAM", "formId 不能为空", get("getFormSchema", "formId", " "));
        // Schema failures carry the underlying message after a prefix.
        assertFailure("SCHEMA_ERROR", "读取结构失败: 表单不存在: nope", get("getFormSchema", "formId", "nope"));
        Path noIsv = dir.resolve("no-isv.json");
        // Dropping the isv entry from a temporary copy of the sample data leaves no registered
        // developer. The copy is in effect only for this test, since loadData reloads the original
        // before the next one.
        Files.writeString(noIsv, Files.readString(SAMPLE).replace("\"isv\": \"demo\",", ""));
        DataStore.load(noIsv);
        assertFailure("NO_PERMISSION", "当前数据中心未注册开发商。", get("queryForms"));
        assertFailure("NO_PERMISSION", "当前数据中心未注册开发商。", get("queryFormsByApp", "appNumber", "demo_app"));
    }

    private static List<Object> numbers(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("number")).collect(Collectors.toList());
    }

    private static List<Object> keys(Object nodes) {
        return list(nodes).stream().map(n -> n.get("key")).collect(Collectors.toList());
    }
}
