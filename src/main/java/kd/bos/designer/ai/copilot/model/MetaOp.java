/*
 * Serializable carrier for one edit operation, with only getters and no declared constructor.
 * MetaOpsEngine reads its op, target, prop and value to perform a set_prop.
 */
package kd.bos.designer.ai.copilot.model;

import java.io.Serializable;

/**
 * 一条元数据修改操作，如 {op:"set_prop", target:{controlKey:"billno"}, prop:"visible", value:"11"}。
 */
public class MetaOp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 操作类型，支持 set_prop */
    private String op;
    /** 操作目标 */
    private MetaTarget target;
    /** 属性名 */
    private String prop;
    /** 属性值 */
    private Object value;

    public String getOp() {
        return op;
    }

    public MetaTarget getTarget() {
        return target;
    }

    public String getProp() {
        return prop;
    }

    public Object getValue() {
        return value;
    }
}
