/*
 * Serves read-only GET endpoints under /ai-meta that turn a form number into structured metadata
 * for an assistant. They return grouped field lists, a flat list of plugins, preview and designer
 * URLs, and allowed/reason pre-checks for adding fields, entries, mobile controls, filter columns
 * and toolbar items. Every endpoint follows one chain: validateFormNumber, then resolveFormId,
 * then MetadataDao.readMeta for the form and, where needed, its entity, returning FORM_NOT_FOUND
 * at the first missing link. The two locale-aware endpoints do their work inside
 * LocaleContextUtil.executeWithLocale, so localized names and labels come out in the requested
 * language. Exceptions are logged and become a generic code 500 result. The class holds no mutable
 * state, only static constants.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ai.copilot.engine.handler.ControlValidation;
import kd.bos.designer.ai.copilot.engine.handler.FieldValidation;
import kd.bos.designer.ai.copilot.engine.handler.FilterColumnHandler;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.common.util.LocaleContextUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.MobileUserGuideFormAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AI 智能助手元数据查询 API Controller
 * <p>
 * 提供表单元数据查询能力，为 AI 助手提供结构化数据。
 * <p>
 * 核心能力：
 * <ul>
 *   <li>获取实体字段列表（分组结构）—— getEntityFields</li>
 *   <li>获取表单插件列表 —— getFormPlugins</li>
 * </ul>
 */
