/*
 * Exposes the AI modelling endpoints: look up the developer ISV, business clouds and apps, and
 * forms; read a form's structure; create forms; and apply metadata edits. Reads go through
 * AcceleratorContext's project DAO or CopilotContext's schema builder. buildMeta and createPage
 * share one order of steps: check that the app accepts new forms, then resolve the function group
 * with resolveBizUnitId. buildMeta hands a parsed RequirementArtifact to the execution service.
 * createPage builds a params map, creates and saves the form through DesignerData in one
 * transaction, and links the form to its app and group. Every endpoint returns CustomApiResult and
 * turns exceptions into fail codes instead of throwing.
 */
package kd.bos.designer.ai.webapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ai.context.AcceleratorContext;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.model.dto.RequirementArtifact;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.isv.ISVService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>AI 建模中心 OpenAPI。</p>
 *
 * <ul>
 *   <li>{@code /getDevInfo}：查询开发商 ISV 标识</li>
 *   <li>{@code /bizApps}：查询业务云与应用</li>
 *   <li>{@code /queryForms} / {@code /queryFormsByApp} / {@code /getFormSchema}：查询表单及表单结构</li>
 *   <li>{@code /buildMeta}：按 RequirementArtifact 执行元数据建模</li>
 *   <li>{@code /createPage}：简单页面创建（继承 / 基于模板 / 空白），不使用 Artifact</li>
 *   <li>{@code /modifyMeta}：按 MetaOps 列表修改已有表单元数据</li>
 * </ul>
 */
@ApiController(value = "devportal", desc = "AI 建模中心")
@ApiMapping("/ai-meta")
public class AIMetaBuilder implements Serializable {

