/*
 * Queries the developer portal tables for business clouds, apps and forms, and returns rows as
 * ordered maps of column values. A keyword filter becomes a like pattern with the keyword wrapped
 * in percent signs, and is skipped when the keyword is null. The app-scoped form query chains
 * lookups from cloud ids to app ids, then to form ids through the unit relation table. It then
 * applies the keyword and developer filters in one final form query.
 */
package kd.bos.designer.ai.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目查询：业务云与应用、表单。关键词均为模糊匹配，为 null 时不过滤。
 */
public class ProjectDAO {

    /**
     * Serves both as the select list and, split on commas, as the map keys, so the keys match the
     * queried columns.
     */
    private static final String ID_NUMBER_NAME = "id,number,name";

    /**
     * 查询业务云及其应用：[{id, number, name, apps: [{id, number, name}]}]；指定 appName 时不含无匹配应用的业务云。
     */
    public List<Map<String, Object>> queryBizApps(String cloudName, String appName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", ID_NUMBER_NAME,
                likeFilters("name", cloudName))) {
            List<Map<String, Object>> apps = new ArrayList<>();
            // One app query runs per cloud, each limited to that cloud's id.
            for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", ID_NUMBER_NAME,
                    likeFilters("name", appName, new QFilter("bizcloud", "=", cloud.get("id"))))) {
                apps.add(toMap(app, ID_NUMBER_NAME));
            }
            // Without an app filter every matching cloud is listed, even with an empty apps list.
            // With one, a cloud that has no matching app is dropped.
            if (appName == null || !apps.isEmpty()) {
                Map<String, Object> item = toMap(cloud, ID_NUMBER_NAME);
                item.put("apps", apps);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 查询名称或编码含关键词的表单：[{id, number, name, modelType}]。
     */
    public List<Map<String, Object>> queryForms(String keyword) {
        return forms(keyword);
    }

    /**
     * 查询指定应用（appNumber）或业务云下各应用（cloudNumber）中属于开发商 isv 的表单，keyword 为附加过滤。
     */
    public List<Map<String, Object>> queryFormsByApp(String appNumber, String cloudNumber, String keyword, String isv) {
        List<QFilter> appFilters = new ArrayList<>();
        // With neither appNumber nor cloudNumber, the app query gets no filters, so the apps are
        // not narrowed.
        if (appNumber != null) {
            appFilters.add(new QFilter("number", "=", appNumber));
        }
        if (cloudNumber != null) {
            appFilters.add(new QFilter("bizcloud", "in", ids(QueryServiceHelper.query("bos_devportal_bizcloud",
                    "id", new QFilter[]{new QFilter("number", "=", cloudNumber)}), "id")));
        }
        List<Object> appIds = ids(QueryServiceHelper.query("bos_devportal_bizapp", "id",
                appFilters.toArray(new QFilter[0])), "id");
        // The relation table's form column supplies the ids of forms linked to the chosen apps.
        List<Object> formIds = ids(QueryServiceHelper.query("bos_devportal_unitrelform", "form",
                new QFilter[]{new QFilter("bizapp", "in", appIds)}), "form");
        // The final query keeps only these form ids and rows whose isv equals the given developer.
        return forms(keyword, new QFilter("id", "in", formIds), new QFilter("isv", "=", isv));
    }

    private List<Map<String, Object>> forms(String keyword, QFilter... scope) {
        QFilter[] filters = likeFilters("name", keyword, scope);
        // The keyword filter is the last array entry, and the number pattern is or-ed onto that
        // entry, not onto the scope filters.
        if (keyword != null) {
            filters[filters.length - 1].or(new QFilter("number", "like", "%" + keyword + "%"));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "id,number,name,modeltype", filters)) {
            // modelType is added under a camel-case key, separately from the shared id, number and
            // name columns.
            Map<String, Object> item = toMap(form, ID_NUMBER_NAME);
            item.put("modelType", form.get("modeltype"));
            result.add(item);
        }
        return result;
    }

    private QFilter[] likeFilters(String property, String keyword, QFilter... scope) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(scope));
        if (keyword != null) {
            filters.add(new QFilter(property, "like", "%" + keyword + "%"));
        }
        return filters.toArray(new QFilter[0]);
    }

    private List<Object> ids(List<DynamicObject> rows, String property) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Row order and duplicate values are kept.
            ids.add(row.get(property));
        }
        return ids;
    }

    private Map<String, Object> toMap(DynamicObject row, String properties) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String property : properties.split(",")) {
            map.put(property, row.get(property));
        }
        return map;
    }
}