@ApiController(value = "devportal", desc = "元数据查询")
@ApiMapping("/ai-meta")
@ApiErrorCodes({
        // Each code listed here is the same literal that the methods below pass to
        // CustomApiResult.fail, so the declared codes and the returned codes stay in step.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
        @ApiErrorCode(code = "500", desc = "服务器内部错误"),
        @ApiErrorCode(code = "VALIDATION_FAIL", desc = "校验不通过")
})
public class MetaQueryApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // Shared by every endpoint's catch block, which logs the form number and the exception before
    // returning the generic 500 result.
    private static final Log logger = LogFactory.getLog(MetaQueryApiController.class);

    /** 本类自用资源文件的模块名（用于 ResManager.loadKDString 的 moduleName） */
    private static final String RES_MODULE = "bos-designer-ai";

    // ==================== 参数校验 ====================

    /**
     * 校验 formNumber 参数
     */
    private <T> CustomApiResult<T> validateFormNumber(String formNumber) {
        // Returns a ready failure result, or null when the number passes. Being generic in T lets
        // each endpoint hand the failure straight back as its own result type. Checks run blank,
        // then length, then characters, so a null or whitespace-only value is reported as empty
        // rather than as illegal.
        if (StringUtils.isBlank(formNumber)) {
            return CustomApiResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("formNumber 不能为空",
                            "MetaQueryApiController_0", RES_MODULE));
        }
        // A 256-character number passes and a 257-character one fails. The limit counts Java
        // String length, that is UTF-16 code units, not bytes.
        if (formNumber.length() > 256) {
            return CustomApiResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("formNumber 长度不能超过 256 个字符",
                            "MetaQueryApiController_1", RES_MODULE));
        }
        // 安全校验：禁止路径穿越或危险字符
        if (formNumber.contains("/") || formNumber.contains("\\") || formNumber.contains("..")) {
            // A slash, a backslash or two dots in a row anywhere in the value is rejected, so
            // "a..b" fails just like "../x", while a single dot such as "a.b" passes.
            return CustomApiResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("formNumber 包含非法字符",
                            "MetaQueryApiController_2", RES_MODULE));
        }
        // Null means success; every caller tests for non-null and only then returns early.
        return null;
    }

    /**
     * 通过 formNumber 解析 formId
     * <p>
     * 元数据加载 API（MetadataDao.readMeta）只支持通过 formId 加载，
     * 本方法通过 MetadataDao.getIdByNumber 将 number 转换为 id。
     *
     * @param formNumber 表单编码
     * @return formId
     */
    private String resolveFormId(String formNumber) {
        // Callers treat a blank id from this lookup as an unknown form and answer FORM_NOT_FOUND
        // before any metadata read.
        return MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
    }

    /**
     * URL 参数编码：对参数进行 UTF-8 URLEncoder 编码
     *
     * @param value 原始字符串
     * @return 编码后的字符串；为空时返回空串，编码失败时返回原值
     */
    private String encodeUrlParam(String value) {
        // URLEncoder.encode throws on null, so blank input (null, empty or whitespace) is turned
        // into an empty string first.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            // Form-style encoding: a space becomes "+" and reserved characters such as "&" and "="
            // become percent escapes, so one value cannot add extra query parameters. Example: "a
            // b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run; if
            // it did, the raw value would be returned and the request would not fail.
            return value;
        }
    }

    // ==================== getEntityFields ====================

    /**
     * 获取实体字段列表（分组结构）
     * <p>
     * 两次遍历 EntityMetadata 返回有序 Map 结构：
     * headerFields（单据头字段）、entryFields（分录字段）
     * <p>
     * 分录字段使用 LinkedHashMap，以分录 key 为键，保证遍历有序。
     *
     * @param formNumber 表单编码
     * @param locale     语种标识，可选，支持 zh_CN/en_US/zh_TW
     */
    @ApiGetMapping(value = "/getEntityFields", desc = "获取实体字段列表")
    public CustomApiResult<@ApiResponseBody("实体字段分组结构") Map<String, Object>> getEntityFields(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam("语种标识(zh_CN/en_US/zh_TW)，为空时使用当前环境语种") String locale) {

        // 0. 语种校验
        CustomApiResult<Map<String, Object>> localeError = LocaleContextUtil.validateLocale(locale);
        // An unsupported locale is rejected here, before any metadata is read. The work then runs
        // through executeWithLocale, so every getLocaleValue call inside doGetEntityFields reads
        // names in the requested language.
        if (localeError != null) {
            return localeError;
        }
        // 在指定语种上下文中执行字段处理
        return LocaleContextUtil.executeWithLocale(locale, () -> doGetEntityFields(formNumber));
    }

    // ==================== getEntityFields（重载，无 locale 参数） ====================

    /**
     * 获取实体字段列表（分组结构，无 locale 参数）
     * <p>
     * 内部调用 getEntityFields(formNumber, null)。
     *
     * @param formNumber 表单编码
     */
    public CustomApiResult<Map<String, Object>> getEntityFields(
            String formNumber) {
        // Delegates with a null locale, which the locale parameter's description says means the
        // current environment language.
        return getEntityFields(formNumber, null);
    }

    // Reads the form, then its entity, and indexes the entity nodes by id. One pass over the
    // fields then puts each into the header list or into its entry's group. Result shape:
    // headerFields is {headerId, headerName, headerKey, fields[]} and entryFields is keyed by
    // entry key, each value {entryId, entryName, entryKey, fields[]}. Every early return is a
    // coded failure; only unexpected exceptions reach the catch.
    @SuppressWarnings("unchecked")
    private CustomApiResult<Map<String, Object>> doGetEntityFields(String formNumber) {
        try {
            // 1. 参数校验
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }

            // 2. 通过 formNumber 解析 formId
            String formId = resolveFormId(formNumber);
            // Validation and lookup failures return here with their own codes instead of throwing,
            // so the 500 path is left for unexpected errors only.
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            // 3. 使用 MetadataDao.readMeta 读取表单元数据
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(
                    formId, MetaCategory.Form);
            // The cast assumes the Form category gives a FormMetadata. Any other type would throw
            // ClassCastException, which the catch turns into the 500 result.
            if (formMetadata == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            // 4. 获取实体元数据
            String entityId = formMetadata.getEntityId();
            // The form holds only the entity's id. Field definitions live in the separate entity
            // metadata, so a second read is needed.
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(
                    entityId, MetaCategory.Entity);
            if (entityMetadata == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("实体元数据不存在, formNumber: %1$s", "MetaQueryApiController_5", RES_MODULE), formNumber));
            }

            // 5. Map 缓存：key=id → EntityItem，便于通过 parentId 快速定位分录
            Map<String, EntityItem<?>> entityItemMap = new HashMap<>();
            // Stays null if no Entity other than an EntryEntity exists. The header block then
            // carries only its fields list, without id, name or key.
            Entity headerEntity = null;

            List<EntityItem<?>> items = entityMetadata.getItems();
            if (items != null) {
                // First pass: index every Entity node by id, so the second pass can find any
                // field's parent with one map lookup, whatever order the items come in.
                for (EntityItem<?> item : items) {
                    if (item instanceof Entity) {
                        // EntryEntity nodes are indexed too, since they are Entity subtypes. If
                        // two nodes shared an id, HashMap.put would keep the later one.
                        entityItemMap.put(item.getId(), item);
                        // 识别单据头实体（非 EntryEntity 的第一个 Entity 即为头实体）
                        if (!(item instanceof EntryEntity) && headerEntity == null) {
                            // The first non-entry Entity in item order becomes the header; any
                            // later one is ignored.
                            headerEntity = (Entity) item;
                        }
                    }
                }
            }

            // 6. 分两组收集字段
            List<Map<String, Object>> headerFields = new ArrayList<>();
            // LinkedHashMap 保证分录维度遍历有序
            Map<String, Map<String, Object>> entryFieldsMap = new LinkedHashMap<>();

            if (items != null) {
                for (EntityItem<?> item : items) {
                    // Only Field items are reported; entity nodes and other items are skipped in
                    // this second pass.
                    if (!(item instanceof Field)) {
                        continue;
                    }
                    Field<?> field = (Field<?>) item;
                    // The field entry is built before grouping, so header fields and entry fields
                    // have the same shape.
                    Map<String, Object> fieldInfo = buildFieldInfo(field);

                    // 判断字段属于单据头还是分录
                    EntryEntity entryEntity = resolveEntryEntity(field, entityItemMap);
                    // Null covers a field with no parent id as well as a field whose parent is not
                    // an indexed EntryEntity, so both kinds of field land in the header list.
                    if (entryEntity == null) {
                        // 单据头字段
                        headerFields.add(fieldInfo);
                    } else {
                        // 分录字段
                        String entryKey = entryEntity.getKey();
                        // A group is created for the first field of each entry and reused for the
                        // ones after it. LinkedHashMap keeps entries in the order their first
                        // field appears, so an entry with no fields never shows up in entryFields.
                        Map<String, Object> entryGroup = entryFieldsMap.computeIfAbsent(entryKey, k -> {
                            Map<String, Object> group = new LinkedHashMap<>();
                            group.put("entryId", entryEntity.getId());
                            // Read in the active locale; the value is null when the entry has no
                            // name.
                            group.put("entryName", getLocaleValue(entryEntity.getName()));
                            group.put("entryKey", entryKey);
                            // Must be a mutable list, because later fields of the same entry are
                            // appended to it below.
                            group.put("fields", new ArrayList<Map<String, Object>>());
                            return group;
                        });
                        // The unchecked cast holds because a group's fields value is always the
                        // ArrayList put in by the factory above.
                        List<Map<String, Object>> fields =
                                (List<Map<String, Object>>) entryGroup.get("fields");
                        fields.add(fieldInfo);
                    }
                }
            }

            // 7. 组装返回结构
            Map<String, Object> result = new LinkedHashMap<>();

            Map<String, Object> header = new LinkedHashMap<>();
            if (headerEntity != null) {
                // These keys are added only when a header entity was found; fields is always
                // present.
                header.put("headerId", headerEntity.getId());
                header.put("headerName", getLocaleValue(headerEntity.getName()));
                header.put("headerKey", headerEntity.getKey());
            }
            header.put("fields", headerFields);
            result.put("headerFields", header);

            // Never null: with no entry fields this is an empty map.
            result.put("entryFields", entryFieldsMap);

            return CustomApiResult.success(result);

        } catch (Exception ex) {
            // The stack trace and form number go to the log; the caller gets only a localized
            // generic message.
            logger.error("获取实体字段列表异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    /**
     * 取多语言文本在当前语种下的值，为 null 时返回 null。
     */
    private String getLocaleValue(LocaleString localeString) {
        // Resolves against the active locale, which is why the locale-aware endpoints call this
        // inside executeWithLocale. A null LocaleString gives null, not an empty string.
        return localeString != null ? localeString.getLocaleValue() : null;
    }

    // Builds one field entry: id, localized name, key, the simple name of the field's concrete
    // class as type, and mustInput. The type string follows the metadata class, so a field class
    // named X is reported as "X".
    private Map<String, Object> buildFieldInfo(Field<?> field) {
        // Capacity 8 holds the five entries without resizing. HashMap gives no key order, so the
        // JSON key order is not fixed.
        Map<String, Object> info = new HashMap<>(8);
        info.put("id", field.getId());
        info.put("name", getLocaleValue(field.getName()));
        info.put("key", field.getKey());
        info.put("type", field.getClass().getSimpleName());
        info.put("mustInput", field.isMustInput());
        return info;
    }

    /**
     * 通过 parentId 解析字段所属的分录实体。
     * <p>
     * 通过缓存的 itemMap 根据 parentId 定位 EntryEntity。
     *
     * @param field       字段项
     * @param entityItemMap id → EntityItem 的缓存 Map
     * @return 所属分录实体，若字段属于单据头则返回 null
     */
    private EntryEntity resolveEntryEntity(Field<?> field, Map<String, EntityItem<?>> entityItemMap) {
        // Only the direct parent counts. A field whose parent is the header entity or an id that
        // is not in the map returns null and is treated as a header field.
        String parentId = field.getParentId();
        if (StringUtils.isBlank(parentId)) {
            return null;
        }
        EntityItem<?> parent = entityItemMap.get(parentId);
        // instanceof is false for a null map lookup, so an id missing from the map needs no
        // separate check.
        if (parent instanceof EntryEntity) {
            return (EntryEntity) parent;
        }
        return null;
    }


    // ==================== getFormPlugins ====================

    /**
     * 获取表单和列表的插件元数据
     * <p>
     * 单次调用、内部统一遍历，返回一个扁平数组。
     * <p>
     * 覆盖插件来源：
     * <ul>
     *   <li>树根 rootAp：表单插件/列表插件/移动插件</li>
     *   <li>内嵌联动元数据：PC 列表 listMeta、移动表单 mobMeta、移动列表 mobListMeta</li>
     *   <li>实体级：操作插件/关联配置反写插件/基础资料控制器</li>
     * </ul>
     *
     * @param formNumber 表单编码
     * @param locale     语种标识，可选，支持 zh_CN/en_US/zh_TW
     */
    @ApiGetMapping(value = "/getFormPlugins", desc = "获取表单插件列表")
    public CustomApiResult<@ApiResponseBody("表单插件列表") List<Map<String, Object>>> getFormPlugins(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam("语种标识(zh_CN/en_US/zh_TW)，为空时使用当前环境语种") String locale) {

        // 0. 语种校验
        CustomApiResult<List<Map<String, Object>>> localeError = LocaleContextUtil.validateLocale(locale);
        // The locale is checked first, so an invalid locale fails before any metadata is read.
        if (localeError != null) {
            return localeError;
        }
        // Runs inside the requested locale, so the viewType labels and sourceName values come out
        // in that language.
        return LocaleContextUtil.executeWithLocale(locale, () -> doGetFormPlugins(formNumber));
    }

    // ==================== getFormPlugins（重载，无 locale 参数） ====================

    /**
     * 获取表单和列表的插件元数据（无 locale 参数）
     * <p>
     * 内部调用 getFormPlugins(formNumber, null)。
     *
     * @param formNumber 表单编码
     */
    public CustomApiResult<List<Map<String, Object>>> getFormPlugins(
            String formNumber) {
        // Delegates with a null locale, which the parameter description says means the current
        // environment language.
        return getFormPlugins(formNumber, null);
    }

    // Collects plugins in a fixed order: the root form, then the embedded list, mobile form and
    // mobile list views, then entity-level operation, link-set and base data controller plugins.
    // Each record has a localized viewType label naming its source. Unlike getEntityFields, a
    // missing or unreadable entity adds no entity-level records instead of returning an error.
    private CustomApiResult<List<Map<String, Object>>> doGetFormPlugins(String formNumber) {
        try {
            // 1. 参数校验
            CustomApiResult<List<Map<String, Object>>> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }

            // 2. 通过 formNumber 解析 formId
            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(
                    formId, MetaCategory.Form);
            if (formMetadata == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            // 3. 统一遍历插件，扁平返回
            List<Map<String, Object>> result = new ArrayList<>();

            // --- 表单 rootAp 插件 ---
            FormAp rootAp = formMetadata.getRootAp();
            if (rootAp != null) {
                // The label follows the root's concrete class, so a standalone list page or mobile
                // page reports its own plugins under the matching label.
                String viewType = resolveViewType(rootAp);
                collectPlugins(rootAp, viewType, result);

                // 内嵌联动元数据
                if (rootAp instanceof BillFormAp) {
                    // Only a bill-type root has embedded list and mobile metadata. Each one is
                    // null when that view is not enabled, and collectEmbeddedPlugins allows for
                    // that.
                    BillFormAp billFormAp = (BillFormAp) rootAp;
                    collectEmbeddedPlugins(billFormAp.getListMeta(),
                            ResManager.loadKDString("列表插件", "MetaQueryApiController_13", RES_MODULE), result);
                    // Embedded views get fixed labels from the same resource keys resolveViewType
                    // uses, so they are labeled by role, not by checking their own root class.
                    collectEmbeddedPlugins(billFormAp.getMobMeta(),
                            ResManager.loadKDString("移动表单插件", "MetaQueryApiController_14", RES_MODULE), result);
                    collectEmbeddedPlugins(billFormAp.getMobListMeta(),
                            ResManager.loadKDString("移动列表插件", "MetaQueryApiController_15", RES_MODULE), result);
                }
            }

            // --- 实体级插件（操作插件、关联配置反写插件、基础资料控制器）---
            String entityId = formMetadata.getEntityId();
            // A blank entity id skips the entity read, and the result then holds form-level
            // records only.
            if (StringUtils.isNotBlank(entityId)) {
                EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(
                        entityId, MetaCategory.Entity);
                // The entity is not checked for null here; collectEntityLevelPlugins returns at
                // once when it is null.
                collectEntityLevelPlugins(entityMeta, result);
            }

            // An empty list is a valid success when no source defines any plugin.
            return CustomApiResult.success(result);

        } catch (Exception ex) {
            logger.error("获取表单插件列表异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    /**
     * 根据 FormAp 的具体子类确定 viewType 标识。
     */
    private String resolveViewType(FormAp formAp) {
        // The mobile-list check runs first, so a MobileListFormAp gets the mobile list label even
        // if it also passes a later check. Any other FormAp falls back to the form plugin label.
        if (formAp instanceof MobileListFormAp) {
            // Uses the same resource key as the embedded mobile list label, so a standalone mobile
            // list and a bill's embedded one are labeled the same way.
            return ResManager.loadKDString("移动列表插件", "MetaQueryApiController_15", RES_MODULE);
        } else if (formAp instanceof MobileBillFormAp
                || formAp instanceof MobileFormAp
                || formAp instanceof MobileUserGuideFormAp) {
            return ResManager.loadKDString("移动表单插件", "MetaQueryApiController_14", RES_MODULE);
        } else if (formAp instanceof ListFormAp) {
            return ResManager.loadKDString("列表插件", "MetaQueryApiController_13", RES_MODULE);
        }
        return ResManager.loadKDString("表单插件", "MetaQueryApiController_16", RES_MODULE);
    }

    /**
     * 从内嵌联动元数据中收集插件（listMeta/mobMeta/mobListMeta）。
     */
    private void collectEmbeddedPlugins(FormMetadata embeddedMeta, String viewType,
                                        List<Map<String, Object>> result) {
        // A view that is not enabled gives null here and adds nothing.
        if (embeddedMeta == null) return;
        FormAp embeddedRootAp = embeddedMeta.getRootAp();
        if (embeddedRootAp != null) {
            collectPlugins(embeddedRootAp, viewType, result);
        }
    }

    /**
     * 从 FormAp 的 plugins 收集到统一结果列表。
     */
    private void collectPlugins(FormAp formAp, String viewType,
                                List<Map<String, Object>> result) {
        // A null plugin list adds nothing. Records keep the list's order, and every record here is
        // built with isFromJsPlugins false, so its type is reported as stored.
        if (formAp.getPlugins() != null) {
            for (Plugin plugin : formAp.getPlugins()) {
                result.add(buildPluginInfo(plugin, viewType, false));
            }
        }
    }

    /**
     * 从实体元数据中收集实体级插件（操作插件、关联配置反写插件、基础资料控制器）到统一结果列表。
     * <p>
     * 操作插件按操作点（operation key）分类标注。
     */
    private void collectEntityLevelPlugins(EntityMetadata entityMeta,
                                           List<Map<String, Object>> result) {
        // A null entity, null items or empty items all return without adding records.
        if (entityMeta == null || entityMeta.getItems() == null
                || entityMeta.getItems().isEmpty()) {
            return;
        }

        MainEntity mainEntity = null;
        // Only the first MainEntity in item order is used; its operations and settings are the
        // only ones read.
        for (EntityItem<?> item : entityMeta.getItems()) {
            if (item instanceof MainEntity) {
                mainEntity = (MainEntity) item;
                break;
            }
        }

        // Without a MainEntity there are no entity-level plugins to report.
        if (mainEntity == null) {
            return;
        }

        // 操作插件（Operation 级）
        List<Operation> operations = mainEntity.getOperations();
        if (operations != null) {
            for (Operation op : operations) {
                // Null operations and operations without a plugin list are skipped instead of
                // failing the whole request.
                if (op != null && op.getPlugins() != null) {
                    String opKey = op.getKey();
                    // Example: for an operation whose key is save, save fills the %1$s slot of the
                    // operation-plugin label. A blank key gets the plain label without the
                    // bracketed key.
                    String viewType = StringUtils.isNotBlank(opKey)
                            ? String.format(ResManager.loadKDString("操作插件（%1$s）", "MetaQueryApiController_17", RES_MODULE), opKey)
                            : ResManager.loadKDString("操作插件", "MetaQueryApiController_18", RES_MODULE);
                    for (Plugin plugin : op.getPlugins()) {
                        result.add(buildPluginInfo(plugin, viewType, false));
                    }
                }
            }
        }

        // 关联配置反写插件
        if (mainEntity instanceof BillEntity) {
            // The BillEntity and BaseEntity checks are separate, so an entity that matched both
            // would add both groups, link-set plugins first.
            BillEntity billEntity = (BillEntity) mainEntity;
            LinkSet linkSet = billEntity.getLinkSet();
            // A missing link set, or one without a plugin list, adds nothing. Every link-set
            // plugin gets the same fixed label.
            if (linkSet != null && linkSet.getPlugIns() != null) {
                for (Plugin plugin : linkSet.getPlugIns()) {
                    result.add(buildPluginInfo(plugin, ResManager.loadKDString("其他插件（关联配置反写插件）", "MetaQueryApiController_19", RES_MODULE), false));
                }
            }
        }

        // 基础资料控制器
        if (mainEntity instanceof BaseEntity) {
            BaseEntity baseEntity = (BaseEntity) mainEntity;
            List<Plugin> controllers = baseEntity.getBasedataControllers();
            // A null controller list adds nothing; each controller gets the same fixed label.
            if (controllers != null) {
                for (Plugin plugin : controllers) {
                    result.add(buildPluginInfo(plugin, ResManager.loadKDString("其他插件（基础资料控制器）", "MetaQueryApiController_20", RES_MODULE), false));
                }
            }
        }
    }

    /**
     * 解析单个 Plugin 元数据为 Map 结构。
     * <p>
     * 所有类型统一输出 type 字段及对应的 pluginCategory 分类标识。
     *
     * @param plugin          插件元数据
     * @param viewType        视图类型标识（null 则不输出）
     * @param isFromJsPlugins 为 true 时 type=0 的插件按脚本插件（type=1）返回
     */
    private Map<String, Object> buildPluginInfo(Plugin plugin, String viewType, boolean isFromJsPlugins) {
        // Capacity 20 holds the up to 14 entries a script plugin can have without resizing.
        Map<String, Object> info = new HashMap<>(20);
        info.put("className", plugin.getClassName());
        info.put("description", plugin.getDescription());
        info.put("enabled", plugin.isEnabled());
        info.put("rowKey", plugin.getRowKey());
        info.put("isv", plugin.getIsv());
        info.put("isInherit", plugin.isInherit());
        info.put("sourceNumber", plugin.getSourceNumber());
        // sourceName is localized, so its language follows the active locale.
        info.put("sourceName", getLocaleValue(plugin.getSourceName()));

        int type = plugin.getType();

        // When isFromJsPlugins is true, a type-0 plugin is reported as type 1, gets category
        // Script and also gets the script fields below. Other types are left unchanged.
        if (isFromJsPlugins && type == 0) {
            type = 1; // js 插件按脚本插件一并返回
        }
        // The possibly adjusted type is the value that is output and that chooses the category and
        // the script fields below.
        info.put("type", type);

        // pluginCategory 分类标识：Java(0) / Script(1) / JavaTest(2) / JsTest(3) / KingScript(4)
        String pluginCategory;
        // Example: type 4 gives KingScript. Any value outside 0 to 4 gives Unknown, while the raw
        // number is still output under type.
        switch (type) {
            case 0:
                pluginCategory = "Java";
                break;
            case 1:
                pluginCategory = "Script";
                break;
            case 2:
                pluginCategory = "JavaTest";
                break;
            case 3:
                pluginCategory = "JsTest";
                break;
            case 4:
                pluginCategory = "KingScript";
                break;
            default:
                pluginCategory = "Unknown";
                break;
        }
        info.put("pluginCategory", pluginCategory);

        // A null label leaves the viewType key out entirely instead of writing null.
        if (viewType != null) {
            info.put("viewType", viewType);
        }

        // 脚本类型插件的额外字段（type=1, 3, 4 均有脚本相关字段）
        if (type == 1 || type == 3 || type == 4) {
            // Only types 1, 3 and 4 get scriptNumber, scriptFullName and bizAppId. Types 0 and 2
            // and unknown types leave these keys out.
            info.put("scriptNumber", plugin.getScriptNumber());
            info.put("scriptFullName", plugin.getScriptFullName());
            info.put("bizAppId", plugin.getBizAppId());
        }

        return info;
    }

    // ==================== getPreviewUrl ====================

    /**
     * 生成表单预览URL
     * <p>
     * 根据表单编码拼接预览地址。
     *
     * @param formNumber 表单编码
     */
    @ApiGetMapping(value = "/getPreviewUrl", desc = "生成表单预览URL")
    public CustomApiResult<@ApiResponseBody("表单预览URL") String> getPreviewUrl(
            @ApiParam(value = "表单编码", required = true) String formNumber) {
        // The form metadata is read only to confirm the form exists; the URL is built from the
        // number itself.
        try {
            CustomApiResult<String> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }

            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(
                    formId, MetaCategory.Form);
            if (formMetadata == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            String contextPath = RequestContext.get().getClientFullContextPath();
            // Example: context path P and number demo_bill give P?formId=demo_bill. The base comes
            // from the current RequestContext.
            String previewUrl = contextPath + "?formId=" + formNumber;

            return CustomApiResult.success(previewUrl);

        } catch (Exception ex) {
            logger.error("生成表单预览URL异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    // ==================== getDesignerUrl ====================

    /**
     * 获取打开设计器的URL
     * <p>
     * 查询表单所属的应用（bos_devportal_unitrelform），
     * 并根据表单信息（bos_formmeta）构造打开设计器的地址。
     *
     * @param formNumber 表单编码
     */
    @ApiGetMapping(value = "/getDesignerUrl", desc = "获取打开设计器的URL")
    public CustomApiResult<@ApiResponseBody("设计器URL") String> getDesignerUrl(
            @ApiParam(value = "表单编码", required = true) String formNumber) {
        // Builds a URL that opens the form designer: formId=ide_formdesigner plus the encoded id
        // and number, then optional bizappid, modeltype and ext=true. Form details come from the
        // bos_formmeta record and the owning app from bos_devportal_unitrelform.
        try {
            CustomApiResult<String> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }

            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            // 查询表单元数据获取 modeltype、type、isv
            DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(
                    formId, "bos_formmeta");
            // Unlike the other endpoints, this loads the bos_formmeta data row, which may come
            // from cache, not the parsed FormMetadata. Only modeltype, type and isv are read from
            // it.
            if (pageInfo == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            // 查询 bos_devportal_unitrelform 获取 bizapp
            QFilter qFormId = new QFilter("form", "=", formId);
            DynamicObject pageRelInfo = QueryServiceHelper.queryOne(
                    "bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[]{qFormId});
            // No relation row gives an empty app id, and bizappid is then left out of the URL.
            String appId = pageRelInfo != null ? pageRelInfo.getString("bizapp") : "";

            // ---- 构造跳转地址 ----
            String contextPath = RequestContext.get().getClientFullContextPath();

            StringBuilder url = new StringBuilder(contextPath);
            // Parameter order is fixed: formId, id, number, then optional bizappid, modeltype and
            // ext. Example: id 123 and number demo give
            // base?formId=ide_formdesigner&id=123&number=demo.
            url.append("?formId=ide_formdesigner");
            // Each value goes through encodeUrlParam, so characters such as "&" or spaces cannot
            // break the query string.
            url.append("&id=").append(encodeUrlParam(formId));
            url.append("&number=").append(encodeUrlParam(formNumber));

            if (StringUtils.isNotBlank(appId)) {
                url.append("&bizappid=").append(encodeUrlParam(appId));
            }

            // modeltype（编码后输出）
            String modelType = pageInfo.getString("modeltype");
            if (StringUtils.isNotBlank(modelType)) {
                url.append("&modeltype=").append(encodeUrlParam(modelType));
            }

            // type == 2 且 isv != kdxk 时追加 ext=true
            String type = pageInfo.getString("type");
            // ext=true is added only when type is the string "2" and isv differs from the fixed
            // value compared below. A null isv also counts as different and adds the flag.
            if ("2".equals(type)) {
                String isv = pageInfo.getString("isv");
                if (!"kdxk".equals(isv)) {
                    url.append("&ext=true");
                }
            }

            return CustomApiResult.success(url.toString());

        } catch (Exception ex) {
            logger.error("获取设计器URL异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    // ==================== canAddField（字段添加预校验）====================

    /**
     * 字段添加预校验
     * <p>
     * 预先校验字段类型是否允许添加，返回结果
     * （allowed: boolean, reason: String）。
     *
     * @param formNumber      表单编码
     * @param fieldType       字段类型
     * @param parentEntityKey 父实体key，可选
     */
    @ApiGetMapping(value = "/canAddField", desc = "字段添加预校验")
    public CustomApiResult<@ApiResponseBody("字段添加预校验结果") Map<String, Object>> canAddField(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam(value = "字段类型", required = true) String fieldType,
            @ApiParam("父实体key") String parentEntityKey) {
        // Checks run in order: form number, fieldType, then the form and entity lookups, and the
        // first failure returns. A "not allowed" verdict is still a success result carrying
        // allowed=false and reason, while PARAM_INVALID and FORM_NOT_FOUND are failure results.
        try {
            // 1. 参数校验
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }
            // fieldType only has to be non-blank here; its value goes on to FieldValidation
            // unchecked.
            if (StringUtils.isBlank(fieldType)) {
                return CustomApiResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("fieldType 不能为空", "MetaQueryApiController_7", RES_MODULE));
            }

            // 2. 解析 formId 并读取元数据
            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(
                    formMeta.getEntityId(), MetaCategory.Entity);
            if (entityMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("实体元数据不存在, formNumber: %1$s", "MetaQueryApiController_5", RES_MODULE), formNumber));
            }

            // 3. 调用 FieldValidation 校验
            ControlValidation.ValidationResult result =
                    FieldValidation.canAddField(entityMeta, formMeta, null, fieldType, null, parentEntityKey);

            // 4. 组装返回结果
            Map<String, Object> data = new HashMap<>(4);
            // FieldValidation.canAddField gets null in its third and fifth arguments, since this
            // endpoint has no value for them. reason is added only when adding is not allowed, so
            // an allowed answer is just {allowed: true}.
            data.put("allowed", result.isAllowed());
            if (!result.isAllowed()) {
                data.put("reason", result.getReason());
            }

            return CustomApiResult.success(data);

        } catch (Exception ex) {
            logger.error("字段添加预校验异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    // ==================== canAddEntry（单据体添加预校验）====================

    /**
     * 单据体添加预校验
     * <p>
     * 预先校验分录添加是否允许，返回结果
     * （allowed: boolean, reason: String）。
     *
     * @param formNumber      表单编码
     * @param entryKey        分录key
     * @param entryType       分录类型
     * @param parentEntityKey 父实体key，可选
     */
    @ApiGetMapping(value = "/canAddEntry", desc = "单据体添加预校验")
    public CustomApiResult<@ApiResponseBody("单据体添加预校验结果") Map<String, Object>> canAddEntry(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam(value = "分录key", required = true) String entryKey,
            @ApiParam(value = "分录类型", required = true) String entryType,
            @ApiParam("父实体key") String parentEntityKey) {
        // Same shape as canAddField, except that entryKey and entryType are both required.
        // parentEntityKey is passed on as given, possibly null.
        try {
            // 1. 参数校验
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }
            // Blank checks only; the entry key and type are not checked against the metadata here,
            // which is left to FieldValidation.canAddEntry.
            if (StringUtils.isBlank(entryKey)) {
                return CustomApiResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("entryKey 不能为空", "MetaQueryApiController_8", RES_MODULE));
            }
            if (StringUtils.isBlank(entryType)) {
                return CustomApiResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("entryType 不能为空", "MetaQueryApiController_9", RES_MODULE));
            }

            // 2. 解析 formId 并读取元数据
            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(
                    formMeta.getEntityId(), MetaCategory.Entity);
            if (entityMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("实体元数据不存在, formNumber: %1$s", "MetaQueryApiController_5", RES_MODULE), formNumber));
            }

            // 3. 调用 FieldValidation 校验
            ControlValidation.ValidationResult result =
                    FieldValidation.canAddEntry(entityMeta, formMeta, entryKey, entryType, parentEntityKey);

            // 4. 组装返回结果
            Map<String, Object> data = new HashMap<>(4);
            // A refusal carries FieldValidation's reason text; an allowed answer has no reason
            // key.
            data.put("allowed", result.isAllowed());
            if (!result.isAllowed()) {
                data.put("reason", result.getReason());
            }

            return CustomApiResult.success(data);

        } catch (Exception ex) {
            logger.error("单据体添加预校验异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    // ==================== canAddMobileControl（移动控件添加预校验）====================

    /**
     * 移动端控件添加预校验
     * <p>
     * 预先校验移动端控件添加是否允许，返回结果
     * （allowed: boolean, reason: String）。
     * <p>
     * 表单未启用对应 scope 的移动视图时返回 allowed=false 及原因。
     *
     * @param formNumber  表单编码
     * @param controlType 待添加的移动端控件类型
     * @param parentKey   目标父容器 key（移动子树内），可选
     * @param scope       子树作用域（mobform / moblist），必填：
     *                    <ul>
     *                      <li>mobform：读 mobMeta 表单子树</li>
     *                      <li>moblist：读 mobListMeta 列表子树</li>
     *                    </ul>
     */
    @ApiGetMapping(value = "/canAddMobileControl", desc = "移动控件添加预校验")
    public CustomApiResult<@ApiResponseBody("移动控件添加预校验结果") Map<String, Object>> canAddMobileControl(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam(value = "移动控件类型", required = true) String controlType,
            @ApiParam("父容器key（移动子树内）") String parentKey,
            @ApiParam(value = "视图作用域：mobform / moblist", required = true) String scope) {
        // Validates against a mobile form metadata tree instead of the entity, so entity metadata
        // is never read here.
        try {
            // 1. 参数校验：必填项 + scope 值域
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) {
                return validationError;
            }
            if (StringUtils.isBlank(controlType)) {
                return CustomApiResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("controlType 不能为空", "MetaQueryApiController_10", RES_MODULE));
            }
            // scope is compared ignoring case, so MobForm and MOBLIST pass. It is passed on
            // unchanged, so messages show the caller's spelling.
            if (StringUtils.isBlank(scope)
                    || (!"mobform".equalsIgnoreCase(scope) && !"moblist".equalsIgnoreCase(scope))) {
                return CustomApiResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("scope 必须为 mobform 或 moblist", "MetaQueryApiController_11", RES_MODULE));
            }

            // 2. 解析 formId 并读取主表单元数据（用于按 scope 取 BillFormAp 联动子树）
            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }

            FormMetadata rootForm = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (rootForm == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            // 3. 按 scope 取校验对象（mobMeta 或 mobListMeta）的 FormMetadata；未启用移动端时返回 null
            FormMetadata mobSubtree = resolveMobileSubtree(rootForm, scope);
            // A missing mobile view is an answer, not an error: a success result with
            // allowed=false and a message naming the form and the scope.
            if (mobSubtree == null) {
                Map<String, Object> data = new HashMap<>(4);
                data.put("allowed", false);
                data.put("reason", String.format(ResManager.loadKDString(
                        "表单 %1$s 未启用 %2$s 视图，请先在 PC 设计器开启移动视图。",
                        "MetaQueryApiController_12", RES_MODULE),
                        formNumber, scope));
                return CustomApiResult.success(data);
            }

            // 4. 调用 ControlValidation 核心校验（mobile 场景不需要 entityMeta）
            ControlValidation.ValidationResult result =
                    ControlValidation.validate(mobSubtree, parentKey, controlType);

            // 5. 组装返回结果
            Map<String, Object> data = new HashMap<>(4);
            // ControlValidation gets the mobile subtree and the possibly null parentKey; its
            // verdict is copied as in the other pre-checks.
            data.put("allowed", result.isAllowed());
            if (!result.isAllowed()) {
                data.put("reason", result.getReason());
            }
            return CustomApiResult.success(data);

        } catch (Exception ex) {
            logger.error("移动控件添加预校验异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    /**
     * 按 scope 从主表单元数据中解析移动端子树。
     * <ul>
     *   <li>首个元素是移动表单 / 移动列表类头节点（MobileBillFormAp / MobileFormAp /
     *       MobileUserGuideFormAp / MobileListFormAp）：直接返回 root 本身。</li>
     *   <li>首个元素是 BillFormAp：mobform → getMobMeta()；moblist → getMobListMeta()。</li>
     *   <li>其他情况返回 null。</li>
     * </ul>
     *
     * @param root  主表单元数据
     * @param scope mobform / moblist
     * @return 对应 scope 的 FormMetadata 子树；命中不到返回 null
     */
    private FormMetadata resolveMobileSubtree(FormMetadata root, String scope) {
        // Looks only at the first item of the root's item list and treats it as the root Ap.
        // Returns null for empty metadata, for a bill whose requested view is not enabled, and for
        // any other first item.
        if (root == null || root.getItems() == null || root.getItems().isEmpty()) {
            return null;
        }
        Object rootFirstItem = root.getItems().get(0);
        // root 本身就是移动表单/移动列表页：直接返回整个 root
        if (rootFirstItem instanceof MobileBillFormAp
                || rootFirstItem instanceof MobileFormAp
                || rootFirstItem instanceof MobileUserGuideFormAp
                || rootFirstItem instanceof MobileListFormAp) {
            // A form that is itself a mobile page is returned whole, whatever the scope, so
            // mobform against a mobile list page still validates against that page.
            return root;
        }
        // root 是 BillFormAp：取 mobile / moblist 子树
        if (rootFirstItem instanceof BillFormAp) {
            // A null from either getter goes back to the caller, which turns it into
            // allowed=false.
            BillFormAp bill = (BillFormAp) rootFirstItem;
            if ("mobform".equalsIgnoreCase(scope)) {
                return bill.getMobMeta();
            }
            if ("moblist".equalsIgnoreCase(scope)) {
                return bill.getMobListMeta();
            }
        }
        // A BillFormAp reaches this line only if scope matched neither value, which the caller's
        // scope check already rules out.
        return null;
    }

    // ==================== canAddFilterColumn ====================

    /**
     * 过滤字段添加预校验。
     * <p>
     * 通过 {@link FilterColumnHandler} 预先校验过滤字段添加是否允许，返回
     * （allowed: boolean, reason: String）。
     *
     * @param formNumber    表单编码
     * @param parentScope   父容器 key
     * @param controlType   过滤字段子类类型
     * @param fieldName     绑定字段 key
     * @param elementType   元素类型 {@link MetaTarget.ElementType}，可选；为空或无法识别时按 null 处理
     */
    @ApiGetMapping(value = "/canAddFilterColumn", desc = "过滤字段添加预校验")
    public CustomApiResult<@ApiResponseBody("过滤字段添加预校验结果") Map<String, Object>> canAddFilterColumn(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam("父容器 key") String parentScope,
            @ApiParam("过滤字段子类类型") String controlType,
            @ApiParam("绑定字段 key") String fieldName,
            @ApiParam("元素类型") String elementType) {
        // Only formNumber is required. parentScope, controlType and fieldName go to
        // FilterColumnHandler as given, possibly null or blank.
        try {
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) return validationError;

            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(
                    formMeta.getEntityId(), MetaCategory.Entity);
            if (entityMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("实体元数据不存在, formNumber: %1$s", "MetaQueryApiController_5", RES_MODULE), formNumber));
            }

            MetaTarget.ElementType et = null;
            // The value is trimmed and must match an enum constant name exactly, case included.
            // Padding is removed, but a wrongly cased name fails valueOf, leaving et null instead
            // of raising an error, the same as blank input.
            if (StringUtils.isNotBlank(elementType)) {
                try {
                    et = MetaTarget.ElementType.valueOf(elementType.trim());
                } catch (IllegalArgumentException ignored) {
                    // 无法识别的元素类型按 null 处理
                }
            }

            // The handler takes formMeta before entityMeta, the reverse of the argument order used
            // with FieldValidation.
            ControlValidation.ValidationResult result = FilterColumnHandler.canAddFilterColumn(
                    formMeta, entityMeta, parentScope, et, controlType, fieldName);
            Map<String, Object> data = new HashMap<>(4);
            data.put("allowed", result.isAllowed());
            // As in the other pre-checks, reason is present only when adding is refused.
            if (!result.isAllowed()) data.put("reason", result.getReason());
            return CustomApiResult.success(data);

        } catch (Exception ex) {
            logger.error("过滤字段添加预校验异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }

    // ==================== canAddToolbarItem ====================

    /**
     * 工具栏项添加预校验。
     * <p>
     * 通过 {@link FilterColumnHandler} 预先校验工具栏项添加是否允许，返回
     * （allowed: boolean, reason: String）。
     *
     * @param formNumber  表单编码
     * @param toolbarKey  新项的目标工具栏 key
     * @param controlType 工具栏项类型
     */
    @ApiGetMapping(value = "/canAddToolbarItem", desc = "工具栏项添加预校验")
    public CustomApiResult<@ApiResponseBody("工具栏项添加预校验结果") Map<String, Object>> canAddToolbarItem(
            @ApiParam(value = "表单编码", required = true) String formNumber,
            @ApiParam("工具栏 key") String toolbarKey,
            @ApiParam("工具栏项类型") String controlType) {
        // Needs only the form metadata; the entity is never read. toolbarKey and controlType go to
        // FilterColumnHandler unchecked, possibly null.
        try {
            CustomApiResult<Map<String, Object>> validationError = validateFormNumber(formNumber);
            if (validationError != null) return validationError;

            String formId = resolveFormId(formNumber);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单不存在: %1$s", "MetaQueryApiController_3", RES_MODULE), formNumber));
            }
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                return CustomApiResult.fail("FORM_NOT_FOUND",
                        String.format(ResManager.loadKDString("表单元数据不存在: %1$s", "MetaQueryApiController_4", RES_MODULE), formNumber));
            }

            // The verdict is turned into allowed and, on refusal, reason, the same way as in the
            // other pre-checks.
            ControlValidation.ValidationResult result = FilterColumnHandler.canAddToolbarItem(
                    formMeta, toolbarKey, controlType);
            Map<String, Object> data = new HashMap<>(4);
            data.put("allowed", result.isAllowed());
            if (!result.isAllowed()) data.put("reason", result.getReason());
            return CustomApiResult.success(data);

        } catch (Exception ex) {
            logger.error("工具栏项添加预校验异常, formNumber: {}", formNumber, ex);
            return CustomApiResult.fail("500",
                    ResManager.loadKDString("服务器内部错误", "MetaQueryApiController_6", RES_MODULE));
        }
    }
}
