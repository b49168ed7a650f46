/*
 * Builds in-memory form and entity metadata for a new form of a given model type, then persists it
 * on request. The three create methods share create(). That method gives the root control, the
 * form metadata and the main entity one fresh ID, and it can copy non-root controls and entity
 * items from a source form. It returns params extended with id, number, formMeta and entityMeta.
 * save() must receive that returned map, since it reads number, formMeta and entityMeta from it
 * and writes the bos_formmeta row before the metadata.
 */
package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 设计器数据：按模型类型创建新表单的元数据，并保存为 bos_formmeta 记录。
 * <p>
 * 参数 params：modelType、id（表单编码）、name、bizappid，可选 parentId（继承或模板的来源表单）、devType、
 * entityId（布局与打印模板所属实体）、entityName。返回的内容 content 含新的 id 及待保存的 formMeta、entityMeta。
 */
public class DesignerData {

    private static final String RES_MODULE = "bos-designer-ai";

    /**
     * 空白模型；有 parentId 时复制来源表单的控件与字段。
     */
    public Map<String, Object> createBlankModel(Map<String, Object> params) {
        // With no parentId, nothing is copied. A non-string value in the map would fail the String
        // cast.
        return create(params, (String) params.get("parentId"));
    }

    /**
     * 原始布局：复制实体所在表单（entityId）的布局。
     */
    public Map<String, Object> createOriginalLayout(Map<String, Object> params) {
        // The entityId is read as a form ID. For layoutpc and layoutmobile, which get no entity,
        // only the source's non-root controls are copied and its entity items are skipped.
        return create(params, (String) params.get("entityId"));
    }

    /**
     * 打印模板模型。
     */
    public Map<String, Object> createPrintModel(Map<String, Object> params) {
        // Nothing is copied. For PrintModel the form points at the entityId from params, and
        // entityMeta stays null.
        return create(params, null);
    }

