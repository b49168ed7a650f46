/*
 * Decides whether a field or an entry entity may be added. It checks the request against the
 * entity metadata and form metadata, returning the first rule broken as a deny result, or allow.
 * Both checks share checkKeyFree, which looks the key up among every entity item. A key already
 * used by a field, an entity or an entry therefore counts as taken. Type checks go through
 * MetaOpsUtils.knownType against the package of Field or Entity.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ai.copilot.engine.handler.ControlValidation.ValidationResult;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * 字段与单据体添加校验。
 */
public final class FieldValidation {

    private FieldValidation() {
    }

    /**
     * 校验字段添加：字段类型须为平台已知字段；父实体（parentEntityKey，为空时为单据头）须存在；
     * fieldKey（可选）不能已被占用；containerKey（可选）须为表单中的控件。
     */
    public static ValidationResult canAddField(EntityMetadata entityMeta, FormMetadata formMeta, String fieldKey,
            String fieldType, String containerKey, String parentEntityKey) {
        // Field types must be concrete Field subclasses in Field's own package, so a name such as
        // TextField is resolved as a class beside Field.
        if (MetaOpsUtils.knownType(Field.class.getPackageName(), fieldType, Field.class) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("未知的字段类型: %1$s",
                    "FieldValidation_0", ControlValidation.RES_MODULE), fieldType));
        }
        // A blank parent key means the header, which is the first non-entry entity. A missing key
        // fails the instanceof test below, and so does a key that names a field rather than an
        // entity.
        EntityItem<?> parent = StringUtils.isBlank(parentEntityKey) ? MetaOpsUtils.getHeaderEntity(entityMeta)
                : MetaOpsUtils.findEntityItem(entityMeta, parentEntityKey);
        if (!(parent instanceof Entity)) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("父实体不存在: %1$s",
                    "FieldValidation_1", ControlValidation.RES_MODULE), parentEntityKey));
        }
        // The key check runs after the parent check here but first in canAddEntry, so one bad
        // request can report different reasons in the two methods.
        ValidationResult keyTaken = checkKeyFree(entityMeta, fieldKey);
        if (keyTaken != null) {
            return keyTaken;
        }
        // containerKey is looked up only in the form metadata passed in, not in any list or mobile
        // view.
        if (StringUtils.isNotBlank(containerKey) && MetaOpsUtils.findControl(formMeta, containerKey) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("容器不存在: %1$s",
                    "FieldValidation_2", ControlValidation.RES_MODULE), containerKey));
        }
        return ValidationResult.allow();
    }

    /**
     * 校验单据体添加：entryKey 不能已被占用；entryType 须为平台已知分录类型；parentEntityKey（可选）须为实体。
     */
    public static ValidationResult canAddEntry(EntityMetadata entityMeta, FormMetadata formMeta, String entryKey,
            String entryType, String parentEntityKey) {
        ValidationResult keyTaken = checkKeyFree(entityMeta, entryKey);
        if (keyTaken != null) {
            return keyTaken;
        }
        // Entry types must be concrete EntryEntity subclasses found in Entity's package.
        if (MetaOpsUtils.knownType(Entity.class.getPackageName(), entryType, EntryEntity.class) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("未知的分录类型: %1$s",
                    "FieldValidation_3", ControlValidation.RES_MODULE), entryType));
        }
        if (StringUtils.isNotBlank(parentEntityKey)
                && !(MetaOpsUtils.findEntityItem(entityMeta, parentEntityKey) instanceof Entity)) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("父实体不存在: %1$s",
                    "FieldValidation_1", ControlValidation.RES_MODULE), parentEntityKey));
        }
        return ValidationResult.allow();
    }

    private static ValidationResult checkKeyFree(EntityMetadata entityMeta, String key) {
        // A blank key is treated as free. Returning null for no conflict lets callers tell it
        // apart from a deny result.
        if (StringUtils.isNotBlank(key) && MetaOpsUtils.findEntityItem(entityMeta, key) != null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("标识已存在: %1$s",
                    "FieldValidation_4", ControlValidation.RES_MODULE), key));
        }
        return null;
    }
}
