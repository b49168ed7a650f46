/*
 * Exposes five GET endpoints under the ai-meta mapping, each returning form or list metadata as
 * JSON text wrapped in a CustomApiResult. Every method first trims formId and rejects a blank
 * value or one longer than 36 characters with a "400" failure, before any lookup. The three form
 * endpoints call a service by name on a chosen app, defaulting to "bos", and pass its result
 * through as text. The two list endpoints read FormMetadataCache directly and serialize the object
 * with SerializationUtils. Any exception during the lookup becomes a "500" failure; the methods
 * share no state, so they can be called in any order.
 */
package kd.bos.designer.ai.webapi;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.web.DispatchServiceHelper;

/**
 * 开发门户通过开放 API 读取表单/列表元数据的下游实现。
 *
 * <ul>
 *   <li>{@code MetadataService.loadFormConfig}：表单配置（FormConfig）JSON</li>
 *   <li>{@code MetadataService.getControls}：控件元数据 JSON</li>
 *   <li>{@code DebugMetadataService.getFormMetadata}：表单元数据 JSON</li>
 *   <li>{@link FormMetadataCache#getListFormConfig}：列表表单配置 JSON</li>
 *   <li>{@link FormMetadataCache#getListMeta}：列表元数据 JSON</li>
 * </ul>
 */
