/*
 * Request body for modifying a form's metadata: the target form ID and the list of MetaOp
 * operations. Neither field has a validation constraint, so either may be null.
 */
package kd.bos.designer.ai.webapi;

import java.io.Serializable;
import java.util.List;

import kd.bos.designer.ai.copilot.model.MetaOp;

/**
 * 元数据修改请求（modifyMeta）。
 */
public class ModifyMetaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 表单 ID */
    private String formId;
    /** MetaOps 操作列表 */
    private List<MetaOp> ops;

    public String getFormId() {
        return formId;
    }

    public List<MetaOp> getOps() {
        return ops;
    }
}
