/*
 * Drives the modelling-center write jobs createPage, buildMeta and modifyMeta through the host's
 * get and post calls, then reads the results back through queryForms, getEntityFields,
 * getFormSchema and other read jobs to show the writes landed. The tests expect bos_formmeta to
 * hold four forms beforehand, so row index 4 is the first row a test adds, and a count of 4
 * afterwards means no refused call left a row. Successful replies are unwrapped with data.
 * Refusals are checked by errorCode and message, through assertFailure or field by field where the
 * message ends in a varying trace id.
 */
package kd.bos.designer;

import static kd.bos.designer.FormMetadataJobsTest.assertFailure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;

/** Create and modify forms in the modelling center. */
class ModellingWriteJobsTest extends HostTestBase {

    @Test
    void createPageMakesABlankBillThatTheOtherJobsFind() throws Exception {
        // The helper supplies bizAppId a1 and no bizUnitId is given, so the u1 checked below is
        // the unit expected for app a1 by default.
        Map<String, Object> page = createPage("\"formNumber\":\"Page1\",\"formName\":\"页面1\",\"modelType\":\"BillFormModel\"");
        // Page1 comes back lower-cased with a demo_ prefix, so every later lookup uses demo_page1.
        assertEquals("demo_page1", page.get("formNumber"));
        assertEquals("u1", page.get("bizUnitId"));
        // queryForms must find exactly this one form by a keyword that is only part of its number.
        assertEquals(List.of(Map.of("id", page.get("formId"), "number", "demo_page1", "name", "页面1", "modelType", "BillFormModel")),
                list(data(get("queryForms", "keyword", "page1"))));
        // A blank bill's header key is its own form number.
        assertEquals("demo_page1", map(map(data(get("getEntityFields", "formNumber", "demo_page1"))).get("headerFields")).get("headerKey"));
        // The designer link carries the form's app and model type as its last query parameters.
        assertTrue(((String) data(get("getDesignerUrl", "formNumber", "demo_page1"))).endsWith("&bizappid=a1&modeltype=BillFormModel"));
        // getFormSchema accepts a form number in its formId parameter; a BillFormModel page gets a
        // BillFormAp root.
        assertEquals("BillFormAp", map(map(data(get("getFormSchema", "formId", "demo_page1"))).get("formLayout")).get("type"));
    }

    @Test
    void createPageInheritsFromAParentByIdOrNumberOnceAnIsv() throws Exception {
        // The parent is named by number here and by id f1 below; both must resolve to the same
        // form for the second call to count as a second extension.
        createPage("\"formNumber\":\"ext1\",\"formName\":\"扩展\",\"modelType\":\"BillFormModel\",\"parentFormId\":\"demo_bill\","
                + "\"bizUnitId\":\"u2\"");
        // The extension inherits the parent's three header fields in the parent's order.
        assertEquals(List.of("billno", "amount", "bizdate"), list(map(map(data(get("getEntityFields", "formNumber", "demo_ext1")))
                .get("headerFields")).get("fields")).stream().map(f -> f.get("key")).collect(Collectors.toList()));
        // Index 4 is the new form's row, after the four fixture rows; parentid holds the id f1
        // although the request named the parent by number.
        assertEquals("f1", DataStore.table("bos_formmeta").get(4).get("parentid"));
        // The explicit bizUnitId u2 replaces the default unit seen in the blank-page test.
        assertEquals("u2", DataStore.table("bos_devportal_unitrelform").get(4).get("bizunit"));
        // The current developer already extended f1 above, so a second extension of it is refused
        // with EXT_LIMIT.
        assertFailure("EXT_LIMIT", "该页面仅可扩展1次，当前 ISV 已存在扩展", post("createPage", "{\"formNumber\":\"ext2\","
                + "\"formName\":\"扩展2\",\"modelType\":\"BillFormModel\",\"bizAppId\":\"a1\",\"parentFormId\":\"f1\"}"));
    }

    @Test
    void createPageFromATemplateCopiesItsControls() throws Exception {
        createPage("\"formNumber\":\"tpl1\",\"formName\":\"模板页\",\"modelType\":\"BaseFormModel\",\"templateNumber\":\"demo_base\"");
        Map<String, Object> schema = data(get("getFormSchema", "formId", "demo_tpl1"));
        // The copied layout holds exactly the template's single name control.
        assertEquals(List.of("name"), list(map(schema.get("formLayout")).get("children")).stream().map(n -> n.get("key"))
                .collect(Collectors.toList()));
        // schemaText lists each control as an indented line of key, name and type separated by
        // bars.
        assertTrue(((String) schema.get("schemaText")).contains("  - name | 名称 | TextField"));
    }