    /**
     * 保存 content：写入 bos_formmeta 记录（number、name、modeltype、type、isv、parentid）及元数据。
     *
     * @param checkNumber 为 true 时编码已存在则不保存
     * @return {success: true}，或 {success: false, message}
     */
    public Map<String, Object> save(Map<String, Object> content, boolean checkNumber) {
        String number = (String) content.get("number");
        Map<String, Object> result = new HashMap<>();
        // The duplicate-number check runs only when checkNumber is true. With false, an existing
        // number is not detected here.
        if (checkNumber && MetadataDao.getIdByNumber(number, MetaCategory.Form) != null) {
            result.put("success", Boolean.FALSE);
            result.put("message", String.format(ResManager.loadKDString("编码 %1$s 已存在", "DesignerData_0", RES_MODULE), number));
            return result;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        row.set("id", content.get("id"));
        row.set("number", number);
        row.set("name", content.get("name"));
        row.set("modeltype", content.get("modelType"));
        // devType defaults to "0" and parentId to an empty string when the key is missing or null.
        row.set("type", content.get("devType") != null ? content.get("devType") : "0");
        row.set("isv", MetadataUtil.getCurrentIsv());
        row.set("parentid", content.get("parentId") != null ? content.get("parentId") : "");
        // Saves happen in order: the registry row, then the form metadata, then the entity
        // metadata under the form number. Each is a separate call.
        SaveServiceHelper.save(new DynamicObject[]{row});
        MetadataDao.save((FormMetadata) content.get("formMeta"));
        // The entity metadata is null for layout and print models, so only form metadata is saved
        // for them.
        if (content.get("entityMeta") != null) {
            MetadataDao.save((EntityMetadata) content.get("entityMeta"), number);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }

    /** 新的元数据 ID。 */
    public static String newId() {
        // The result is a random UUID with the hyphens removed: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 按模型类型建根控件与主实体：BillFormModel 为 BillFormAp + BillEntity；BaseFormModel 为 BillFormAp + BaseEntity；
     * layoutpc、PrintModel 为 FormAp，无实体；layoutmobile 为 MobileFormAp，无实体；其余为 FormAp + MainEntity。
     */
    private Map<String, Object> create(Map<String, Object> params, String copyFromId) {
        // This one ID becomes the form ID, the root control ID, the entity metadata ID and the
        // main entity ID. The params "id" is the form code and is used as number and key.
        String id = newId();
        String number = (String) params.get("id");
        String modelType = (String) params.get("modelType");
        // The bill and base checks are case-sensitive, but the layout checks ignore case. For
        // example, "LayoutPC" counts as a layout, while "billformmodel" falls through to FormAp
        // plus MainEntity.
        boolean bill = "BillFormModel".equals(modelType);
        boolean base = "BaseFormModel".equals(modelType);
        boolean mobileLayout = "layoutmobile".equalsIgnoreCase(modelType);
        boolean noEntity = mobileLayout || "layoutpc".equalsIgnoreCase(modelType) || "PrintModel".equals(modelType);

        FormAp root = bill || base ? new BillFormAp() : mobileLayout ? new MobileFormAp() : new FormAp();
        LocaleString name = new LocaleString((String) params.get("name"));
        initItem(root, id, number, name);
        FormMetadata formMeta = new FormMetadata();
        formMeta.setId(id);
        formMeta.setName(name);
        // Forms without their own entity point at the entityId from params, which may be null. The
        // others point at their own new ID.
        formMeta.setEntityId(noEntity ? (String) params.get("entityId") : id);
        formMeta.getItems().add(root);

        EntityMetadata entityMeta = null;
        if (!noEntity) {
            MainEntity entity = bill ? new BillEntity() : base ? new BaseEntity() : new MainEntity();
            Object entityName = params.get("entityName");
            entity.setId(id);
            entity.setKey(number);
            // When entityName is absent, the entity name falls back to the form name.
            entity.setName(entityName != null ? new LocaleString((String) entityName) : name);
            entityMeta = new EntityMetadata();
            entityMeta.setId(id);
            entityMeta.getItems().add(entity);
        }

        if (copyFromId != null) {
            FormMetadata source = (FormMetadata) MetadataDao.readMeta(copyFromId, MetaCategory.Form);
            if (source == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("来源表单不存在: %1$s", "DesignerData_1", RES_MODULE), copyFromId));
            }
            List<ControlAp<?>> items = source.getItems();
            // The source's first item is taken as its root and skipped, so the source must have at
            // least one item. Items whose parent is that root are moved under the new root; deeper
            // items keep their parents. For example, with root r, child a (parent r) and
            // grandchild b (parent a), a gets parent id and b stays under a. The items read from
            // the source are changed in place.
            for (ControlAp<?> item : items.subList(1, items.size())) {
                if (items.get(0).getId().equals(item.getParentId())) {
                    item.setParentId(id);
                }
                formMeta.getItems().add(item);
            }
            EntityMetadata sourceEntity = (EntityMetadata) MetadataDao.readMeta(source.getEntityId(), MetaCategory.Entity);
            // Entity items are copied only when the new form has its own entity and the source
            // form's entity can be read.
            if (entityMeta != null && sourceEntity != null) {
                // The source header entity is skipped because the new main entity takes its place.
                // Its direct children are moved under the new entity's ID.
                String sourceHeaderId = MetaOpsUtils.getHeaderEntity(sourceEntity).getId();
                for (EntityItem<?> item : sourceEntity.getItems()) {
                    if (!sourceHeaderId.equals(item.getId())) {
                        if (sourceHeaderId.equals(item.getParentId())) {
                            item.setParentId(id);
                        }
                        entityMeta.getItems().add(item);
                    }
                }
            }
        }

        // The content starts as a copy of params, so name, modelType, devType and parentId reach
        // save(). "id" is overwritten with the new UUID, and the form code moves to "number".
        Map<String, Object> content = new HashMap<>(params);
        content.put("id", id);
        content.put("number", number);
        content.put("formMeta", formMeta);
        content.put("entityMeta", entityMeta);
        return content;
    }

    private void initItem(ControlAp<?> item, String id, String key, LocaleString name) {
        item.setId(id);
        item.setKey(key);
        item.setName(name);
    }
}
