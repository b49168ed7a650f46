/*
 * Turns a RequirementArtifact into saved forms. executePlan first validates every form spec and
 * the optional template without writing anything, then creates the forms one by one inside a
 * single required transaction. createForm asks DesignerData for a blank model built from the spec
 * and adds the spec's fields to the header entity. It then saves the model and records a
 * unit-relation row that ties the form to the app and unit. Any runtime failure during creation
 * marks the transaction for rollback and is rethrown.
 */
package kd.bos.designer.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.model.dto.RequirementArtifact;
import kd.bos.designer.ai.model.dto.RequirementArtifact.FieldSpec;
import kd.bos.designer.ai.model.dto.RequirementArtifact.FormSpec;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 建模执行服务：按 RequirementArtifact 在一个事务中创建表单及其字段，并关联到应用与功能分组。
 */
public class ExecutionService {

    private static final String RES_MODULE = "bos-designer-ai";

    /**
     * 执行建模清单。清单不合法（表单缺编码或名称、字段类型未知、模板不存在）时抛出 IllegalArgumentException。
     *
     * @return {success: true, forms: [{formId, formNumber, formName}]}
     */
    public Map<String, Object> executePlan(RequirementArtifact artifact, String bizAppId, String bizUnitId,
            String templateNumber) {
        // Every form is validated before any is created, so a bad field type in the last form
        // stops the whole plan before creation starts.
        for (FormSpec form : artifact.getForms()) {
            if (StringUtils.isBlank(form.getNumber()) || StringUtils.isBlank(form.getName())) {
                throw new IllegalArgumentException(ResManager.loadKDString("表单的 number 和 name 不能为空",
                        "ExecutionService_0", RES_MODULE));
            }
            for (FieldSpec field : form.getFields()) {
                // The same rule that newField relies on below, so its type lookup cannot return
                // null there.
                if (MetaOpsUtils.knownType(Field.class.getPackageName(), field.getType(), Field.class) == null) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("表单 %1$s 的字段 %2$s 类型未知: %3$s",
                            "ExecutionService_1", RES_MODULE), form.getNumber(), field.getKey(), field.getType()));
                }
            }
        }
        String templateId = null;
        // A null template number means no template, while a given number must resolve to a form id
        // or the plan is refused.
        if (templateNumber != null) {
            templateId = MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form);
            if (templateId == null) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("模板 %1$s 不存在",
                        "ExecutionService_2", RES_MODULE), templateNumber));
            }
        }

        DesignerData designerData = new DesignerData();
        List<Map<String, Object>> created = new ArrayList<>();
        // Closing the handle ends the transaction, and calling markRollback before rethrowing
        // makes that end a rollback rather than a commit.
        try (TXHandle tx = TX.required()) {
            try {
                for (FormSpec form : artifact.getForms()) {
                    created.add(createForm(designerData, form, bizAppId, bizUnitId, templateId));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("forms", created);
        return result;
    }

    private Map<String, Object> createForm(DesignerData designerData, FormSpec form, String bizAppId, String bizUnitId,
            String templateId) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelType", form.getModelType());
        // The trimmed number is passed as id, and the template id, null when there is none, is
        // passed as parentId.
        params.put("id", form.getNumber().trim());
        params.put("name", form.getName().trim());
        params.put("bizappid", bizAppId);
        params.put("parentId", templateId);
        Map<String, Object> content = designerData.createBlankModel(params);

        EntityMetadata entityMeta = (EntityMetadata) content.get("entityMeta");
        // Without entity metadata there is no header, and that fails the plan only when the spec
        // actually lists fields.
        Entity header = entityMeta == null ? null : MetaOpsUtils.getHeaderEntity(entityMeta);
        for (FieldSpec spec : form.getFields()) {
            // The check sits inside the loop, so a form with no fields and no header is still
            // created.
            if (header == null) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表单 %1$s 没有实体，不能添加字段",
                        "ExecutionService_3", RES_MODULE), form.getNumber()));
            }
            Field<?> field = newField(spec.getType());
            // Each field gets a fresh id and is attached to the header through parentId, the same
            // link SchemaBuilder uses to group fields under entities.
            field.setId(DesignerData.newId());
            field.setKey(spec.getKey());
            field.setName(new LocaleString(spec.getName()));
            field.setParentId(header.getId());
            field.setMustInput(spec.isMustInput());
            entityMeta.getItems().add(field);
        }

        Map<String, Object> saveResult = designerData.save(content, true);
        // A save whose result lacks a true success flag throws. The message is turned into text
        // even when it is absent, giving the string null.
        if (!Boolean.TRUE.equals(saveResult.get("success"))) {
            throw new IllegalArgumentException(String.valueOf(saveResult.get("message")));
        }
        DynamicObject relForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        relForm.set("bizapp", bizAppId);
        relForm.set("bizunit", bizUnitId);
        // Links the form by the id held in the content map.
        relForm.set("form", content.get("id"));
        SaveServiceHelper.save(new DynamicObject[]{relForm});

        // The returned id, number and name come from the content map returned by createBlankModel,
        // not from the spec.
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("formId", content.get("id"));
        created.put("formNumber", content.get("number"));
        created.put("formName", content.get("name"));
        return created;
    }

    private Field<?> newField(String type) {
        try {
            // Creates the field through its no-argument constructor. A class without one, or whose
            // constructor throws, ends in an IllegalStateException that wraps the cause.
            return (Field<?>) MetaOpsUtils.knownType(Field.class.getPackageName(), type, Field.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
