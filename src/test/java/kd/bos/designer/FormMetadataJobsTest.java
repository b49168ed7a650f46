/*
 * Calls the form-metadata read routes through the host against the sample data and checks their
 * replies. Some routes put JSON text in data, which is read with dataJson; others return
 * structured data, read with data. The tests cover trimmed form IDs, list views, entity fields in
 * a requested locale, plugin sources, preview and designer URLs, and the code and message for each
 * kind of bad input. assertFailure is shared with other test classes.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;

/** Reading form metadata. */
class FormMetadataJobsTest extends HostTestBase {

    @Test
    void getFormConfigGivesTheFormsConfig() throws Exception {
        // The form ID is sent with surrounding spaces and the reply still says demo_bill, so the
        // route trims it.
        Map<?, ?> config = dataJson(get("getFormConfig", "formId", " demo_bill "), Map.class);
        assertEquals("demo_bill", config.get("formId"));
        assertEquals("f1", config.get("entityTypeId"));
        assertEquals(3, ((List<?>) config.get("plugins")).size());
    }

    @Test
    void getControlGivesTheFormsItemsWithTheirTypes() throws Exception {
        List<Map<String, Object>> items = list(dataJson(get("getControl", "formId", "demo_base"), List.class));
        assertEquals(List.of("BillFormAp", "FieldAp"), items.stream().map(i -> i.get("type")).collect(Collectors.toList()));
    }

    @Test
    void getFormMetadataGivesTheWholeMetadata() throws Exception {
        Map<String, Object> meta = dataJson(get("getFormMetadata", "formId", "demo_bill", "appId", "bos"), Map.class);
        assertEquals("f1", meta.get("id"));
        // The list view's metadata sits inside the first item, under listMeta.
        assertEquals("f1_list", map(map(list(meta.get("items")).get(0)).get("listMeta")).get("id"));
    }

    @Test
    void getListFormConfigAndGetListMetaReadTheListView() throws Exception {
        assertEquals("演示单据列表", dataJson(get("getListFormConfig", "formId", "demo_bill"), Map.class).get("caption"));
        assertEquals("f1_list", dataJson(get("getListMeta", "formId", "demo_bill"), Map.class).get("id"));
        // A form with no list view gets an empty string, not a failure.
        assertEquals("", data(get("getListMeta", "formId", "demo_base")));
    }

    @Test
    void getEntityFieldsGroupsHeaderAndEntryFieldsInTheLocaleAsked() throws Exception {
        // With en_US the header and entry names come back in English. The last assertion, sent
        // without a locale, gets the Chinese name.
        Map<String, Object> fields = data(get("getEntityFields", "formNumber", "demo_bill", "locale", "en_US"));
        Map<String, Object> header = map(fields.get("headerFields"));
        assertEquals("Demo bill", header.get("headerName"));
        assertEquals(List.of("billno", "amount", "bizdate"), keys(header.get("fields")));
        // Entry fields are grouped per entry under the entry's key, separately from the header
        // fields.
        Map<String, Object> entry = map(map(fields.get("entryFields")).get("entryentity"));
        assertEquals("Details", entry.get("entryName"));
        assertEquals(List.of("material", "qty"), keys(entry.get("fields")));
        Map<String, Object> billno = list(header.get("fields")).get(0);
        assertEquals("TextField", billno.get("type"));
        assertEquals(true, billno.get("mustInput"));
        assertEquals("演示单据", map(map(data(get("getEntityFields", "formNumber", "demo_bill"))).get("headerFields")).get("headerName"));
    }

    @Test
    void getFormPluginsListsEverySourceWithItsView() throws Exception {
        List<Map<String, Object>> plugins = list(data(get("getFormPlugins", "formNumber", "demo_bill")));
        // The sources come back in a fixed order: three form plugins, list, mobile form and mobile
        // list plugins, two save operations, one submit operation and a write-back plugin, ten in
        // all.
        assertEquals(List.of("表单插件", "表单插件", "表单插件", "列表插件", "移动表单插件", "移动列表插件", "操作插件（save）",
                "操作插件（save）", "操作插件（submit）", "其他插件（关联配置反写插件）"),
                plugins.stream().map(p -> p.get("viewType")).collect(Collectors.toList()));
        // The third entry is a script plugin and carries its script number.
        Map<String, Object> script = plugins.get(2);
        assertEquals("Script", script.get("pluginCategory"));
        assertEquals("demo_bill_script", script.get("scriptNumber"));
        // en_US does not translate the viewType labels; they stay in Chinese.
        assertEquals(List.of("其他插件（基础资料控制器）"), list(data(get("getFormPlugins", "formNumber", "demo_base", "locale", "en_US")))
                .stream().map(p -> p.get("viewType")).collect(Collectors.toList()));
    }

    @Test
    void getPreviewUrlAndGetDesignerUrlPointAtTheForm() throws Exception {
        String base = hostBase();
        assertEquals(base + "?formId=demo_bill", data(get("getPreviewUrl", "formNumber", "demo_bill")));
        assertEquals(base + "?formId=ide_formdesigner&id=f1&number=demo_bill&bizappid=a1&modeltype=BillFormModel",
                data(get("getDesignerUrl", "formNumber", "demo_bill")));
        // Setting type 2 on row f3 before asking about crm_customer adds ext=true to the designer
        // URL. The change lasts only for this test, because the data is reloaded before the next
        // one.
        DataStore.row("bos_formmeta", "f3").put("type", "2");
        assertTrue(((String) data(get("getDesignerUrl", "formNumber", "crm_customer"))).endsWith("&bizappid=a2&modeltype=BillFormModel&ext=true"));
    }

    @Test
    void harmlessMistakesGetTheirOwnErrors() throws Exception {
        assertFailure("PARAM_INVALID", "formNumber 不能为空", get("getEntityFields", "formNumber", " "));
        assertFailure("PARAM_INVALID", "formNumber 包含非法字符", get("getFormPlugins", "formNumber", "a..b"));
        assertFailure("FORM_NOT_FOUND", "表单不存在: nope", get("getDesignerUrl", "formNumber", "nope"));
        assertFailure("PARAM_INVALID", "不支持的语种: fr_FR，仅支持 zh_CN/en_US/zh_TW",
                get("getEntityFields", "formNumber", "demo_bill", "locale", "fr_FR"));
        // Some routes answer bad input with named codes such as PARAM_INVALID and FORM_NOT_FOUND
        // and Chinese messages. Others use plain codes 400 and 500 with English messages.
        assertFailure("400", "formId is null", get("getControl"));
        // 37 characters is one more than the 36 the route allows.
        assertFailure("400", "formId cannot be longer than 36 characters", get("getListMeta", "formId", "x".repeat(37)));
        assertFailure("500", "Form not found: nope", get("getFormConfig", "formId", "nope"));
        assertFailure("500", "No service DebugMetadataService in app hr", get("getFormMetadata", "formId", "demo_bill", "appId", "hr"));
    }

    static void assertFailure(String code, String message, Map<String, Object> reply) {
        // reply::toString puts the whole reply into the failure message.
        assertEquals(false, reply.get("status"), reply::toString);
        assertEquals(code, reply.get("errorCode"));
        assertEquals(message, reply.get("message"));
    }

    private static List<Object> keys(Object fields) {
        return list(fields).stream().map(f -> f.get("key")).collect(Collectors.toList());
    }
}