    @Test
    void createPageMakesLayoutsOfAnEntity() throws Exception {
        // A layout model needs entityId; the PC layout here is built for entity f1.
        createPage("\"formNumber\":\"lay_pc\",\"formName\":\"PC 布局\",\"modelType\":\"layoutpc\",\"entityId\":\"f1\"");
        Map<String, Object> pc = map(map(data(get("getFormSchema", "formId", "demo_lay_pc"))).get("formLayout"));
        // The PC layout gets a head panel and the main toolbar, in that order.
        assertEquals(List.of("headpanel", "tbmain"), list(pc.get("children")).stream().map(n -> n.get("key")).collect(Collectors.toList()));
        // The locale parameter switches field names, so f1's first header field comes back in
        // English.
        assertEquals("Bill no.", list(map(map(data(get("getEntityFields", "formNumber", "demo_lay_pc", "locale", "en_US")))
                .get("headerFields")).get("fields")).get(0).get("name"));
        // pageType Empty yields a mobile layout with an empty control list rather than a missing
        // key.
        createPage("\"formNumber\":\"laymobile\",\"formName\":\"移动布局\",\"modelType\":\"layoutmobile\",\"entityId\":\"f1\",\"pageType\":\"Empty\"");
        Map<String, Object> mob = map(data(get("getFormSchema", "formId", "demo_laymobile")));
        assertEquals("MobileFormAp", map(mob.get("formLayout")).get("type"));
        assertEquals(List.of(), map(mob.get("mobFormLayout")).get("children"));
    }

    @Test
    void createPageMakesPrintTemplatesAndParameterForms() throws Exception {
        // A PrintModel page must leave a bos_printtpl row keyed by the new formId; the stub
        // PrintDesignerService.afterCreateTpl writes such a row.
        Map<String, Object> print = createPage("\"formNumber\":\"print_tpl\",\"formName\":\"打印\",\"modelType\":\"PrintModel\",\"entityId\":\"f1\"");
        assertNotNull(DataStore.row("bos_printtpl", print.get("formId")));
        // For parameter forms the paraType is what the reply and queryForms report as the model
        // type.
        Map<String, Object> para = createPage("\"formNumber\":\"para\",\"formName\":\"参数\",\"modelType\":\"ParameterFormModel\","
                + "\"paraType\":\"ParameterFormModel_bill\"");
        assertEquals("ParameterFormModel_bill", para.get("modelType"));
        assertEquals("ParameterFormModel_bill", list(data(get("queryForms", "keyword", "demo_para"))).get(0).get("modelType"));
    }

    @Test
    void createPageRefusesHarmlessMistakes() throws Exception {
        // bill becomes demo_bill, which the fixture already holds, so the clash is reported on the
        // prefixed number.
        assertFailure("INVALID_NUMBER", "编码 demo_bill 已存在", post("createPage", body("\"formNumber\":\"bill\",\"formName\":\"x\"")));
        assertFailure("INVALID_NUMBER", "表单标识不能以\"_mob\"结尾", post("createPage", body("\"formNumber\":\"x_mob\",\"formName\":\"x\"")));
        // Inheriting from a parent and copying a template exclude each other.
        assertFailure("CONFLICT_PARAM", "parentFormId 和 templateNumber 不能同时指定，请选择继承创建或模板创建其中之一",
                post("createPage", body("\"formNumber\":\"x\",\"formName\":\"x\",\"parentFormId\":\"f1\",\"templateNumber\":\"demo_base\"")));
        // The unknown parent is looked up both as an id and as a number before the call fails.
        assertFailure("PARENT_NOT_FOUND", "父表单 nope 不存在（已尝试按 ID 和编码查找）",
                post("createPage", body("\"formNumber\":\"x\",\"formName\":\"x\",\"parentFormId\":\"nope\"")));
        // The body is written out in full because body() would append a second modelType.
        assertFailure("INVALID_PARAM", "布局模型（layoutpc/layoutmobile）必须提供 entityId", post("createPage",
                "{\"formNumber\":\"x\",\"formName\":\"x\",\"modelType\":\"layoutpc\",\"bizAppId\":\"a1\"}"));
        // App a3 belongs to another developer; the message is matched by prefix because it ends
        // with a trace id that differs per request.
        Map<String, Object> otherIsv = post("createPage", "{\"formNumber\":\"x\",\"formName\":\"x\",\"modelType\":\"BillFormModel\",\"bizAppId\":\"a3\"}");
        assertEquals("NOT_ALLOWED", otherIsv.get("errorCode"));
        assertTrue(((String) otherIsv.get("message")).startsWith("应用 a3 不属于当前开发商，不允许添加表单。 [traceId="));
        // Without bizAppId the call fails with code 400 and a field-level message.
        assertFailure("400", "bizAppId: must not be blank", post("createPage", "{\"formNumber\":\"x\",\"formName\":\"x\"}"));
        // Still the four fixture forms, so none of the refusals above wrote a row.
        assertEquals(4, DataStore.table("bos_formmeta").size());
    }

