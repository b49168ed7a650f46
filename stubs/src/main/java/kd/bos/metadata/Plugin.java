// Stand-in of the platform class kd.bos.metadata.Plugin, for this project's callers.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class Plugin {

    private String className;
    private String description;
    private boolean enabled;
    private String rowKey;
    private String isv;
    private boolean inherit;
    private String sourceNumber;
    private LocaleString sourceName;
    private int type;
    private String scriptNumber;
    private String scriptFullName;
    private String bizAppId;

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getRowKey() {
        return rowKey;
    }

    public String getIsv() {
        return isv;
    }

    public boolean isInherit() {
        return inherit;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public LocaleString getSourceName() {
        return sourceName;
    }

    public int getType() {
        return type;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public String getScriptFullName() {
        return scriptFullName;
    }

    public String getBizAppId() {
        return bizAppId;
    }
}
