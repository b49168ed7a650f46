/*
 * Checks a locale parameter against three supported codes and runs a supplier with the request
 * language switched for the duration of the call. validateLocale signals success with null, so
 * callers return its result only when it is non-null. executeWithLocale restores the previous
 * language in a finally block, even when the supplier throws.
 */
package kd.bos.designer.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 语种工具：校验语种参数，并在指定语种上下文中执行。
 */
public final class LocaleContextUtil {

    private static final List<String> SUPPORTED = Arrays.asList("zh_CN", "en_US", "zh_TW");

    private LocaleContextUtil() {
    }

    /**
     * 校验语种：为空或为 zh_CN/en_US/zh_TW 时返回 null，否则返回 PARAM_INVALID 失败结果。
     */
    public static <T> CustomApiResult<T> validateLocale(String locale) {
        // A blank value means keep the current language. The value is trimmed before lookup, so "
        // en_US " passes while "en-US" or "EN_US" fails.
        if (StringUtils.isBlank(locale) || SUPPORTED.contains(locale.trim())) {
            return null;
        }
        // The message shows the caller's value as given, untrimmed.
        return CustomApiResult.fail("PARAM_INVALID", String.format(ResManager.loadKDString(
                "不支持的语种: %1$s，仅支持 zh_CN/en_US/zh_TW", "LocaleContextUtil_0", "bos-designer-ai"), locale));
    }

    /**
     * 在指定语种上下文中执行（为空时不切换），执行后恢复原语种。
     */
    public static <T> T executeWithLocale(String locale, Supplier<T> supplier) {
        if (StringUtils.isBlank(locale)) {
            return supplier.get();
        }
        RequestContext ctx = RequestContext.get();
        String old = ctx.getLang();
        // It is trimmed the same way as in validateLocale, so the language set is exactly the form
        // that passed validation.
        ctx.setLang(locale.trim());
        try {
            return supplier.get();
        } finally {
            ctx.setLang(old);
        }
    }
}
