/*
 * Data carrier for the AI's modelling plan, which ExecutionService turns into forms. Collections
 * start empty instead of null, and each form spec defaults to a bill form model when no modelType
 * is given.
 */
package kd.bos.designer.ai.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * AI 规划好的建模清单：{"forms": [{"number", "name", "modelType", "fields": [{"key", "name", "type", "mustInput"}]}]}。
 */
public class RequirementArtifact {

    /**
     * The getter returns this list itself, not a copy.
     */
    private List<FormSpec> forms = new ArrayList<>();

    public List<FormSpec> getForms() {
        return forms;
    }

    /**
     * 待创建的表单。
     */
    public static class FormSpec {

        private String number;
        private String name;
        /** 模型类型，默认 BillFormModel */
        private String modelType = "BillFormModel";
        private List<FieldSpec> fields = new ArrayList<>();

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getModelType() {
            return modelType;
        }

        public List<FieldSpec> getFields() {
            return fields;
        }
    }

    /**
     * 单据头上待添加的字段，type 为字段类型简名，如 TextField。
     */
    public static class FieldSpec {

        private String key;
        private String name;
        private String type;
        /**
         * False unless set.
         */
        private boolean mustInput;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isMustInput() {
            return mustInput;
        }
    }
}