    /**
     * The class implements Serializable, so it declares a fixed serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A java.util.logging logger shared by all endpoints. Every message starts with the class tag
     * so the lines can be grepped together.
     */
    private static final Logger LOG = Logger.getLogger(AIMetaBuilder.class.getName());
    /**
     * The resource project name passed to every ResManager.loadKDString call. The localized
     * messages are looked up under this project together with each message key.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * One shared Jackson mapper used only by parseArtifact. It is never reconfigured after
     * construction, so sharing it across concurrent requests for readValue and writeValueAsString
     * follows Jackson's thread-safety contract.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // ─────────────────────────────────────────────────────────────
    // 查询开发商信息与标识
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>查询当前数据中心注册的开发商 ISV 标识,并标明是否为标准开发商。</p>
     *
     * @return 开发商信息
     */
    @ApiGetMapping(value = "/getDevInfo", desc = "查询开发商 ISV 标识及命名规则")
    public CustomApiResult<@ApiResponseBody("开发商信息") Map<String, Object>> getDevInfo() {
        try {
            Map<String, Object> info = new LinkedHashMap<>();
            String isvNumber = ISVService.getISVInfo().getId();
            info.put("isvNumber", isvNumber);
            // "standard" defaults to false and is switched on only when the ISV id matches one of
            // the two identifiers below. The comparison ignores case, so "KDXK" also counts.
            info.put("standard", false);
            if (isvNumber.equalsIgnoreCase("kingdee") || isvNumber.equalsIgnoreCase("kdxk")) {
                info.put("standard", true);
            }
            return CustomApiResult.success(info);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] getDevInfo exception", e);
            return CustomApiResult.fail("ERROR", e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 查询业务云与应用
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>查询业务云与应用列表,用于辅助选择业务云与应用(获取 bizAppId)。支持按业务云名称、应用名称进行模糊查询过滤；产出 bizAppId 供
     * buildMeta / createPage 使用,指定要在哪个应用里创建表单。</p>
     *
     * @param cloudName 业务云名称关键词(可选,模糊匹配)
     * @param appName   应用名称关键词(可选,模糊匹配)
     * @return 业务云与应用列表
     */
    @ApiGetMapping(value = "/bizApps", desc = "查询业务云与应用列表")
    public CustomApiResult<@ApiResponseBody("业务云列表") List<Map<String, Object>>> queryBizApps(
            @ApiParam("业务云名称关键词，模糊匹配，空则不过滤") String cloudName,
            @ApiParam("应用名称关键词，模糊匹配，空则不过滤") String appName) {

        LOG.info("[AIMetaBuilder] queryBizApps: cloudName=" + cloudName + ", appName=" + appName);

        try {
            // Blank keywords become null, and the DAO is handed null to mean "no filter".
            // Non-blank keywords are trimmed first.
            List<Map<String, Object>> clouds = AcceleratorContext.get().getProjectDAO().queryBizApps(
                    blank(cloudName) ? null : cloudName.trim(),
                    blank(appName) ? null : appName.trim());
            int cloudCount = clouds.size();
            // The app total is used only for the log line. A cloud whose "apps" entry is missing
            // or is not a List counts as 0 and does not throw.
            int appCount = clouds.stream()
                    .mapToInt(c -> {
                        Object apps = c.get("apps");
                        return apps instanceof List ? ((List<?>) apps).size() : 0;
                    })
                    .sum();
            LOG.info("[AIMetaBuilder] queryBizApps completed: cloudCount=" + cloudCount + ", appCount=" + appCount);
            return CustomApiResult.success(clouds);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] queryBizApps exception", e);
            return CustomApiResult.fail("QUERY_ERROR", String.format(
                    ResManager.loadKDString("查询失败: %1$s", "AIMetaBuilder_4", BOS_DESIGNER_AI),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 执行 AI 元数据建模
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>根据 AI 规划好的 Artifact 清单，执行元数据建模。</p>
     *
     * <p>bizUnitId 为空或在应用中不存在时,自动取应用的默认功能分组;artifact 可为 JSON 字符串或
     * 可序列化为 {@link RequirementArtifact} 的对象。</p>
     *
     * @param model 建模请求
     * @return 建模结果
     */
    @ApiPostMapping(value = "/buildMeta", desc = "执行 AI 元数据建模")
    public CustomApiResult<@ApiResponseBody("建模结果") Map<String, Object>> buildMeta(
            @NotNull @Valid @ApiRequestBody("建模请求") BuildMetaModel model) {

        LOG.info("[AIMetaBuilder] buildMeta: bizAppId=" + model.getBizAppId()
                + ", bizUnitId=" + model.getBizUnitId()
                + ", template=" + model.getTemplateNumber());

        // traceId is appended to the failure messages and to the success map, so a caller can
        // match a response with the server logs.
        String traceId = RequestContext.get().getTraceId();

        // 应用不允许添加表单时直接拒绝
        String bizAppId = model.getBizAppId().trim();
        // This permission check comes first, before the function group or the artifact is touched,
        // so a disallowed app is rejected without any lookups. A non-null return is the reason for
        // the rejection.
        String addFormError = MetadataUtil.checkCanAddForm(bizAppId);
        if (addFormError != null) {
            return CustomApiResult.fail("NOT_ALLOWED", addFormError + " [traceId=" + traceId + "]");
        }

        // bizUnitId 校验: 为空时尝试从应用元数据自动获取
        String bizUnitId = resolveBizUnitId(bizAppId, model.getBizUnitId());
        // resolveBizUnitId returns null only when no id was passed and the app has no function
        // groups, or when its lookup failed. Either way nothing can be created, so the call stops
        // here.
        if (bizUnitId == null) {
            return CustomApiResult.fail("NO_BIZ_UNIT",
                    String.format(ResManager.loadKDString("bizUnitId 为空且无法自动获取应用功能分组，请手动指定 bizUnitId [traceId=%1$s]",
                            "AIMetaBuilder_12", BOS_DESIGNER_AI), traceId));
        }
        LOG.info("[AIMetaBuilder] buildMeta resolved bizUnitId: " + bizUnitId);

        // 解析 Artifact JSON → RequirementArtifact 对象
        RequirementArtifact artifact;
        try {
            // parseArtifact reports every bad input as IllegalArgumentException: null, an empty
            // string or failed Jackson mapping. Catching only that type keeps these as
            // INVALID_ARTIFACT rather than EXECUTION_ERROR.
            artifact = parseArtifact(model.getArtifact());
        } catch (IllegalArgumentException e) {
            return CustomApiResult.fail("INVALID_ARTIFACT",
                    e.getMessage() + " [traceId=" + traceId + "]");
        }

        // 调用引擎执行建模
        try {
            // A blank templateNumber is passed as null, the same convention as the query
            // endpoints. The service's own IllegalArgumentException is treated as an artifact
            // problem below, and any other exception as an execution error.
            Map<String, Object> result = AcceleratorContext.get().getExecutionService().executePlan(
                    artifact,
                    bizAppId,
                    bizUnitId,
                    blank(model.getTemplateNumber()) ? null : model.getTemplateNumber().trim()
            );
            // traceId is added to the result map returned by the service, so that map must accept
            // new entries.
            result.put("traceId", traceId);
            return CustomApiResult.success(result);
        } catch (IllegalArgumentException e) {
            LOG.warning("[AIMetaBuilder] buildMeta param validation failed: " + e.getMessage());
            return CustomApiResult.fail("INVALID_ARTIFACT", e.getMessage() + " [traceId=" + traceId + "]");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] buildMeta exception: bizAppId=" + model.getBizAppId(), e);
            return CustomApiResult.fail("EXECUTION_ERROR", String.format(
                    ResManager.loadKDString("建模执行异常: %1$s", "AIMetaBuilder_5", BOS_DESIGNER_AI),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + " [traceId=" + traceId + "]");
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 简单页面创建（本地化）
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>简单页面创建入口,不使用 RequirementArtifact。直接调用 DesignerData 完成页面创建,
     * 支持继承创建、基于模板创建与空白创建。</p>
     *
     * <p>创建前经 {@link MetadataUtil#checkCanAddForm} 校验应用是否允许添加表单。</p>
     *
     * @param model 创建请求
     * @return 创建结果
     */
    @ApiPostMapping(value = "/createPage", desc = "简单页面创建（不使用 Artifact）")
    public CustomApiResult<@ApiResponseBody("创建结果") Map<String, Object>> createPage(
            @NotNull @Valid @ApiRequestBody("创建请求") CreatePageModel model) {

        LOG.info("[AIMetaBuilder] createPage: formNumber=" + model.getFormNumber()
                + ", formName=" + model.getFormName()
                + ", modelType=" + model.getModelType()
                + ", bizAppId=" + model.getBizAppId());

        String traceId = RequestContext.get().getTraceId();

        // 应用不允许添加表单时直接拒绝
        String bizAppId = model.getBizAppId().trim();
        String addFormError = MetadataUtil.checkCanAddForm(bizAppId);
        if (addFormError != null) {
            return CustomApiResult.fail("NOT_ALLOWED", addFormError + " [traceId=" + traceId + "]");
        }

        // 1. 校验 modelType
        if (blank(model.getModelType())) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("modelType 不能为空", "AIMetaBuilder_13", BOS_DESIGNER_AI));
        }

        // The number is lowercased with Locale.ENGLISH, so the result does not depend on the
        // server's default locale. For example, "AB_Form1" becomes "ab_form1", which then matches
        // the lowercase-only pattern in validateFormNumber.
        String number = model.getFormNumber().trim().toLowerCase(Locale.ENGLISH);
        // The value returned by DevportalUtil.autoIsvNumber replaces the input before validation.
        // The length, pattern and duplicate checks, and the returned formNumber, therefore all use
        // the adjusted value.
        number = autoIsvNumber(number);
        String name = model.getFormName().trim();
        String modelType = model.getModelType().trim();

        // 2. ParameterFormModel 别名解析
        if ("ParameterFormModel".equals(modelType)) {
            if (blank(model.getParaType())) {
                return CustomApiResult.fail("INVALID_PARAM",
                        ResManager.loadKDString("ParameterFormModel 必须指定 paraType（ParameterFormModel_public/ParameterFormModel_application/ParameterFormModel_bill）",
                                "AIMetaBuilder_14", BOS_DESIGNER_AI));
            }
            // ParameterFormModel is only an alias. From here on the concrete paraType is the model
            // type, so the print and layout checks, the params map and the result all see the
            // resolved name.
            modelType = model.getParaType().trim();
        }

        // 3. PrintModel 特殊校验
        boolean isPrint = "PrintModel".equals(modelType);

        // 4. 编码校验
        String validErr = validateFormNumber(number, isPrint);
        // Validation runs only after the alias is resolved, because isPrint chooses the length
        // limit: 36 characters for print templates, 25 for other forms.
        if (validErr != null) {
            return CustomApiResult.fail("INVALID_NUMBER", validErr);
        }

        // 5. bizUnitId 校验: 为空时尝试从应用元数据自动获取（与 buildMeta 对齐）
        String bizUnitId = resolveBizUnitId(bizAppId, model.getBizUnitId());
        // Same fallback as buildMeta: an unknown or missing bizUnitId is replaced by the app's
        // default group where one exists.
        if (bizUnitId == null) {
            return CustomApiResult.fail("NO_BIZ_UNIT",
                    String.format(ResManager.loadKDString("bizUnitId 为空且无法自动获取应用功能分组，请手动指定 bizUnitId [traceId=%1$s]",
                            "AIMetaBuilder_12", BOS_DESIGNER_AI), traceId));
        }
        LOG.info("[AIMetaBuilder] createPage resolved bizUnitId: " + bizUnitId);

        // 6. 构建 params Map
        // These four keys are always sent to DesignerData. The branches below add parentId,
        // inheritType, devType, entityId, entityName, islayout and isRuntime as each case needs.
        Map<String, Object> params = new HashMap<>();
        params.put("modelType", modelType);
        params.put("id", number);
        params.put("name", name);
        params.put("bizappid", bizAppId);

        // 6. 互斥校验: parentFormId vs templateNumber
        if (!blank(model.getParentFormId()) && !blank(model.getTemplateNumber())) {
            // Inheriting from a parent and using a template both write "parentId" into params.
            // Rejecting the pair keeps one from silently overwriting the other.
            return CustomApiResult.fail("CONFLICT_PARAM",
                    ResManager.loadKDString("parentFormId 和 templateNumber 不能同时指定，请选择继承创建或模板创建其中之一",
                            "AIMetaBuilder_15", BOS_DESIGNER_AI));
        }

        // 7. layout 特殊处理
        if (isLayoutType(modelType) && blank(model.getEntityId())) {
            // Layout and print models are built for an existing entity, so entityId is required
            // for them before anything is loaded or written.
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("布局模型（layoutpc/layoutmobile）必须提供 entityId",
                            "AIMetaBuilder_16", BOS_DESIGNER_AI));
        }

        // 8. PrintModel 特殊处理
        if (isPrint && blank(model.getEntityId())) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("打印模板必须提供 entityId",
                            "AIMetaBuilder_17", BOS_DESIGNER_AI));
        }

        // 9. 继承创建
        if (!blank(model.getParentFormId())) {
            String parentId = model.getParentFormId().trim();
            // The first lookup treats parentFormId as a bos_formmeta primary key and reads only id
            // and type from the cache.
            DynamicObject parentForm = BusinessDataServiceHelper.loadSingleFromCache(
                    parentId, "bos_formmeta", "id,type");

            // Fallback: 如果按 ID 找不到，尝试按编码查找
            if (parentForm == null) {
                // If nothing is found by id, the value is tried as a form number. When that
                // matches, parentId is replaced with the real id, so params always carry an id and
                // never a number.
                DynamicObject[] found = BusinessDataServiceHelper.load("bos_formmeta", "id,type", new QFilter[]{
                        new QFilter("number", "=", parentId)
                });
                if (found != null && found.length > 0) {
                    parentForm = found[0];
                    parentId = parentForm.getString("id");
                    LOG.info("[AIMetaBuilder] createPage: resolved parentFormId from number '" + model.getParentFormId().trim() + "' to id '" + parentId + "'");
                }
            }

            if (parentForm == null) {
                return CustomApiResult.fail("PARENT_NOT_FOUND",
                        String.format(ResManager.loadKDString("父表单 %1$s 不存在（已尝试按 ID 和编码查找）",
                                "AIMetaBuilder_18", BOS_DESIGNER_AI), model.getParentFormId().trim()));
            }

            Object typeObj = parentForm.get("type");
            // A parent whose type field reads "2" marks the new form with devType "2". The
            // template branch applies the same rule.
            if (typeObj != null && "2".equals(typeObj.toString())) {
                params.put("devType", "2");
            }

            // inheritType defaults to "extapp". Only that mode is limited to one extension per
            // ISV.
            String inheritType = blank(model.getInheritType()) ? "extapp" : model.getInheritType().trim();
            if ("extapp".equals(inheritType)) {
                try {
                    // Any count other than "0" means this ISV already has a parallel extension of
                    // the parent, and the call is rejected.
                    String count = DevportalUtil.getParallelExtCountByIsv(
                            parentId, "bos_formmeta", "parentid");
                    if (!"0".equals(count)) {
                        return CustomApiResult.fail("EXT_LIMIT",
                                ResManager.loadKDString("该页面仅可扩展1次，当前 ISV 已存在扩展",
                                        "AIMetaBuilder_19", BOS_DESIGNER_AI));
                    }
                } catch (Exception ex) {
                    // If the count lookup itself fails, the check is skipped and creation
                    // continues. Only a successful non-zero count blocks the call.
                    LOG.warning("[AIMetaBuilder] createPage: parallel extension check failed: " + ex.getMessage());
                }
            }

            // parentId and inheritType are recorded only on the inheritance path. The template
            // path below sets parentId but never inheritType.
            params.put("parentId", parentId);
            params.put("inheritType", inheritType);
        }

        // 10. 模板创建
        if (!blank(model.getTemplateNumber())) {
            String tplNumber = model.getTemplateNumber().trim();
            // Templates are looked up only by number, unlike parents, which are tried by id first.
            DynamicObject tplForm = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_formmeta", "id,number,type",
                    new QFilter[]{new QFilter("number", "=", tplNumber)});
            if (tplForm == null) {
                return CustomApiResult.fail("TEMPLATE_NOT_FOUND",
                        String.format(ResManager.loadKDString("模板 %1$s 不存在",
                                "AIMetaBuilder_20", BOS_DESIGNER_AI), tplNumber));
            }
            // The template's id goes into the same "parentId" key that the inheritance path uses.
            // The earlier conflict check ensures only one of the two paths ever sets it.
            params.put("parentId", tplForm.getString("id"));
            Object tplTypeObj = tplForm.get("type");
            if (tplTypeObj != null && "2".equals(tplTypeObj.toString())) {
                params.put("devType", "2");
            }
        }

        // 11. 调用 DesignerData 创建 + 保存
        DesignerData designerData = new DesignerData();
        String formId;

        // Creation, save and the form-to-group link all run in one required transaction. A failed
        // save marks it for rollback before returning, and any exception marks it for rollback in
        // the catch below, before the transaction is closed.
        kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.required();
        try {
            Map<String, Object> content;

            if (isLayoutType(modelType)) {
                // layout 特殊处理
                String entityId = blank(model.getEntityId()) ? null : model.getEntityId().trim();

                // 报表类型实体校验
                if ("layoutpc".equalsIgnoreCase(modelType) && entityId != null && !entityId.isEmpty()) {
                    try {
                        // Only layoutpc is checked against report entities. If the entity's
                        // metadata cannot be loaded, the check is skipped instead of failing the
                        // call. This return happens before any content is created, so there is
                        // nothing to roll back.
                        Map<String, Object> entityForm = kd.bos.metadata.dao.MetadataDao
                                .loadDesignerMetadata(entityId);
                        if (entityForm != null) {
                            Object entityModelType = entityForm.get("modelType");
                            if ("ReportModel".equals(entityModelType) || "ReportListModel".equals(entityModelType)) {
                                return CustomApiResult.fail("REPORT_NO_LAYOUT",
                                        ResManager.loadKDString("报表类型的实体不允许生成PC布局",
                                                "AIMetaBuilder_21", BOS_DESIGNER_AI));
                            }
                        }
                    } catch (Exception e) {
                        // 获取实体信息失败时跳过报表类型校验
                    }
                }

                // Both flags are set for every layout model, whether pageType produces a blank or
                // an original layout.
                params.put("islayout", Boolean.TRUE);
                params.put("isRuntime", Boolean.TRUE);

                if (entityId != null) {
                    params.put("entityId", entityId);
                }

                String pageType = model.getPageType();
                // pageType is compared ignoring case, so "empty" also produces a blank layout.
                // Null or any other value produces the original layout.
                if ("Empty".equalsIgnoreCase(pageType)) {
                    // 空白布局
                    content = designerData.createBlankModel(params);
                } else {
                    // 原始布局（默认）
                    content = designerData.createOriginalLayout(params);
                }
            } else if (isPrint) {
                // 打印模板
                if (!blank(model.getEntityId())) {
                    params.put("entityId", model.getEntityId().trim());
                }
                // Print models take only entityId. entityName is used solely by the plain-model
                // branch.
                content = designerData.createPrintModel(params);
            } else {
                // 普通模型
                if (!blank(model.getEntityId())) {
                    params.put("entityId", model.getEntityId().trim());
                }
                if (!blank(model.getEntityName())) {
                    params.put("entityName", model.getEntityName().trim());
                }
                // Every model type other than layouts and print models, including the resolved
                // parameter types, is built with createBlankModel.
                content = designerData.createBlankModel(params);
            }

            // The id generated for the new metadata is read before saving. The serialization
            // fallback and the relation row both depend on it.
            formId = (String) content.get("id");

            Map<String, Object> saveResult;
            try {
                // The flag passed to save comes before any check of the result, and the "success"
                // key of the returned map decides the outcome below.
                saveResult = designerData.save(content, true);
            } catch (Exception saveEx) {
                // 序列化异常时校验元数据是否已落库，已落库则视为保存成功
                if (formId != null && isNotSerializableException(saveEx)) {
                    // A NotSerializableException anywhere in the cause chain may come after the
                    // metadata was already written. Reading the form back decides whether this
                    // counts as a success or the original error is thrown again.
                    LOG.warning("[AIMetaBuilder] createPage: caught serialization exception during save,"
                            + " verifying persistence. formId=" + formId + ", error=" + saveEx.getMessage());
                    Object persisted = null;
                    try {
                        persisted = kd.bos.metadata.dao.MetadataDao.readMeta(formId, kd.bos.metadata.dao.MetaCategory.Form);
                    } catch (Exception readEx) {
                        LOG.warning("[AIMetaBuilder] createPage: readMeta verification failed: " + readEx.getMessage());
                    }
                    if (persisted == null) {
                        // 确实未落库，抛出原始异常
                        throw saveEx;
                    }
                    LOG.info("[AIMetaBuilder] createPage: metadata verified persisted despite serialization error.");
                    // A readable form is taken as proof of persistence, and a minimal map with
                    // success=true stands in for the real save result.
                    saveResult = new HashMap<>();
                    saveResult.put("success", Boolean.TRUE);
                } else {
                    throw saveEx;
                }
            }

            // A missing or non-TRUE "success" marks the transaction for rollback, so the relation
            // row is never written for a failed save.
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                tx.markRollback();
                String detail = describeCreatePageSaveFailure(saveResult);
                LOG.log(Level.SEVERE, "[AIMetaBuilder] createPage save failed, full result: " + saveResult);
                return CustomApiResult.fail("SAVE_FAILED",
                        String.format(ResManager.loadKDString("页面保存失败: %1$s [traceId=%2$s]",
                                "AIMetaBuilder_22", BOS_DESIGNER_AI), detail, traceId));
            }

            // 保存表单与应用功能分组的关联
            DynamicObject relForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
            // The relation row links the new form to both the app and the resolved function group.
            // It is saved inside the same transaction as the form.
            relForm.set("bizapp", bizAppId);
            relForm.set("bizunit", bizUnitId);
            relForm.set("form", formId);
            SaveServiceHelper.save(new DynamicObject[]{relForm});
        } catch (Exception ex) {
            // Exceptions from creation, save, the rethrown serialization case and the relation
            // save all roll back what was written and become EXECUTION_ERROR with the traceId.
            tx.markRollback();
            LOG.log(Level.SEVERE, "[AIMetaBuilder] createPage exception", ex);
            return CustomApiResult.fail("EXECUTION_ERROR", String.format(
                    ResManager.loadKDString("页面创建异常: %1$s [traceId=%2$s]",
                            "AIMetaBuilder_23", BOS_DESIGNER_AI),
                    ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName(), traceId));
        } finally {
            tx.close();
        }

        // 12. PrintModel 特殊后处理
        if (isPrint) {
            try {
                // Post-processing runs after the transaction block and only for print models. The
                // service is created by type name and used only if it implements
                // IFormDesignService. Any failure here is only logged, and the page is still
                // reported as created.
                Object svc = kd.bos.dataentity.TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
                if (svc instanceof kd.bos.service.IFormDesignService) {
                    Map<String, Object> tplResult = new HashMap<>();
                    tplResult.put("success", Boolean.TRUE);
                    tplResult.put("formid", formId);
                    ((kd.bos.service.IFormDesignService) svc).afterCreateTpl(tplResult);
                }
            } catch (Exception ex) {
                LOG.warning("[AIMetaBuilder] createPage: print template post-processing failed: " + ex.getMessage());
            }
        }

        // 13. 记录操作日志
        try {
            // The operation log is best effort. A failure here is logged at warning level and does
            // not change the successful response.
            AppUtils.addOpLog("bos_formmeta", "save", "bos_formmeta", "1",
                    ResManager.loadKDString("保存", "AIMetaBuilder_25", BOS_DESIGNER_AI),
                    ResManager.loadKDString("AI创建页面", "AIMetaBuilder_26", BOS_DESIGNER_AI));
        } catch (Exception ex) {
            LOG.warning("[AIMetaBuilder] createPage: failed to record operation log: " + ex.getMessage());
        }

        // 14. 构建返回结果
        Map<String, Object> result = new LinkedHashMap<>();
        // The result echoes the values actually used, not the raw request: the adjusted lowercase
        // number, the resolved model type and the resolved bizUnitId.
        result.put("success", true);
        result.put("formId", formId);
        result.put("formNumber", number);
        result.put("formName", name);
        result.put("modelType", modelType);
        result.put("bizAppId", bizAppId);
        result.put("bizUnitId", bizUnitId);
        result.put("traceId", traceId);
        LOG.info("[AIMetaBuilder] createPage completed: formId=" + formId + ", formNumber=" + number);
        return CustomApiResult.success(result);
    }

    // ─────────────────────────────────────────────────────────────
    // 按名称模糊查询表单（全范围）
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>根据名称关键词模糊查询已有表单列表,用于辅助选择 formId 传给 getFormSchema。
     * 当前数据中心未注册开发商(ISV)时拒绝查询。</p>
     *
     * @param keyword 表单名称关键词(可选,模糊匹配)
     * @return 表单列表
     */
    @ApiGetMapping(value = "/queryForms", desc = "按名称关键词模糊查询表单（全范围）")
    public CustomApiResult<@ApiResponseBody("表单列表") List<Map<String, Object>>> queryForms(
            @ApiParam("表单名称或编码关键词，模糊匹配，空则返回全部") String keyword) {

        LOG.info("[AIMetaBuilder] queryForms: keyword=" + keyword);

        // Form queries are refused when the data center has no registered ISV. queryFormsByApp
        // uses the same check.
        String currentIsv = MetadataUtil.getCurrentIsv();
        if (StringUtils.isBlank(currentIsv)) {
            return CustomApiResult.fail("NO_PERMISSION",
                    ResManager.loadKDString("当前数据中心未注册开发商。", "MetadataUtil_20", BOS_DESIGNER_AI));
        }

        try {
            // A blank keyword is passed as null, which the DAO treats as "return all forms".
            List<Map<String, Object>> forms = AcceleratorContext.get().getProjectDAO().queryForms(
                    blank(keyword) ? null : keyword.trim());
            return CustomApiResult.success(forms);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] queryForms exception", e);
            return CustomApiResult.fail("QUERY_ERROR", String.format(
                    ResManager.loadKDString("查询失败: %1$s", "AIMetaBuilder_4", BOS_DESIGNER_AI),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 在指定应用/云范围内查询表单
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>在指定的应用/业务云范围内查询表单列表。
     * 用于上下文感知场景(已知目标应用但不知道表单编码)。
     * 两个参数至少传一个。</p>
     *
     * @param appNumber   应用编码，精确匹配
     * @param cloudNumber 业务云编码(可选)
     * @param keyword     关键词附加过滤(可选)
     * @return 匹配的表单列表
     */
    @ApiGetMapping(value = "/queryFormsByApp", desc = "在指定应用/云范围内查询表单")
    public CustomApiResult<@ApiResponseBody("表单列表") List<Map<String, Object>>> queryFormsByApp(
            @ApiParam("应用编码，精确匹配（如 uhyl_aireqdecomp）") String appNumber,
            @ApiParam("业务云编码，精确匹配（如 uhyl_bfyTest1）") String cloudNumber,
            @ApiParam("关键词附加过滤（可选）") String keyword) {

        // Parameters are passed through sanitizeLogParam so caller-supplied line breaks cannot
        // split the log line. The isLoggable guard skips the formatting when INFO is off.
        if (LOG.isLoggable(Level.INFO)) {
            LOG.info(String.format("[AIMetaBuilder] queryFormsByApp: appNumber=%s, cloudNumber=%s, keyword=%s",
                    sanitizeLogParam(appNumber), sanitizeLogParam(cloudNumber), sanitizeLogParam(keyword)));
        }

        String currentIsv = MetadataUtil.getCurrentIsv();
        if (StringUtils.isBlank(currentIsv)) {
            return CustomApiResult.fail("NO_PERMISSION",
                    ResManager.loadKDString("当前数据中心未注册开发商。", "MetadataUtil_20", BOS_DESIGNER_AI));
        }

        // At least one scope value is required. keyword alone is only an extra filter and cannot
        // define the scope.
        if (blank(appNumber) && blank(cloudNumber)) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("appNumber 或 cloudNumber 至少传一个",
                            "AIMetaBuilder_6", BOS_DESIGNER_AI));
        }

        try {
            // The current ISV is passed to the DAO along with the trimmed or null filters.
            List<Map<String, Object>> forms = AcceleratorContext.get().getProjectDAO().queryFormsByApp(
                    blank(appNumber) ? null : appNumber.trim(),
                    blank(cloudNumber) ? null : cloudNumber.trim(),
                    blank(keyword) ? null : keyword.trim(),
                    currentIsv);
            LOG.info("[AIMetaBuilder] queryFormsByApp completed: count=" + forms.size());
            return CustomApiResult.success(forms);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] queryFormsByApp exception", e);
            // Unlike the other query endpoints, this failure message carries no exception text.
            // The details appear only in the severe log entry.
            return CustomApiResult.fail("QUERY_ERROR",
                    ResManager.loadKDString("查询表单失败，请稍后重试或联系管理员。",
                            "AIMetaBuilder_7", BOS_DESIGNER_AI));
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 读取表单结构
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>读取指定表单的结构信息,供 AI 理解字段/控件后生成 MetaOps。
     * 包含字段结构文本、PC/移动端的表单与列表控件树,以及列表配置与列表列。</p>
     *
     * <p>formId 也可传表单编码,会先尝试转换为表单 ID。</p>
     *
     * @param formId 表单 UUID(必填)
     * @return 表单结构信息:formId, formName, schemaText, formLayout, listLayout, mobFormLayout, mobListLayout 等
     */
    @SuppressWarnings("unchecked")
    @ApiGetMapping(value = "/getFormSchema", desc = "读取表单实体/字段结构（供 AI 理解后生成 MetaOps）")
    public CustomApiResult<@ApiResponseBody("表单结构信息") Map<String, Object>> getFormSchema(
            @ApiParam(value = "表单 UUID", required = true) String formId) {

        if (blank(formId)) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("formId 不能为空", "AIMetaBuilder_0", BOS_DESIGNER_AI));
        }
        formId = formId.trim();
        LOG.info("[AIMetaBuilder] getFormSchema: formId=" + formId);

        try {
            // ID/Number 统一规范化：如果传的是编码而非 ID，尝试转换
            try {
                // If the value resolves as a form number, it is replaced by the form id. If it
                // does not resolve, or the lookup throws, the value is kept as given and assumed
                // to be an id already.
                String byNumber = kd.bos.metadata.dao.MetadataDao.getIdByNumber(formId, kd.bos.metadata.dao.MetaCategory.Form);
                if (byNumber != null && !byNumber.isEmpty()) {
                    LOG.info("[AIMetaBuilder] getFormSchema: formNumber '" + formId + "' -> UUID '" + byNumber + "'");
                    formId = byNumber;
                }
            } catch (Exception ignored) {}

            // 获取表单名称
            String formName = formId;
            // formName falls back to the id when the metadata cannot be read or has no name, so
            // the key is always present.
            try {
                kd.bos.metadata.form.FormMetadata fm = (kd.bos.metadata.form.FormMetadata) kd.bos.metadata.dao.MetadataDao.readMeta(formId, kd.bos.metadata.dao.MetaCategory.Form);
                if (fm != null && fm.getName() != null) formName = fm.getName().toString();
            } catch (Exception ignored) {}

            // 使用 SchemaBuilder 构建字段结构文本
            String schemaText = CopilotContext.get().getSchemaBuilder().buildSchemaContextText(formId);

            // 构建结构化返回
            Map<String, Object> result = new LinkedHashMap<>();
            // schemaText is required: if building it throws, control jumps to the outer catch and
            // the whole call fails with SCHEMA_ERROR.
            result.put("formId", formId);
            result.put("formName", formName);
            result.put("schemaText", schemaText);

            // 构建控件树（表单视角）
            try {
                // Each of the four layout trees is built in its own try block. A failure sets only
                // that key to null and leaves the rest of the response intact.
                Map<String, Object> formLayout = CopilotContext.get().getSchemaBuilder().buildFormLayoutTree(formId);
                result.put("formLayout", formLayout);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] buildFormLayoutTree failed for formId=" + formId, ex);
                result.put("formLayout", null);
            }

            // 构建控件树（列表视角）
            try {
                Map<String, Object> listLayout = CopilotContext.get().getSchemaBuilder().buildListLayoutTree(formId);
                result.put("listLayout", listLayout);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] buildListLayoutTree failed for formId=" + formId, ex);
                result.put("listLayout", null);
            }

            // 构建移动端表单控件树
            try {
                Map<String, Object> mobFormLayout = CopilotContext.get().getSchemaBuilder().buildMobFormLayoutTree(formId);
                result.put("mobFormLayout", mobFormLayout);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] buildMobFormLayoutTree failed for formId=" + formId, ex);
                result.put("mobFormLayout", null);
            }

