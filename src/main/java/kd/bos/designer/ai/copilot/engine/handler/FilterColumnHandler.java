/*
 * Validates two list-side additions: a filter column on a PC or mobile list view, and an item on a
 * toolbar. Each check returns the first rule broken as a deny result. The filter check picks the
 * list view tree first and runs every later test against that tree. The toolbar check searches
 * only the form metadata passed in.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ai.copilot.engine.handler.ControlValidation.ValidationResult;
import kd.bos.designer.ai.copilot.model.MetaTarget.ElementType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.FilterColumnAp;

/**
 * 列表过滤字段与工具栏项添加校验。
 */
public final class FilterColumnHandler {

    private FilterColumnHandler() {
    }

    /**
     * 校验过滤字段添加：列表视图树（elementType 为空或 LIST 取 PC 列表，MOBILE_LIST 取移动列表，表单视图不允许）须存在；
     * parentScope（可选）须为该树中的控件；fieldName 须为实体字段且该树中尚无其过滤字段；controlType 须为平台已知过滤字段类型。
     */
    public static ValidationResult canAddFilterColumn(FormMetadata formMeta, EntityMetadata entityMeta,
            String parentScope, ElementType elementType, String controlType, String fieldName) {
        // Form views are refused before any tree lookup, so the message names the requested view
        // type.
        if (elementType == ElementType.FORM || elementType == ElementType.MOBILE_FORM) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("过滤字段只能添加到列表视图，不支持: %1$s",
                    "FilterColumnHandler_0", ControlValidation.RES_MODULE), elementType));
        }
        // Null defaults to the PC list: null and LIST both look up ElementType.LIST, while
        // MOBILE_LIST looks up the mobile list tree.
        ElementType treeType = elementType == null ? ElementType.LIST : elementType;
        FormMetadata listTree = MetaOpsUtils.getTree(formMeta, treeType);
        // A null tree means the form neither owns nor links a list of the chosen kind.
        if (listTree == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("表单未启用列表视图: %1$s",
                    "FilterColumnHandler_1", ControlValidation.RES_MODULE), treeType));
        }
        if (StringUtils.isNotBlank(parentScope) && MetaOpsUtils.findControl(listTree, parentScope) == null) {
            // Reuses the parent-missing message key of ControlValidation.
            return ValidationResult.deny(String.format(ResManager.loadKDString("父容器不存在: %1$s",
                    "ControlValidation_1", ControlValidation.RES_MODULE), parentScope));
        }
        // fieldName is searched among all entity items, and only a Field passes. A null fieldName
        // finds nothing and is denied here, before the equals call below.
        if (!(MetaOpsUtils.findEntityItem(entityMeta, fieldName) instanceof Field)) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("字段不存在: %1$s",
                    "FilterColumnHandler_2", ControlValidation.RES_MODULE), fieldName));
        }
        // Duplicates are found by comparing the field name stored on each existing FilterColumnAp
        // in the chosen tree only. The same field may therefore still be filtered in the other
        // list view.
        boolean filtered = listTree.getItems().stream()
                .anyMatch(ap -> ap instanceof FilterColumnAp && fieldName.equals(((FilterColumnAp) ap).getFieldName()));
        if (filtered) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("字段已存在过滤字段: %1$s",
                    "FilterColumnHandler_3", ControlValidation.RES_MODULE), fieldName));
        }
        // The filter type is resolved in FilterColumnAp's own package and must extend
        // FilterColumnAp.
        if (MetaOpsUtils.knownType(FilterColumnAp.class.getPackageName(), controlType, FilterColumnAp.class) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("未知的过滤字段类型: %1$s",
                    "FilterColumnHandler_4", ControlValidation.RES_MODULE), controlType));
        }
        return ValidationResult.allow();
    }

    /**
     * 校验工具栏项添加：toolbarKey 须为表单中的工具栏；controlType 须为平台已知工具栏项类型。
     */
    public static ValidationResult canAddToolbarItem(FormMetadata formMeta, String toolbarKey, String controlType) {
        // A key that names a control of another kind fails the same way as a missing one, since
        // only a ToolbarAp passes.
        if (!(MetaOpsUtils.findControl(formMeta, toolbarKey) instanceof ToolbarAp)) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("工具栏不存在: %1$s",
                    "FilterColumnHandler_5", ControlValidation.RES_MODULE), toolbarKey));
        }
        // Toolbar item types are looked up in the platform control package and must extend
        // BarItemAp.
        if (MetaOpsUtils.knownType(ControlValidation.CONTROL_PACKAGE, controlType, BarItemAp.class) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("未知的工具栏项类型: %1$s",
                    "FilterColumnHandler_6", ControlValidation.RES_MODULE), controlType));
        }
        return ValidationResult.allow();
    }
}
