/*
 * Reads a form's metadata by id and renders it two ways for an AI caller. One is a line-per-item
 * text listing the form, its entities and their fields. The other is nested maps describing the
 * control tree of one view: PC form, PC list, mobile form or mobile list. Every public method
 * starts from readForm, so a missing form raises IllegalArgumentException rather than returning
 * null. The tree builders return null only when the form has no such view. MetaOpsUtils.getTree
 * picks the view, and buildNode then recurses over that view's flat item list by parentId.
 */
package kd.bos.designer.ai.copilot.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.copilot.model.MetaTarget.ElementType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单结构构建器：供 AI 理解的字段结构文本，以及各视图的控件树。
 */
public class SchemaBuilder {

    private static final String RES_MODULE = "bos-designer-ai";

    /**
     * 字段结构文本：表单名称与编码，然后各实体（单据头在前）及其字段（key、名称、类型、是否必录）。
     *
     * @throws IllegalArgumentException 表单不存在时
     */
    public String buildSchemaContextText(String formId) {
        FormMetadata formMeta = readForm(formId);
        // The number in the header line is looked up separately by id, not read from the loaded
        // metadata.
        StringBuilder text = new StringBuilder(String.format(ResManager.loadKDString("表单: %1$s (%2$s)",
                "SchemaBuilder_1", RES_MODULE), formMeta.getName(), MetadataDao.getNumberById(formId))).append('\n');
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // Without entity metadata the text holds only the form line.
        if (entityMeta == null) {
            return text.toString();
        }
        List<Entity> entities = new ArrayList<>();
        for (EntityItem<?> item : entityMeta.getItems()) {
            if (item instanceof Entity) {
                entities.add((Entity) item);
            }
        }
        // Sorting on a boolean key puts false first, so header entities come before entry
        // entities. List.sort is stable, so each group keeps its metadata order; for example,
        // [entry A, header H, entry B] becomes [H, A, B].
        entities.sort(Comparator.comparing(entity -> entity instanceof EntryEntity));
        for (Entity entity : entities) {
            text.append(String.format(ResManager.loadKDString("实体: %1$s (%2$s)", "SchemaBuilder_2", RES_MODULE),
                    entity.getName(), entity.getKey())).append('\n');
            // Each entity triggers a full scan of all items to find fields whose parentId is its
            // id. A field whose parent is not an Entity in this metadata is therefore never
            // listed.
            for (EntityItem<?> item : entityMeta.getItems()) {
                if (item instanceof Field && entity.getId().equals(item.getParentId())) {
                    Field<?> field = (Field<?>) item;
                    // The type column is the field's runtime class simple name, and must-input
                    // prints as true or false.
                    text.append(String.format(ResManager.loadKDString("  - %1$s | %2$s | %3$s | 必录: %4$s",
                            "SchemaBuilder_3", RES_MODULE), field.getKey(), field.getName(),
                            field.getClass().getSimpleName(), field.isMustInput())).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** PC 表单控件树。 */
    public Map<String, Object> buildFormLayoutTree(String formId) {
        return buildTree(MetaOpsUtils.getTree(readForm(formId), ElementType.FORM));
    }

    /** PC 列表控件树，未启用列表视图时为 null。 */
    public Map<String, Object> buildListLayoutTree(String formId) {
        return buildTree(MetaOpsUtils.getTree(readForm(formId), ElementType.LIST));
    }

    /** 移动表单控件树，未启用时为 null。 */
    public Map<String, Object> buildMobFormLayoutTree(String formId) {
        return buildTree(MetaOpsUtils.getTree(readForm(formId), ElementType.MOBILE_FORM));
    }

    /** 移动列表控件树，未启用时为 null。 */
    public Map<String, Object> buildMobListLayoutTree(String formId) {
        return buildTree(MetaOpsUtils.getTree(readForm(formId), ElementType.MOBILE_LIST));
    }

    private FormMetadata readForm(String formId) {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (formMeta == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表单不存在: %1$s",
                    "SchemaBuilder_0", RES_MODULE), formId));
        }
        return formMeta;
    }

    /** 控件树 {id, key, type, name, children}：从根控件沿 parentId 展开。 */
    private Map<String, Object> buildTree(FormMetadata tree) {
        // The first item in the view's item list is treated as the root control.
        return tree == null ? null : buildNode(tree.getItems().get(0), tree.getItems());
    }

    private Map<String, Object> buildNode(ControlAp<?> ap, List<ControlAp<?>> items) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", ap.getId());
        node.put("key", ap.getKey());
        node.put("type", ap.getClass().getSimpleName());
        // Uses the locale value of the control's name, or null when no name is set.
        node.put("name", ap.getName() == null ? null : ap.getName().getLocaleValue());
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            // Children are found by scanning every item for a matching parentId, so a tree of n
            // controls costs about n squared comparisons. The identity check stops an item whose
            // parentId equals its own id from recursing into itself.
            if (item != ap && ap.getId().equals(item.getParentId())) {
                children.add(buildNode(item, items));
            }
        }
        // A leaf still gets an empty children list, never null.
        node.put("children", children);
        return node;
    }
}
