/*
 * Process-wide singleton, created eagerly when the class loads, that gives every caller one shared
 * SchemaBuilder and one shared MetaOpsEngine, plus a factory for per-form SessionContext objects.
 */
package kd.bos.designer.ai.copilot.context;

import kd.bos.designer.ai.copilot.engine.MetaOpsEngine;
import kd.bos.designer.ai.copilot.model.SessionContext;

/**
 * 智能助手上下文：表单结构构建器、MetaOps 执行引擎与会话。
 */
public final class CopilotContext {

    private static final CopilotContext INSTANCE = new CopilotContext();

    private final SchemaBuilder schemaBuilder = new SchemaBuilder();
    private final MetaOpsEngine engine = new MetaOpsEngine();

    private CopilotContext() {
    }

    public static CopilotContext get() {
        return INSTANCE;
    }

    public SchemaBuilder getSchemaBuilder() {
        return schemaBuilder;
    }

    public MetaOpsEngine getEngine() {
        return engine;
    }

    /**
     * 为表单创建新的修改会话。
     */
    public SessionContext createSession(String formId, String formNumber) {
        // Each call returns a new session with no schema text set, and nothing here stores or
        // reuses it.
        return new SessionContext(formId, formNumber);
    }
}
