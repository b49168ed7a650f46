// Stand-in of the platform class kd.bos.context.RequestContext, for this project's callers.
package kd.bos.context;

import java.util.UUID;

/** The context of the request on the current thread. */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String traceId = UUID.randomUUID().toString();
    private String clientFullContextPath = "http://127.0.0.1:8080/";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Gives the current thread a fresh context. */
    public static RequestContext create(String clientFullContextPath) {
        RequestContext ctx = new RequestContext();
        ctx.clientFullContextPath = clientFullContextPath;
        CURRENT.set(ctx);
        return ctx;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
