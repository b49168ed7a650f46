/*
 * Non-instantiable holder for ApplyResult, the immutable outcome of MetaOpsEngine.apply. ok
 * carries no error, fail carries the message, and isSuccess tells the two apart.
 */
package kd.bos.designer.ai.copilot.model;

/**
 * MetaOps 执行结果。
 */
public final class MetaOpsResult {

    private MetaOpsResult() {
    }

    /**
     * 一次 apply 的结果：成功，或失败及原因。
     */
    public static class ApplyResult {

        private final boolean success;
        private final String error;

        /**
         * Private, so results come only from ok or fail, which keeps success paired with a null
         * error.
         */
        private ApplyResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }

        public static ApplyResult ok() {
            return new ApplyResult(true, null);
        }

        public static ApplyResult fail(String error) {
            return new ApplyResult(false, error);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }
    }
}
