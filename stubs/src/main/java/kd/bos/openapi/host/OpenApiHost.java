// Stand-in of the platform's OpenAPI host, for this project's controllers.
package kd.bos.openapi.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.designer.ai.webapi.AIMetaBuilder;
import kd.bos.designer.ai.webapi.GetFormMetadataApiService;
import kd.bos.designer.form.MetaQueryApiController;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.DataStore;

/**
 * Serves the project's OpenAPI controllers over HTTP on 127.0.0.1. A route is
 * {@code "/" + @ApiController + @ApiMapping + @ApiGetMapping/@ApiPostMapping}; GET binds the query
 * parameters by their Java names, POST reads the JSON body into the {@code @ApiRequestBody}
 * parameter and validates it. Every reply is a {@link CustomApiResult} as JSON.
 */
public final class OpenApiHost {

    /** Reads request bodies into the models (plain classes with private fields and getters). */
    private static final ObjectMapper BODY_MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Validator VALIDATOR = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator();

    /** A route's target: the controller instance and its annotated method. */
    private record Route(Object controller, Method method) { }

    private OpenApiHost() {
    }

    /** Usage: {@code OpenApiHost dataFile [port]}; loads the data file, then serves (default port 8080). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: OpenApiHost <data file> [port]");
            System.exit(2);
        }
        DataStore.load(Path.of(args[0]));
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving the controllers on 127.0.0.1 at the port (0: any free port) and returns the server. */
    public static HttpServer start(int port) throws IOException {
        Map<String, Route> routes = new HashMap<>();
        // Only these three controllers are routed, unlike the platform, which serves the API
        // controllers of its deployed apps.
        for (Object controller : new Object[] {new GetFormMetadataApiService(), new MetaQueryApiController(),
                new AIMetaBuilder()}) {
            Class<?> type = controller.getClass();
            String base = "/" + type.getAnnotation(ApiController.class).value()
                    + type.getAnnotation(ApiMapping.class).value();
            for (Method method : type.getMethods()) {
                ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (get != null) {
                    routes.put("GET " + base + get.value(), new Route(controller, method));
                } else if (post != null) {
                    routes.put("POST " + base + post.value(), new Route(controller, method));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, routes));
        server.start();
        return server;
    }

    /**
     * No access token is checked before a route runs, unlike the platform's OpenAPI, which only
     * answers authenticated calls.
     */
    private static void handle(HttpExchange exchange, Map<String, Route> routes) throws IOException {
        int status = 200;
        CustomApiResult<?> result;
        try (InputStream in = exchange.getRequestBody()) {
            RequestContext.create("http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Route route = routes.get(key);
            if (route == null) {
                status = 404;
                result = CustomApiResult.fail("404", "No route: " + key);
            } else {
                result = call(route, query(exchange.getRequestURI().getRawQuery()),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            result = CustomApiResult.fail("500", messageOf(e));
        }
        byte[] reply = DataStore.MAPPER.writeValueAsBytes(result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** Binds the arguments, validates a request body and calls the method. */
    private static CustomApiResult<?> call(Route route, Map<String, String> query, String body) throws Exception {
        Parameter[] params = route.method().getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (!params[i].isAnnotationPresent(ApiRequestBody.class)) {
                args[i] = query.get(params[i].getName());
                continue;
            }
            if (body.isBlank()) {
                return CustomApiResult.fail("400", "The request body is empty");
            }
            try {
                args[i] = BODY_MAPPER.readValue(body, params[i].getType());
            } catch (JsonProcessingException e) {
                return CustomApiResult.fail("400", "Invalid JSON body: " + e.getOriginalMessage());
            }
            if (args[i] == null) {
                return CustomApiResult.fail("400", "The request body is empty");
            }
            Set<String> violations = new TreeSet<>();
            for (ConstraintViolation<Object> v : VALIDATOR.validate(args[i])) {
                violations.add(v.getPropertyPath() + ": " + v.getMessage());
            }
            if (!violations.isEmpty()) {
                return CustomApiResult.fail("400", String.join("; ", violations));
            }
        }
        try {
            return (CustomApiResult<?>) route.method().invoke(route.controller(), args);
        } catch (InvocationTargetException e) {
            return CustomApiResult.fail("500", messageOf(e.getCause()));
        }
    }

    /** The URL-decoded query parameters; the first value of a repeated name wins. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    private static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
