/*
 * Answers ownership questions for the designer. getCurrentIsv reads the registered developer ID.
 * checkCanAddForm and checkEditable both go through checkOwned, which loads only the isv column of
 * an app or form row by its ID. Both checks return null when the row exists and its isv equals the
 * current developer; otherwise they return a localized reason with the name filled in.
 */
package kd.bos.designer.property.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 元数据权限工具：当前开发商，以及应用/表单是否属于当前开发商。
 */
public final class MetadataUtil {

    private static final String RES_MODULE = "bos-designer-ai";

    private MetadataUtil() {
    }

    /**
     * 当前数据中心注册的开发商标识，未注册时为空。
     */
    public static String getCurrentIsv() {
        return ISVService.getISVInfo().getId();
    }

    /**
     * 校验应用是否允许添加表单：应用存在且属于当前开发商时返回 null，否则返回原因。
     */
    public static String checkCanAddForm(String appId) {
        // For apps, the same ID serves both as the lookup key and as the name shown in messages.
        return checkOwned("bos_devportal_bizapp", appId, appId, ResManager.loadKDString("应用不存在: %1$s",
                "MetadataUtil_0", RES_MODULE), ResManager.loadKDString("应用 %1$s 不属于当前开发商，不允许添加表单。",
                "MetadataUtil_1", RES_MODULE));
    }

    /**
     * 校验表单是否允许修改：表单存在且属于当前开发商时返回 null，否则返回原因。
     */
    public static String checkEditable(String formId, String formNumber) {
        return checkOwned("bos_formmeta", formId, formNumber, ResManager.loadKDString("表单不存在: %1$s",
                "MetadataUtil_2", RES_MODULE), ResManager.loadKDString("表单 %1$s 不属于当前开发商，不允许修改。",
                "MetadataUtil_3", RES_MODULE));
    }

    private static String checkOwned(String table, String id, String shownName, String absentText, String otherIsvText) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, table, "isv");
        if (row == null) {
            // The missing-row message shows the ID that was looked up. The ownership message shows
            // shownName, which for forms is the form number.
            return String.format(absentText, id);
        }
        String isv = getCurrentIsv();
        // A blank current developer fails every ownership check, even against a row whose isv is
        // also blank. So a data center with no registered developer can neither add forms nor edit
        // them.
        return StringUtils.isNotBlank(isv) && isv.equals(row.getString("isv")) ? null : String.format(otherIsvText, shownName);
    }
}