            // 构建移动端列表控件树
            try {
                Map<String, Object> mobListLayout = CopilotContext.get().getSchemaBuilder().buildMobListLayoutTree(formId);
                result.put("mobListLayout", mobListLayout);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] buildMobListLayoutTree failed for formId=" + formId, ex);
                result.put("mobListLayout", null);
            }

            // 提取列表配置(listConfig)、列表列与列表视图，让 AI 知道 queryType / 分页 / 过滤等设置
            try {
                // The list metadata comes from the form metadata via MetaOpsUtils.getListMeta. If
                // that fails, or there is no list metadata, the listConfig, listColumns and
                // listGridView keys are simply missing rather than null.
                kd.bos.metadata.form.FormMetadata formMeta = (kd.bos.metadata.form.FormMetadata) kd.bos.metadata.dao.MetadataDao.readMeta(formId, kd.bos.metadata.dao.MetaCategory.Form);
                kd.bos.metadata.form.FormMetadata listMeta = kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils.getListMeta(formMeta);
                if (listMeta != null) {
                    buildListInfo(listMeta, result);
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] buildListInfo failed for formId=" + formId, ex);
            }

            // The response may therefore succeed with some parts null or missing. Only a formId
            // that cannot be read or a schema text that cannot be built fails the call.
            return CustomApiResult.success(result);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] getFormSchema exception: formId=" + formId, e);
            return CustomApiResult.fail("SCHEMA_ERROR", String.format(
                    ResManager.loadKDString("读取结构失败: %1$s", "AIMetaBuilder_36", BOS_DESIGNER_AI),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 执行 MetaOps 元数据修改（对话式修改场景）
    // ─────────────────────────────────────────────────────────────

    /**
     * <p>执行 MetaOps 元数据修改。AI 根据 getFormSchema 返回的结构理解后，
     * 生成 MetaOps 列表传入，由引擎执行。</p>
     *
     * <p>调用引擎: copilotCtx.getEngine().apply(ops, session)</p>
     *
     * <p>适用场景:对话式修改场景——用户说"筛选项 X 改成地址筛选并默认值为X"，
     * AI 用 getFormSchema 理解列表结构后，转换为:
     * [{op:"set_prop", target:{controlKey:"advconfilter"}, prop:"defaultValue", value:"X"}]</p>
     *
     * @param model 修改请求
     * @return 修改结果
     */
    @ApiPostMapping(value = "/modifyMeta", desc = "执行元数据修改（MetaOps）")
    public CustomApiResult<@ApiResponseBody("修改结果") Map<String, Object>> modifyMeta(
            @NotNull @Valid @ApiRequestBody("修改请求") ModifyMetaModel model) {

        if (blank(model.getFormId())) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("formId 不能为空", "AIMetaBuilder_0", BOS_DESIGNER_AI));
        }
        // Null and empty op lists are rejected before any metadata is read, so the engine is never
        // called with nothing to apply.
        if (model.getOps() == null || model.getOps().isEmpty()) {
            return CustomApiResult.fail("INVALID_PARAM",
                    ResManager.loadKDString("ops 操作列表不能为空", "AIMetaBuilder_1", BOS_DESIGNER_AI));
        }

        try {
            // MetaOps 已在 model 中解析为 List<MetaOp>
            List<MetaOp> ops = model.getOps();

            // 先由 formId 取 formNumber，再校验表单是否允许修改
            String formId = model.getFormId().trim();
            // The number is looked up from the id because checkEditable needs both values. A
            // non-null return is the reason editing is refused.
            String formNumber = kd.bos.metadata.dao.MetadataDao.getNumberById(formId);

            String editableError = MetadataUtil.checkEditable(formId, formNumber);
            if (editableError != null) {
                return CustomApiResult.fail("EDIT_NOT_ALLOWED", editableError);
            }

            // 创建 SessionContext 执行引擎
            CopilotContext copilotCtx = CopilotContext.get();
            // Each call creates a new session for this form. Nothing is kept between modifyMeta
            // requests.
            SessionContext session = copilotCtx.createSession(formId, formNumber);

            // 获取表单 Schema 注入会话上下文
            try {
                // The schema text is optional context for the session. If it fails to build, the
                // ops are still applied without it.
                String schemaText = copilotCtx.getSchemaBuilder().buildSchemaContextText(formId);
                session.setSchemaContext(schemaText);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[AIMetaBuilder] modifyMeta failed to load schemaContext", e);
            }

            // 调用引擎执行
            MetaOpsResult.ApplyResult applyResult = copilotCtx.getEngine().apply(ops, session);

            // 构建返回结果
            Map<String, Object> result = new LinkedHashMap<>();
            // An engine failure is still returned as a CustomApiResult success. The caller must
            // read the "success" field and "message", which carries the engine's error text.
            result.put("success", applyResult.isSuccess());
            result.put("formId", formId);
            result.put("opsCount", ops.size());
            if (applyResult.isSuccess()) {
                result.put("message", ResManager.loadKDString("修改已成功应用", "AIMetaBuilder_2", BOS_DESIGNER_AI));
            } else {
                result.put("message", String.format(
                        ResManager.loadKDString("修改执行失败: %1$s", "AIMetaBuilder_3", BOS_DESIGNER_AI),
                        applyResult.getError()));
            }

            LOG.info("[AIMetaBuilder] modifyMeta completed: formId=" + formId + ", success=" + applyResult.isSuccess());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[AIMetaBuilder] modifyMeta exception: formId=" + model.getFormId(), e);
            return CustomApiResult.fail("EXECUTION_ERROR", String.format(
                    ResManager.loadKDString("执行异常: %1$s", "AIMetaBuilder_10", BOS_DESIGNER_AI),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 内部方法
    // ─────────────────────────────────────────────────────────────

    /**
     * 表单标识校验规则(字符集/前后缀/长度/重复)。
     *
     * @param number           待校验的表单标识(已转小写)
     * @param isPrintTemplate  是否为打印模板(打印模板长度上限 36,普通表单 25)
     * @return 校验失败的错误提示文本; 校验通过返回 null
     */
    private String validateFormNumber(String number, boolean isPrintTemplate) {
        // Checks run in a fixed order and the first failure wins. For example, "abc_mob" passes
        // the pattern and length checks and fails only at the "_mob" rule. "_devportal" is checked
        // before the pattern, and "_" alone fails the leading or trailing underscore rule.
        if (blank(number)) {
            return ResManager.loadKDString("编码不能为空", "AIMetaBuilder_27", BOS_DESIGNER_AI);
        }
        if (number.endsWith("_devportal")) {
            return ResManager.loadKDString("编码不能以\"_devportal\"结尾", "AIMetaBuilder_28", BOS_DESIGNER_AI);
        }
        // Pattern.matches must match the whole string, so one uppercase letter, space or hyphen
        // fails. Callers lowercase the number first for this reason.
        if (!Pattern.matches("[a-z0-9_]+", number)) {
            return ResManager.loadKDString("编码必须由小写字母、数字或下划线组成", "AIMetaBuilder_29", BOS_DESIGNER_AI);
        }
        if (number.startsWith("_") || number.endsWith("_")) {
            return ResManager.loadKDString("编码不能以下划线开头或结尾", "AIMetaBuilder_30", BOS_DESIGNER_AI);
        }

        // A 26-character number is rejected for a normal form but accepted for a print template. A
        // 37-character number is rejected for both.
        if (isPrintTemplate) {
            if (number.length() > 36) {
                return ResManager.loadKDString("打印模板编码长度不能超过36个字符", "AIMetaBuilder_31", BOS_DESIGNER_AI);
            }
        } else {
            if (number.length() > 25) {
                return ResManager.loadKDString("编码长度不能超过25个字符", "AIMetaBuilder_32", BOS_DESIGNER_AI);
            }
        }
        if (number.endsWith("_mob")) {
            return ResManager.loadKDString("表单标识不能以\"_mob\"结尾", "AIMetaBuilder_33", BOS_DESIGNER_AI);
        }
        // 重复检查
        try {
            // The duplicate check runs last, after the cheap format checks. A lookup exception is
            // ignored, so creation is not blocked when the check itself fails.
            String existId = kd.bos.metadata.dao.MetadataDao.getIdByNumber(number.trim(),
                    kd.bos.metadata.dao.MetaCategory.Form);
            if (existId != null && !existId.trim().isEmpty()) {
                return String.format(
                        ResManager.loadKDString("编码 %1$s 已存在", "AIMetaBuilder_34", BOS_DESIGNER_AI),
                        number);
            }
        } catch (Exception ignored) {
            // 查询失败时不阻断创建
        }
        return null;
    }

    private boolean isLayoutType(String modelType) {
        // Matching ignores case, so "LayoutPC" counts as a layout type here and in the createPage
        // branches.
        return "layoutpc".equalsIgnoreCase(modelType) || "layoutmobile".equalsIgnoreCase(modelType);
    }

    private String autoIsvNumber(String number) {
        try {
            // Any exception from DevportalUtil falls back to the input unchanged, so createPage
            // goes on to validate the number as given.
            return DevportalUtil.autoIsvNumber(number);
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * 构建列表信息（listConfig.queryType/分页/过滤等 + listColumns 含 visible/order + listGridView）。
     */
    @SuppressWarnings("unchecked")
    private void buildListInfo(kd.bos.metadata.form.FormMetadata listMeta,
                               Map<String, Object> result) {
        // Items are scanned in their metadata order, so listColumns follows that order. If several
        // BillListAp or ListGridViewAp items exist, the last one overwrites the earlier entries in
        // result.
        List<Map<String, Object>> columns = new ArrayList<>();
        for (kd.bos.metadata.form.ControlAp<?> item : listMeta.getItems()) {
            if (item instanceof kd.bos.metadata.list.BillListAp) {
                kd.bos.metadata.list.BillListAp billListAp = (kd.bos.metadata.list.BillListAp) item;
                Map<String, Object> listConfig = new LinkedHashMap<>();
                listConfig.put("entityId", billListAp.getEntityId() != null ? billListAp.getEntityId() : "");
                // Null fields are replaced with fixed values, for example queryType "0" and empty
                // strings, so every key is always present.
                listConfig.put("queryType", billListAp.getQueryType() != null ? billListAp.getQueryType() : "0");
                listConfig.put("pageRow", billListAp.getPageRow());
                listConfig.put("hasFilter", billListAp.isHasFilter());
                listConfig.put("multiOrder", billListAp.isMultiOrder());
                listConfig.put("selectedAll", billListAp.isSelectedAll());
                listConfig.put("multi", billListAp.isMulti());
                listConfig.put("defaultOrder", billListAp.isDefaultOrder());
                listConfig.put("defaultView", billListAp.getDefaultView() != null ? billListAp.getDefaultView() : "");
                listConfig.put("keepEntrySeqOrder", billListAp.isKeepEntrySeqOrder());
                result.put("listConfig", listConfig);
            }

            // An item can match more than one branch if it is an instance of several of these
            // types, because the checks are separate ifs rather than else-ifs.
            if (item instanceof kd.bos.metadata.list.ListColumnAp) {
                kd.bos.metadata.list.ListColumnAp col =
                        (kd.bos.metadata.list.ListColumnAp) item;
                Map<String, Object> colMap = new LinkedHashMap<>();
                colMap.put("key", col.getKey() != null ? col.getKey() : "");
                colMap.put("listFieldId", col.getListFieldId() != null ? col.getListFieldId() : "");
                colMap.put("name", col.getName() != null ? col.getName().toString() : "");
                colMap.put("columnType", item.getClass().getSimpleName());
                colMap.put("order", col.getOrder() != null ? col.getOrder() : "NotOrder");
                colMap.put("hyperlink", col.isHyperlink());
                colMap.put("showTitle", col.isShowTitle());
                // visible is reduced to a boolean: true only when the getVisible value is non-null
                // and non-empty.
                colMap.put("visible", col.getVisible() != null && !col.getVisible().isEmpty());
                colMap.put("seqColumnType", col.getSeqColumnType() != null ? col.getSeqColumnType() : "");
                colMap.put("fieldTextAlign", col.getFieldTextAlign() != null ? col.getFieldTextAlign() : "");
                colMap.put("autoTextWrap", col.isAutoTextWrap());
                colMap.put("columnOrderAndFilter", col.getColumnOrderAndFilter());
                columns.add(colMap);
            }

            if (item instanceof kd.bos.metadata.list.ListGridViewAp) {
                kd.bos.metadata.list.ListGridViewAp gridView =
                        (kd.bos.metadata.list.ListGridViewAp) item;
                Map<String, Object> gridViewConfig = new LinkedHashMap<>();
                gridViewConfig.put("id", gridView.getId());
                gridViewConfig.put("key", gridView.getKey());
                gridViewConfig.put("orderAndFilter", gridView.getOrderAndFilter());
                result.put("listGridView", gridViewConfig);
            }
        }
        // listColumns is added only when at least one column was found, so callers must treat a
        // missing key as "no columns".
        if (!columns.isEmpty()) {
            result.put("listColumns", columns);
        }
    }


    /**
     * 将 artifact 对象(String JSON 或其他可 Jackson 序列化对象)解析为
     * {@link RequirementArtifact}。失败抛出 {@link IllegalArgumentException}
     * 由 buildMeta 包成 "INVALID_ARTIFACT"。
     */
    private RequirementArtifact parseArtifact(Object raw) {
        // null and empty or whitespace-only strings get their own messages. Any other failure is
        // wrapped with the mapper's message.
        if (raw == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("artifact 不能为空", "AIMetaBuilder_8",
                            BOS_DESIGNER_AI));
        }
        try {
            // A String is parsed directly as JSON. Any other object, such as a map decoded from
            // the request body, is written to JSON and read back, so both forms go through the
            // same mapping.
            if (raw instanceof String) {
                String json = ((String) raw).trim();
                if (json.isEmpty()) {
                    throw new IllegalArgumentException(
                            ResManager.loadKDString("artifact 不能为空字符串", "AIMetaBuilder_9",
                                    BOS_DESIGNER_AI));
                }
                return MAPPER.readValue(json, RequirementArtifact.class);
            }
            return MAPPER.readValue(MAPPER.writeValueAsString(raw), RequirementArtifact.class);
        } catch (IllegalArgumentException e) {
            // This rethrow stops the empty-string error from being wrapped again as a parse
            // failure by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString(
                            "artifact 解析失败，请确认格式符合 RequirementArtifact 结构: %1$s",
                            "AIMetaBuilder_11", BOS_DESIGNER_AI),
                    e.getMessage()));
        }
    }

    private String describeCreatePageSaveFailure(Map<String, Object> saveResult) {
        // Messages are tried in order: a non-blank "message" that is not the text "null", then the
        // joined "errors" list, then the result's key set. A null or empty map gets its own
        // message.
        if (saveResult == null || saveResult.isEmpty()) {
            return ResManager.loadKDString("save 返回空结果", "AIMetaBuilder_24", BOS_DESIGNER_AI);
        }

        Object message = saveResult.get("message");
        if (message != null) {
            String m = String.valueOf(message).trim();
            if (!m.isEmpty() && !"null".equalsIgnoreCase(m)) {
                return m;
            }
        }

        // For ErrorInfo items only the error text is used, and items with an empty error are
        // skipped. Other items use toString. For example, [ErrorInfo "A", "B"] becomes "A; B;",
        // because trim removes only the trailing space.
        Object errors = saveResult.get("errors");
        if (errors instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) errors) {
                if (o == null) {
                    continue;
                }
                if (o instanceof kd.bos.metadata.exception.ErrorInfo) {
                    String err = ((kd.bos.metadata.exception.ErrorInfo) o).getError();
                    if (err != null && !err.isEmpty()) {
                        sb.append(err).append("; ");
                    }
                    continue;
                }
                sb.append(o.toString()).append("; ");
            }
            if (sb.length() > 0) {
                return sb.toString().trim();
            }
        }

        // When neither message nor errors yields text, the key set is shown so the log gives a
        // clue about the unexpected result shape.
        return String.format(ResManager.loadKDString("无详细错误信息，键集=%1$s", "AIMetaBuilder_35", BOS_DESIGNER_AI),
                saveResult.keySet());
    }

    /**
     * 解析业务功能分组 ID：
     * <ol>
     *   <li>前端已传 bizUnitId → 校验存在后直接返回</li>
     *   <li>bizUnitId 为空或不存在 → 从 AppMetadata.getAppFunctionPackets() 取编码含 MainPage 的分组,否则取第一个</li>
     * </ol>
     *
     * @return bizUnitId；无法获取时返回 null
     */
    private String resolveBizUnitId(String bizAppId, String rawBizUnitId) {
        // 1. 前端已传 → 校验后直接用
        String bizUnitId = blank(rawBizUnitId) ? null : rawBizUnitId.trim();

        try {
            kd.bos.metadata.devportal.AppMetadata appMeta =
                    kd.bos.servicehelper.devportal.AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);

            // Without app metadata or function groups, the passed id is returned unchecked, or
            // null if none was passed, which makes the caller fail with NO_BIZ_UNIT.
            if (appMeta == null || appMeta.getAppFunctionPackets().isEmpty()) {
                return bizUnitId; // 无法获取功能分组列表，返回原值
            }

            // 前端显式传入时校验存在性
            if (bizUnitId != null) {
                // An id that was passed is kept only if it matches one of the app's group ids
                // exactly. Otherwise it is replaced by the default, with a warning.
                for (kd.bos.entity.devportal.AppFunctionPacketElement fp : appMeta.getAppFunctionPackets()) {
                    if (bizUnitId.equals(fp.getId())) {
                        return bizUnitId;
                    }
                }
                // Not found → fall through to default
                LOG.warning("[AIMetaBuilder] bizUnitId '" + bizUnitId + "' not found in app=" + bizAppId + ", falling back to default");
            }

            // bizUnitId 为空或未找到 → 取默认值
            String firstId = null;
            // A group whose number contains "MainPage" wins. Otherwise the first group wins. For
            // example, with groups p1 "x" and p2 "abc_MainPage", p2 is returned, and with only p1
            // "x", p1 is returned.
            for (kd.bos.entity.devportal.AppFunctionPacketElement fp : appMeta.getAppFunctionPackets()) {
                if (firstId == null) firstId = fp.getId();
                if (fp.getNumber() != null && fp.getNumber().contains("MainPage")) {
                    return fp.getId();
                }
            }
            return firstId;

        } catch (Exception ex) {
            LOG.warning("[AIMetaBuilder] Failed to resolve bizUnitId for app=" + bizAppId
                    + ": " + ex.getMessage());
            // On an exception the caller gets the trimmed input or null, never a partly resolved
            // value.
            return bizUnitId; // 异常时返回原值，让调用方走错误兜底逻辑
        }
    }

    private boolean blank(String s) {
        // Whitespace-only strings count as blank, so every endpoint treats " " the same as a
        // missing parameter.
        return s == null || s.trim().isEmpty();
    }

    /**
     * 判断异常链中是否存在 NotSerializableException,
     * 或异常消息中包含 java.io.NotSerializableException。
     */
    private static boolean isNotSerializableException(Throwable ex) {
        // Walks the cause chain and accepts either the exception type or its class name inside a
        // message, which covers wrappers that only carry the text.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof java.io.NotSerializableException) {
                return true;
            }
            String msg = t.getMessage();
            if (msg != null && msg.contains("java.io.NotSerializableException")) {
                return true;
            }
            // This stops the loop when an exception is its own cause, which would otherwise repeat
            // forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /**
     * 净化日志参数,防止换行符注入导致日志欺骗。
     * 将换行符(\n, \r)和制表符(\t)替换为下划线。
     */
    private static String sanitizeLogParam(String input) {
        if (input == null) {
            return "null";
        }
        // Each carriage return, newline or tab becomes "_". For example, "a\nb" is logged as
        // "a_b", and null is logged as the text "null".
        return input.replaceAll("[\\r\\n\\t]", "_");
    }
}