    @Test
    void createPageKeepsNothingWhenALaterStepOfItsTransactionFails() throws Exception {
        Map<String, List<Map<String, Object>>> tables = DataStore.snapshot();
        // With bos_devportal_unitrelform emptied through snapshot and restore, createPage is
        // expected to fail with EXECUTION_ERROR rather than a validation code.
        tables.put("bos_devportal_unitrelform", List.of());
        DataStore.restore(tables);
        Map<String, Object> reply = post("createPage", body("\"formNumber\":\"page1\",\"formName\":\"x\""));
        assertEquals("EXECUTION_ERROR", reply.get("errorCode"));
        // No page1 form survives, so any form row written before the failure was undone with it.
        assertEquals(List.of(), data(get("queryForms", "keyword", "page1")));
    }

    @Test
    void buildMetaMakesEachFormWithItsFields() throws Exception {
        // The artifact lists two forms with their fields; order names no modelType, item is a base
        // form.
        Map<String, Object> built = data(post("buildMeta", "{\"bizAppId\":\"a1\",\"artifact\":{\"forms\":["
                + "{\"number\":\"order\",\"name\":\"订单\",\"fields\":[{\"key\":\"customer\",\"name\":\"客户\",\"type\":\"TextField\",\"mustInput\":true},"
                + "{\"key\":\"qty\",\"name\":\"数量\",\"type\":\"IntegerField\"}]},"
                + "{\"number\":\"item\",\"name\":\"物料\",\"modelType\":\"BaseFormModel\",\"fields\":[{\"key\":\"spec\",\"name\":\"规格\",\"type\":\"TextField\"}]}]}}"));
        // Forms are reported in artifact order and keep their numbers as given, without the demo_
        // prefix that createPage adds.
        assertEquals(List.of("order", "item"), list(built.get("forms")).stream().map(f -> f.get("formNumber")).collect(Collectors.toList()));
        List<Map<String, Object>> fields = list(map(map(data(get("getEntityFields", "formNumber", "order"))).get("headerFields")).get("fields"));
        assertEquals(List.of("customer", "qty"), fields.stream().map(f -> f.get("key")).collect(Collectors.toList()));
        assertEquals(true, fields.get(0).get("mustInput"));
        // The new forms join app demo_app after its two fixture forms, in creation order.
        assertEquals(List.of("demo_bill", "demo_base", "order", "item"), list(data(get("queryFormsByApp", "appNumber", "demo_app")))
                .stream().map(f -> f.get("number")).collect(Collectors.toList()));
    }

    @Test
    void buildMetaRefusesABadArtifactAndKeepsNothing() throws Exception {
        // Only the message start is compared because the parse error appends the parser's own
        // detail.
        assertInvalidArtifact("artifact 不能为空字符串", "\"\"");
        assertInvalidArtifact("artifact 解析失败，请确认格式符合 RequirementArtifact 结构: ", "\"{bad\"");
        assertInvalidArtifact("表单的 number 和 name 不能为空", "{\"forms\":[{\"number\":\"x\"}]}");
        assertInvalidArtifact("表单 x 的字段 k 类型未知: Nope", "{\"forms\":[{\"number\":\"x\",\"name\":\"x\",\"fields\":[{\"key\":\"k\",\"type\":\"Nope\"}]}]}");
        // The first form, fresh, is valid, but the clash on the second must keep it from being
        // saved too.
        assertInvalidArtifact("编码 demo_bill 已存在", "{\"forms\":[{\"number\":\"fresh\",\"name\":\"x\"},{\"number\":\"demo_bill\",\"name\":\"x\"}]}");
        // Both tables keep their four fixture rows, so no form of any refused artifact was kept.
        assertEquals(4, DataStore.table("bos_formmeta").size());
        assertEquals(4, DataStore.table("bos_devportal_unitrelform").size());
    }