@ApiController(value = "devportal", desc = "开发门户-表单元数据（表单/列表配置与元数据）")
@ApiMapping("/ai-meta")
public class GetFormMetadataApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Service and method names are resolved by string at call time, so they must match the target
     * service's names exactly.
     */
    private static final String SVC_METADATA = "MetadataService";
    private static final String SVC_DEBUG_METADATA = "DebugMetadataService";
    private static final String M_LOAD_FORM_CONFIG = "loadFormConfig";
    private static final String M_GET_CONTROLS = "getControls";
    private static final String M_GET_FORM_METADATA = "getFormMetadata";

    /**
     * 获取表单配置 loadFormConfig，可指定 appId（默认 bos）。
     */
    @ApiGetMapping(value = "/getFormConfig", desc = "获取表单配置 loadFormConfig")
    public CustomApiResult<@ApiResponseBody("表单配置 JSON 文本") String> getFormConfig(@ApiParam(value = "表单 formId", required = true) String formId,
             @ApiParam("应用编码，不传时默认 bos") String appId) {
        // Trimming first makes an all-space formId count as blank, and the 36-character limit then
        // applies to the trimmed text: a 36-character id sent with a space on each side is
        // accepted.
        String formIdTrim = StringUtils.trim(formId);
        if (StringUtils.isBlank(formIdTrim)) {
            return CustomApiResult.fail("400", "formId is null");
        }
        if (formIdTrim.length() > 36) {
            return CustomApiResult.fail("400", "formId cannot be longer than 36 characters");
        }
        // A null, empty or all-space appId falls back to "bos"; any other value is used in trimmed
        // form.
        String appIdUse = StringUtils.trim(appId);
        if (StringUtils.isBlank(appIdUse)) {
            appIdUse = "bos";
        }
        try {
            // The trimmed formId goes as the only element of the argument array.
            Object raw = DispatchServiceHelper.invokeBOSServiceByAppId(appIdUse, SVC_METADATA, M_LOAD_FORM_CONFIG, new Object[]{formIdTrim});
            String payload;
            // A null result still yields success, with an empty string as payload rather than a
            // failure.
            if (raw == null) {
                payload = "";
            } else if (raw instanceof CharSequence) {
                payload = raw.toString();
            } else {
                payload = String.valueOf(raw);
            }
            return CustomApiResult.success(payload);
        } catch (Exception ex) {
            // Falling back to the class name ensures the failure always carries non-null text,
            // e.g. a NullPointerException with no message reports its class name.
            String msg = ex.getMessage();
            return CustomApiResult.fail("500", msg != null ? msg : ex.getClass().getName());
        }
    }

    /**
     * 获取表单控件元数据 getControls，可指定 appId（默认 bos）。
     */
    @ApiGetMapping(value = "/getControl", desc = "获取表单控件元数据 getControls")
    public CustomApiResult<@ApiResponseBody("控件元数据 JSON 文本") String> getControl(@ApiParam(value="表单 formId", required = true) String formId,
             @ApiParam("应用编码，不传时默认 bos") String appId) {
        // Same checks as getFormConfig; only the dispatched method name differs.
        String formIdTrim = StringUtils.trim(formId);
        if (StringUtils.isBlank(formIdTrim)) {
            return CustomApiResult.fail("400", "formId is null");
        }
        if (formIdTrim.length() > 36) {
            return CustomApiResult.fail("400", "formId cannot be longer than 36 characters");
        }
        // The app used for dispatch defaults to "bos" exactly as in getFormConfig.
        String appIdUse = StringUtils.trim(appId);
        if (StringUtils.isBlank(appIdUse)) {
            appIdUse = "bos";
        }
        try {
            // Calls getControls on MetadataService of the chosen app.
            Object raw = DispatchServiceHelper.invokeBOSServiceByAppId(appIdUse, SVC_METADATA, M_GET_CONTROLS, new Object[]{formIdTrim});
            String payload;
            if (raw == null) {
                payload = "";
            } else if (raw instanceof CharSequence) {
                payload = raw.toString();
            } else {
                payload = String.valueOf(raw);
            }
            return CustomApiResult.success(payload);
        } catch (Exception ex) {
            // Same message-or-class-name fallback as in getFormConfig.
            String msg = ex.getMessage();
            return CustomApiResult.fail("500", msg != null ? msg : ex.getClass().getName());
        }
    }

    /**
     * 获取表单元数据 getFormMetadata，可指定 appId（默认 bos）。
     */
    @ApiGetMapping(value = "/getFormMetadata", desc = "获取表单元数据 getFormMetadata")
    public CustomApiResult<@ApiResponseBody("表单元数据 JSON 文本") String> getFormMetadata(@ApiParam(value = "表单 formId", required = true) String formId,
             @ApiParam("应用编码，不传时默认 bos") String appId) {
        String formIdTrim = StringUtils.trim(formId);
        if (StringUtils.isBlank(formIdTrim)) {
            return CustomApiResult.fail("400", "formId is null");
        }
        if (formIdTrim.length() > 36) {
            return CustomApiResult.fail("400", "formId cannot be longer than 36 characters");
        }
        // The app default rule is the same as in the other form endpoints.
        String appIdUse = StringUtils.trim(appId);
        if (StringUtils.isBlank(appIdUse)) {
            appIdUse = "bos";
        }
        try {
            // Unlike the other two form endpoints, this one dispatches to DebugMetadataService
            // rather than MetadataService.
            Object raw = DispatchServiceHelper.invokeBOSServiceByAppId(appIdUse, SVC_DEBUG_METADATA, M_GET_FORM_METADATA,
                    new Object[]{formIdTrim});
            String payload;
            // A null result is again reported as success with an empty payload.
            if (raw == null) {
                payload = "";
            } else if (raw instanceof CharSequence) {
                payload = raw.toString();
            } else {
                payload = String.valueOf(raw);
            }
            return CustomApiResult.success(payload);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            return CustomApiResult.fail("500", msg != null ? msg : ex.getClass().getName());
        }
    }

    /**
     * 获取列表表单配置 getListFormConfig。
     */
    @ApiGetMapping(value = "/getListFormConfig", desc = "获取列表表单配置 getListFormConfig")
    public CustomApiResult<@ApiResponseBody("列表 FormConfig JSON 文本") String> getListFormConfig(@ApiParam(value = "单据/列表所在表单 formId", required = true) String formId) {
        // The list endpoints take no appId; they read FormMetadataCache in the current process
        // instead of dispatching to an app.
        String formIdTrim = StringUtils.trim(formId);
        if (StringUtils.isBlank(formIdTrim)) {
            return CustomApiResult.fail("400", "formId is null");
        }
        if (formIdTrim.length() > 36) {
            return CustomApiResult.fail("400", "formId cannot be longer than 36 characters");
        }
        try {
            // Typed as Object so that only the null check and JSON serialization below depend on
            // the returned value.
            Object formConfig = FormMetadataCache.getListFormConfig(formIdTrim);
            // A null config gives an empty payload; otherwise SerializationUtils turns the object
            // into JSON text.
            String payload = formConfig == null ? "" : SerializationUtils.toJsonString(formConfig);
            return CustomApiResult.success(payload);
        } catch (Exception ex) {
            // Errors from the cache lookup and from serialization both land here as "500".
            String msg = ex.getMessage();
            return CustomApiResult.fail("500", msg != null ? msg : ex.getClass().getName());
        }
    }

    /**
     * 获取列表元数据 getListMeta。
     */
    @ApiGetMapping(value = "/getListMeta", desc = "获取列表元数据 getListMeta")
    public CustomApiResult<@ApiResponseBody("列表元数据 JSON 文本") String> getListMeta(@ApiParam(value = "单据/列表所在表单 formId", required = true) String formId) {
        // Same formId checks as the other endpoints, with no appId default.
        String formIdTrim = StringUtils.trim(formId);
        if (StringUtils.isBlank(formIdTrim)) {
            return CustomApiResult.fail("400", "formId is null");
        }
        if (formIdTrim.length() > 36) {
            return CustomApiResult.fail("400", "formId cannot be longer than 36 characters");
        }
        try {
            Object listMeta = FormMetadataCache.getListMeta(formIdTrim);
            // A null list meta gives an empty payload; otherwise the object is serialized to JSON.
            String payload = listMeta == null ? "" : SerializationUtils.toJsonString(listMeta);
            return CustomApiResult.success(payload);
        } catch (Exception ex) {
            // The failure text follows the same message-or-class-name rule as every endpoint here.
            String msg = ex.getMessage();
            return CustomApiResult.fail("500", msg != null ? msg : ex.getClass().getName());
        }
    }
}
