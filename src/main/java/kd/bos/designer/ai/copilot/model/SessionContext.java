/*
 * Per-form session state. The form id and number are fixed at creation, while the schema text
 * starts as null and can be set and replaced later. MetaOpsEngine reads only the form id.
 */
package kd.bos.designer.ai.copilot.model;

/**
 * 一次元数据修改会话：目标表单及其结构文本。
 */
public class SessionContext {

    private final String formId;
    private final String formNumber;
    private String schemaContext;

    public SessionContext(String formId, String formNumber) {
        this.formId = formId;
        this.formNumber = formNumber;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getSchemaContext() {
        return schemaContext;
    }

    public void setSchemaContext(String schemaContext) {
        this.schemaContext = schemaContext;
    }
}
