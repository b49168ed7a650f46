// Stand-in of the platform class kd.bos.dataentity.entity.LocaleString, for this project's callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/** Text per locale, e.g. {"zh_CN":"..","en_US":".."}. */
public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text in the current locale. */
    public LocaleString(String text) {
        put(RequestContext.get().getLang(), text);
    }

    /** The text of the current locale, else zh_CN, else any. */
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang());
        if (text == null) {
            text = get("zh_CN");
        }
        return text != null || isEmpty() ? text : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
