/*
 * Checks whether a control may be added to a view. The requested type must name a concrete
 * ControlAp subclass in the platform control package. If a parent key is given, the parent must be
 * a control in that view. The first failure is returned as a deny result, and ValidationResult is
 * shared by the other validators in this package.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 控件添加校验：控件类型须为平台已知控件，父容器须在视图树中。
 */
public final class ControlValidation {

    /**
     * Package-private so the sibling validators reuse the same resource module and, for toolbar
     * items, the same control package.
     */
    static final String RES_MODULE = "bos-designer-ai";
    static final String CONTROL_PACKAGE = "kd.bos.metadata.form.control";

    private ControlValidation() {
    }

    /**
     * 校验在视图树 subtree 的父容器 parentKey（可选）下添加 controlType 类型的控件是否允许。
     */
    public static ValidationResult validate(FormMetadata subtree, String parentKey, String controlType) {
        // The type is checked before the parent, so a bad type is reported even when the parent is
        // also missing. A null type fails here because knownType returns null for it.
        if (MetaOpsUtils.knownType(CONTROL_PACKAGE, controlType, ControlAp.class) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("未知的控件类型: %1$s",
                    "ControlValidation_0", RES_MODULE), controlType));
        }
        // A blank parentKey skips the parent check and is allowed.
        if (StringUtils.isNotBlank(parentKey) && MetaOpsUtils.findControl(subtree, parentKey) == null) {
            return ValidationResult.deny(String.format(ResManager.loadKDString("父容器不存在: %1$s",
                    "ControlValidation_1", RES_MODULE), parentKey));
        }
        return ValidationResult.allow();
    }

    /**
     * 校验结果：允许，或不允许及原因。
     */
    public static class ValidationResult {

        private final boolean allowed;
        private final String reason;

        private ValidationResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public static ValidationResult allow() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult deny(String reason) {
            return new ValidationResult(false, reason);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public String getReason() {
            return reason;
        }
    }
}
