/*
 * Holds one process-wide instance, created eagerly when the class loads, that owns a single
 * ProjectDAO and a single ExecutionService. Every caller of get() reaches the same two objects.
 */
package kd.bos.designer.ai.context;

import kd.bos.designer.ai.dao.ProjectDAO;
import kd.bos.designer.ai.service.ExecutionService;

/**
 * AI 建模中心上下文：项目查询 DAO 与建模执行服务。
 */
public final class AcceleratorContext {

    private static final AcceleratorContext INSTANCE = new AcceleratorContext();

    private final ProjectDAO projectDAO = new ProjectDAO();
    private final ExecutionService executionService = new ExecutionService();

    private AcceleratorContext() {
    }

    public static AcceleratorContext get() {
        return INSTANCE;
    }

    public ProjectDAO getProjectDAO() {
        return projectDAO;
    }

    public ExecutionService getExecutionService() {
        return executionService;
    }
}