    @Test
    void modifyMetaSetsAPropertyThatGetFormSchemaShows() throws Exception {
        // elementType LIST points the second op at the amount column of the list view instead of
        // the form field.
        Map<String, Object> result = data(post("modifyMeta", "{\"formId\":\"f1\",\"ops\":["
                + "{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"billlistap\"},\"prop\":\"pageRow\",\"value\":50},"
                + "{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"amount\",\"elementType\":\"LIST\"},\"prop\":\"hyperlink\",\"value\":true}]}"));
        // On success the reply reports the form id and how many ops were applied.
        assertEquals(Map.of("success", true, "formId", "f1", "opsCount", 2, "message", "修改已成功应用"), result);
        Map<String, Object> schema = data(get("getFormSchema", "formId", "f1"));
        assertEquals(50, map(schema.get("listConfig")).get("pageRow"));
        // Index 1 of listColumns is expected to be the amount column, so its hyperlink flag shows
        // the second op landed.
        assertEquals(true, list(schema.get("listColumns")).get(1).get("hyperlink"));
    }

    @Test
    void modifyMetaFailsWholeOnABadOpAndRefusesMistakes() throws Exception {
        // Every failing batch below opens with this valid op, so a later bad op must also undo it.
        String good = "{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"billlistap\"},\"prop\":\"pageRow\",\"value\":50}";
        assertModifyFails("不支持的操作: add_control", good + ",{\"op\":\"add_control\",\"target\":{\"controlKey\":\"tbmain\"}}");
        assertModifyFails("控件不存在: nope", good + ",{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"nope\"},\"prop\":\"x\"}");
        assertModifyFails("控件 billno 没有属性: nope", good + ",{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"billno\"},\"prop\":\"nope\"}");
        // mob_panel is refused under elementType LIST, so controls are sought only within the
        // chosen view.
        assertModifyFails("控件不存在: mob_panel", good + ",{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"mob_panel\",\"elementType\":\"LIST\"},\"prop\":\"key\"}");
        assertModifyFails("属性 pageRow 的值无效: many", "{\"op\":\"set_prop\",\"target\":{\"controlKey\":\"billlistap\"},\"prop\":\"pageRow\",\"value\":\"many\"}");
        // 20 is the fixture value, so none of the batches above kept its valid first op.
        assertEquals(20, map(map(data(get("getFormSchema", "formId", "f1"))).get("listConfig")).get("pageRow"));
        // An empty op list, a form of another developer and an unknown form are request errors
        // with codes, unlike failing ops.
        assertFailure("INVALID_PARAM", "ops 操作列表不能为空", post("modifyMeta", "{\"formId\":\"f1\",\"ops\":[]}"));
        assertFailure("EDIT_NOT_ALLOWED", "表单 hr_person 不属于当前开发商，不允许修改。", post("modifyMeta", "{\"formId\":\"f4\",\"ops\":[" + good + "]}"));
        assertFailure("EDIT_NOT_ALLOWED", "表单不存在: nope", post("modifyMeta", "{\"formId\":\"nope\",\"ops\":[" + good + "]}"));
    }

    /**
     * Wraps the given JSON members in an object with bizAppId a1 and returns the reply's data.
     */
    private static Map<String, Object> createPage(String fields) throws Exception {
        return data(post("createPage", "{" + fields + ",\"bizAppId\":\"a1\"}"));
    }

    /**
     * Completes a createPage body as a bill of app a1; callers must not pass modelType or
     * bizAppId, or the JSON would hold them twice.
     */
    private static String body(String fields) {
        return "{" + fields + ",\"modelType\":\"BillFormModel\",\"bizAppId\":\"a1\"}";
    }

    private static void assertInvalidArtifact(String messageStart, String artifact) throws Exception {
        Map<String, Object> reply = post("buildMeta", "{\"bizAppId\":\"a1\",\"artifact\":" + artifact + "}");
        assertEquals("INVALID_ARTIFACT", reply.get("errorCode"));
        // The reply is given as the message supplier so a mismatch prints the whole reply.
        assertTrue(((String) reply.get("message")).startsWith(messageStart), reply::toString);
    }

    private static void assertModifyFails(String error, String ops) throws Exception {
        // Failing ops come back inside data with success false and the error after a fixed prefix,
        // not as an errorCode.
        Map<String, Object> result = data(post("modifyMeta", "{\"formId\":\"f1\",\"ops\":[" + ops + "]}"));
        assertEquals(false, result.get("success"));
        assertEquals("修改执行失败: " + error, result.get("message"));
    }
}
