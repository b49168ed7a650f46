/*
 * Request body for creating a simple page. It names the new form and its model type and app, and
 * optionally gives the group, parent or template form, entity, inheritance mode and layout type.
 * Only getters are declared. The three @NotBlank fields are checked only where bean validation is
 * run on the object.
 */
package kd.bos.designer.ai.webapi;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

/**
 * 简单页面创建请求（createPage）。
 */
public class CreatePageModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 表单编码 */
    @NotBlank
    private String formNumber;
    /** 表单名称 */
    @NotBlank
    private String formName;
    /** 模型类型 */
    private String modelType;
    /** 应用 ID */
    @NotBlank
    private String bizAppId;
    /** 参数表单类型（modelType 为 ParameterFormModel 时必填） */
    private String paraType;
    /** 功能分组 ID，为空时取应用默认分组 */
    private String bizUnitId;
    /** 继承的父表单 ID 或编码 */
    private String parentFormId;
    /** 模板表单编码 */
    private String templateNumber;
    /** 实体 ID（布局与打印模板必填） */
    private String entityId;
    /** 实体名称 */
    private String entityName;
    /** 继承方式，默认 extapp */
    private String inheritType;
    /** 布局页面类型：Empty 为空白布局，其余为原始布局 */
    private String pageType;

    public String getFormNumber() {
        return formNumber;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * modelType has no default or constraint here, so it may come back null.
     */
    public String getModelType() {
        return modelType;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    /**
     * The rule that paraType is required for ParameterFormModel has no annotation in this class,
     * so nothing here enforces it.
     */
    public String getParaType() {
        return paraType;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    /**
     * Like paraType, the requirement on entityId for layouts and print templates is not expressed
     * as a constraint and must be checked by the caller.
     */
    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getInheritType() {
        return inheritType;
    }

    public String getPageType() {
        return pageType;
    }
}
