package kd.bos.designer.ai.copilot.model;

import java.io.Serializable;

/**
 * MetaOp 的操作目标：控件 key 及其所在的视图树。
 */
public class MetaTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 控件 key */
    private String controlKey;
    /** 控件所在的视图树，为空时取第一个含该控件的视图树 */
    private ElementType elementType;

    public String getControlKey() {
        return controlKey;
    }

    public ElementType getElementType() {
        return elementType;
    }

    /**
     * 控件所在的视图树。
     */
    public enum ElementType {
        /** PC 表单 */
        FORM,
        /** PC 列表 */
        LIST,
        /** 移动表单 */
        MOBILE_FORM,
        /** 移动列表 */
        MOBILE_LIST
    }
}
