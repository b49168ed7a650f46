/*
 * Applies a batch of set_prop operations to a stored form's metadata and writes it back only if
 * every operation succeeds. apply loads the form named by the session and runs setProp for each
 * operation in order against that one in-memory copy. It stops at the first error without saving,
 * so earlier edits in the batch are dropped with it. setProp serializes the control to a JSON map
 * and replaces one property. It then deserializes the map into a new control, which takes the old
 * one's place in its view's item list.
 */
package kd.bos.designer.ai.copilot.engine;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult.ApplyResult;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.ai.copilot.model.MetaTarget.ElementType;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * MetaOps 执行引擎：在会话表单上依次执行操作，全部成功才保存表单元数据。
 * <p>
 * 支持 set_prop：将 target.controlKey 控件（在 target.elementType 视图树中，为空时取第一个含该控件的视图树）的
 * prop 属性设为 value。
 */
public class MetaOpsEngine {

    private static final String RES_MODULE = "bos-designer-ai";

    public ApplyResult apply(List<MetaOp> ops, SessionContext session) throws JsonProcessingException {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(session.getFormId(), MetaCategory.Form);
        if (formMeta == null) {
            return ApplyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaOpsEngine_0",
                    RES_MODULE), session.getFormId()));
        }
        // An empty operation list still reaches the save below.
        for (MetaOp op : ops) {
            String error = setProp(formMeta, op);
            if (error != null) {
                return ApplyResult.fail(error);
            }
        }
        MetadataDao.save(formMeta);
        return ApplyResult.ok();
    }

    /** 执行一条操作，失败时返回原因。 */
    @SuppressWarnings("unchecked")
    private String setProp(FormMetadata formMeta, MetaOp op) throws JsonProcessingException {
        if (!"set_prop".equals(op.getOp())) {
            return String.format(ResManager.loadKDString("不支持的操作: %1$s", "MetaOpsEngine_1", RES_MODULE), op.getOp());
        }
        MetaTarget target = op.getTarget();
        String controlKey = target == null ? null : target.getControlKey();
        ElementType elementType = target == null ? null : target.getElementType();
        // With no elementType given, views are tried in enum order FORM, LIST, MOBILE_FORM,
        // MOBILE_LIST, and the first view containing the key wins. A view the form lacks gives a
        // null tree, which findControl treats as containing nothing.
        for (ElementType type : elementType != null ? new ElementType[]{elementType} : ElementType.values()) {
            FormMetadata tree = MetaOpsUtils.getTree(formMeta, type);
            ControlAp<?> control = MetaOpsUtils.findControl(tree, controlKey);
            if (control == null) {
                continue;
            }
            // The JSON round trip gives the control's serialized properties as a map, and that map
            // decides whether prop names an existing property.
            Map<String, Object> props = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(control), Map.class);
            // The type entry is refused, and so is any prop absent from the serialized control.
            // set_prop can therefore only change properties already present.
            if (op.getProp() == null || "type".equals(op.getProp()) || !props.containsKey(op.getProp())) {
                return String.format(ResManager.loadKDString("控件 %1$s 没有属性: %2$s", "MetaOpsEngine_2", RES_MODULE),
                        controlKey, op.getProp());
            }
            props.put(op.getProp(), op.getValue());
            try {
                // The rebuilt control replaces the original at the same index, so its position in
                // the item list is kept. A value that cannot be deserialized becomes an error
                // message rather than an exception.
                tree.getItems().set(tree.getItems().indexOf(control),
                        SerializationUtils.fromJsonString(SerializationUtils.toJsonString(props), ControlAp.class));
            } catch (JsonProcessingException e) {
                return String.format(ResManager.loadKDString("属性 %1$s 的值无效: %2$s", "MetaOpsEngine_3", RES_MODULE),
                        op.getProp(), op.getValue());
            }
            return null;
        }
        // Reached when no searched view holds the key, including when target or controlKey is
        // null.
        return String.format(ResManager.loadKDString("控件不存在: %1$s", "MetaOpsEngine_4", RES_MODULE), controlKey);
    }
}
