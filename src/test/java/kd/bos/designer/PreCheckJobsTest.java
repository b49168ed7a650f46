/*
 * Calls the canAdd pre-check jobs on the fixture forms demo_bill and demo_base and compares the
 * reply's data exactly: allowed true when the addition would be accepted, or allowed false with a
 * reason naming the offending value. Missing or invalid parameters and unknown forms are instead
 * request failures with an error code, checked through assertFailure. Every call here is a get, so
 * no test changes the forms.
 */
package kd.bos.designer;

import static kd.bos.designer.FormMetadataJobsTest.assertFailure;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pre-checks before adding. */
class PreCheckJobsTest extends HostTestBase {

    @Test
    void canAddFieldAllowsAKnownTypeOnTheHeaderOrAnEntry() throws Exception {
        // With no parentEntityKey the field is checked against the header.
        assertAllowed(get("canAddField", "formNumber", "demo_bill", "fieldType", "DecimalField"));
        assertAllowed(get("canAddField", "formNumber", "demo_bill", "fieldType", "TextField", "parentEntityKey", "entryentity"));
    }

    @Test
    void canAddEntryAllowsANewKeyOfAnEntryType() throws Exception {
        assertAllowed(get("canAddEntry", "formNumber", "demo_bill", "entryKey", "entry2", "entryType", "EntryEntity"));
        // A sub-entry takes the existing entry entryentity as its parent.
        assertAllowed(get("canAddEntry", "formNumber", "demo_bill", "entryKey", "sub1", "entryType", "SubEntryEntity",
                "parentEntityKey", "entryentity"));
    }

    @Test
    void canAddMobileControlChecksTheMobileViewOfTheScope() throws Exception {
        // scope is matched regardless of case: mobform here, MOBLIST below.
        assertAllowed(get("canAddMobileControl", "formNumber", "demo_bill", "controlType", "FieldAp", "parentKey", "mob_panel",
                "scope", "mobform"));
        assertAllowed(get("canAddMobileControl", "formNumber", "demo_bill", "controlType", "FlexPanelAp", "parentKey",
                "moblist_panel", "scope", "MOBLIST"));
    }

    @Test
    void canAddFilterColumnAllowsAnUnfilteredFieldOnAList() throws Exception {
        // The list view is chosen here by its parentScope form and below by elementType.
        assertAllowed(get("canAddFilterColumn", "formNumber", "demo_bill", "fieldName", "amount", "controlType",
                "CommonFilterColumnAp", "parentScope", "demo_bill_list"));
        // billno may take a scheme filter on the mobile list although its common filter is refused
        // further down.
        assertAllowed(get("canAddFilterColumn", "formNumber", "demo_bill", "fieldName", "billno", "controlType",
                "SchemeFilterColumnAp", "elementType", "MOBILE_LIST"));
    }

    @Test
    void canAddToolbarItemAllowsABarItemOnAToolbarOfTheForm() throws Exception {
        assertAllowed(get("canAddToolbarItem", "formNumber", "demo_bill", "toolbarKey", "tbmain", "controlType", "BarItemAp"));
    }

    @Test
    void eachRuleRefusesWithAReasonNamingTheValue() throws Exception {
        assertRefused("未知的字段类型: Field", get("canAddField", "formNumber", "demo_bill", "fieldType", "Field"));
        // billno is a field, not an entity, so it cannot be a parent.
        assertRefused("父实体不存在: billno", get("canAddField", "formNumber", "demo_bill", "fieldType", "TextField",
                "parentEntityKey", "billno"));
        // qty is already a key of demo_bill.
        assertRefused("标识已存在: qty", get("canAddEntry", "formNumber", "demo_bill", "entryKey", "qty", "entryType", "EntryEntity"));
        assertRefused("未知的分录类型: BillEntity", get("canAddEntry", "formNumber", "demo_bill", "entryKey", "e9",
                "entryType", "BillEntity"));
        assertRefused("父实体不存在: nope", get("canAddEntry", "formNumber", "demo_bill", "entryKey", "e9",
                "entryType", "EntryEntity", "parentEntityKey", "nope"));
        assertRefused("未知的控件类型: TextField", get("canAddMobileControl", "formNumber", "demo_bill", "controlType",
                "TextField", "scope", "mobform"));
        // headpanel is not a container of the mobile view.
        assertRefused("父容器不存在: headpanel", get("canAddMobileControl", "formNumber", "demo_bill", "controlType",
                "FieldAp", "parentKey", "headpanel", "scope", "mobform"));
        assertRefused("字段已存在过滤字段: billno", get("canAddFilterColumn", "formNumber", "demo_bill", "fieldName", "billno",
                "controlType", "CommonFilterColumnAp"));
        assertRefused("字段不存在: nope", get("canAddFilterColumn", "formNumber", "demo_bill", "fieldName", "nope",
                "controlType", "CommonFilterColumnAp"));
        assertRefused("未知的过滤字段类型: FilterColumnAp", get("canAddFilterColumn", "formNumber", "demo_bill",
                "fieldName", "amount", "controlType", "FilterColumnAp"));
        assertRefused("过滤字段只能添加到列表视图，不支持: FORM", get("canAddFilterColumn", "formNumber", "demo_bill",
                "fieldName", "amount", "controlType", "CommonFilterColumnAp", "elementType", "FORM"));
        // The lower-case elementType list appears upper-cased in the reason; demo_base has no list
        // view.
        assertRefused("表单未启用列表视图: LIST", get("canAddFilterColumn", "formNumber", "demo_base", "fieldName", "name",
                "controlType", "CommonFilterColumnAp", "elementType", "list"));
        // headpanel is not a toolbar, and ToolbarAp below is a toolbar rather than an item of one.
        assertRefused("工具栏不存在: headpanel", get("canAddToolbarItem", "formNumber", "demo_bill", "toolbarKey", "headpanel",
                "controlType", "BarItemAp"));
        assertRefused("未知的工具栏项类型: ToolbarAp", get("canAddToolbarItem", "formNumber", "demo_bill", "toolbarKey", "tbmain",
                "controlType", "ToolbarAp"));
    }

    @Test
    void controllerChecksComeFirst() throws Exception {
        // Parameter and form checks fail the request with a code instead of returning allowed
        // false.
        assertFailure("PARAM_INVALID", "fieldType 不能为空", get("canAddField", "formNumber", "demo_bill"));
        assertFailure("PARAM_INVALID", "scope 必须为 mobform 或 moblist", get("canAddMobileControl", "formNumber", "demo_bill",
                "controlType", "FieldAp", "scope", "pc"));
        // The unknown form fails even though toolbarKey and controlType are absent.
        assertFailure("FORM_NOT_FOUND", "表单不存在: nope", get("canAddToolbarItem", "formNumber", "nope"));
        // A form lacking the requested mobile view still gets an allowed false reply, not an error
        // code.
        assertRefused("表单 demo_base 未启用 mobform 视图，请先在 PC 设计器开启移动视图。", get("canAddMobileControl",
                "formNumber", "demo_base", "controlType", "FieldAp", "scope", "mobform"));
    }

    private static void assertAllowed(Map<String, Object> reply) {
        // Exact map equality means an allowed reply may carry no reason.
        assertEquals(Map.of("allowed", true), data(reply));
    }

    private static void assertRefused(String reason, Map<String, Object> reply) {
        assertEquals(Map.of("allowed", false, "reason", reason), data(reply));
    }
}
