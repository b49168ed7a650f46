/*
 * Request body for building metadata with AI. It carries the target app, an optional function
 * group and template form, and an artifact that may arrive either as JSON text or as an already
 * parsed object. Only getters are declared.
 */
package kd.bos.designer.ai.webapi;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

/**
 * AI 元数据建模请求（buildMeta）。
 */
public class BuildMetaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用 ID */
    @NotBlank
    private String bizAppId;
    /** 功能分组 ID，为空时取应用默认分组 */
    private String bizUnitId;
    /** 模板表单编码，可选 */
    private String templateNumber;
    /** RequirementArtifact：JSON 字符串或对象 */
    private Object artifact;

    public String getBizAppId() {
        return bizAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    /**
     * The artifact is typed Object because it can be a string or a parsed structure, so callers
     * must check its type before use.
     */
    public Object getArtifact() {
        return artifact;
    }
}
