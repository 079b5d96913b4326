// Stand-in for the absent platform host: the HTTP side, i.e. the plugins' REST services, widget queries, content and /rest/query.
package net.elsaza.live.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.WidgetQueryData;
import net.elsaza.live.WidgetQueryHandler;
import net.elsaza.live.WidgetQueryRequest;
import net.elsaza.live.util.WebUtils;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves under /rest: POST /rest/query (queries published for CometD), POST
 * /rest/widget-query/&lt;type&gt; (the widget query handlers) and /rest/&lt;plugin&gt;/&lt;path&gt;
 * (each resource a plugin gave web().addService, in a Jersey application of its own). Under
 * /content/&lt;plugin&gt;/ it serves the plugins' web content; GET / answers 200.
 */
public class HostWeb {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostWeb.class);

    /**
     * What /rest/query calls.
     */
    public interface QueryRegistrar {
        List<QueryResponse> register(String host, QueryRequest... requests) throws Exception;
    }

    private final Gson gson = LiveJson.create();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, WidgetQueryHandler> widgetHandlers = new ConcurrentHashMap<>();
    private final Map<String, URL> contents = new ConcurrentHashMap<>();
    private final QueryRegistrar queries;
    private final TransactionFeature transactions;
    private volatile ServletConfig servletConfig;

    public HostWeb(QueryRegistrar queries, TransactionFeature transactions) {
        this.queries = queries;
        this.transactions = transactions;
    }

    private static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                sb.append('/').append(part);
        return sb.toString();
    }

    /**
     * Serves the resource at /rest/&lt;plugin&gt;/&lt;path&gt;.
     */
    public Live.Action addService(String plugin, String path, Object resource) {
        String key = normalize(plugin + "/" + (path != null ? path : ""));
        Service service = new Service(key, resource);
        if (services.putIfAbsent(key, service) != null)
            throw new IllegalStateException("A service is already served at /rest" + key);
        LOGGER.info("Serving {} at /rest{}", resource.getClass().getName(), key);
        if (servletConfig != null) {
            try {
                service.container();
            } catch (Throwable e) {
                LOGGER.warn("The service at /rest{} does not start yet", key, e);
            }
        }
        return () -> {
            if (services.remove(key, service))
                service.destroy();
        };
    }

    public Live.Action addWidgetQueryHandler(String type, WidgetQueryHandler handler) {
        if (widgetHandlers.putIfAbsent(type, handler) != null)
            throw new IllegalStateException("A widget query handler is already registered for " + type);
        return () -> widgetHandlers.remove(type, handler);
    }

    /**
     * Serves the content (a folder or file URL) at /content/&lt;plugin&gt;/&lt;path&gt;.
     */
    public void addContent(String plugin, String path, URL content) {
        contents.put(normalize(plugin + "/" + (path != null ? path : "")), content);
    }

    public String resolveContent(String plugin, String path) {
        return "/content" + normalize(plugin + "/" + (path != null ? path : ""));
    }

    public HttpServlet restServlet() {
        return new RestServlet();
    }

    public HttpServlet rootServlet() {
        return new RootServlet();
    }

    public void destroy() {
        services.values().forEach(Service::destroy);
        services.clear();
    }

    private final class Service {
        private final String key;
        private final Object resource;
        private ServletContainer container;

        private Service(String key, Object resource) {
            this.key = key;
            this.resource = resource;
        }

        synchronized ServletContainer container() throws ServletException {
            if (container == null) {
                ResourceConfig config = new ResourceConfig()
                        .registerInstances(resource)
                        .register(GsonProvider.class)
                        .register(JsonStringReader.class)
                        .register(AuthorityFeature.class)
                        .register(transactions)
                        .register(HostExceptionMapper.class);
                config.setApplicationName("rest" + key);
                config.setClassLoader(resource.getClass().getClassLoader());
                ServletContainer created = new ServletContainer(config);
                created.init(servletConfig);
                container = created;
            }
            return container;
        }

        synchronized void destroy() {
            if (container != null) {
                try {
                    container.destroy();
                } catch (Throwable e) {
                    LOGGER.warn("Stopping the service at /rest{}", key, e);
                }
                container = null;
            }
        }
    }

    private final class RestServlet extends HttpServlet {
        @Override
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            servletConfig = config;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String rawPath = request.getRequestURI().substring(request.getContextPath().length() + "/rest".length());
            String path = normalize(rawPath);

            if (path.equals("/query")) {
                if (!"POST".equals(request.getMethod())) {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    return;
                }
                query(request, response);
                return;
            }
            if (path.startsWith("/widget-query/")) {
                if (!"POST".equals(request.getMethod())) {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    return;
                }
                widgetQuery(path.substring("/widget-query/".length()), request, response);
                return;
            }

            Service service = null;
            for (Service candidate : services.values()) {
                if ((path.equals(candidate.key) || path.startsWith(candidate.key + "/"))
                        && (service == null || candidate.key.length() > service.key.length()))
                    service = candidate;
            }
            if (service == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String url = request.getRequestURL().toString();
            String prefix = url.substring(0, url.length() - request.getRequestURI().length());
            URI base = URI.create(prefix + request.getContextPath() + "/rest" + service.key + "/");
            String query = request.getQueryString();
            URI requestUri = URI.create(url + (query != null ? "?" + query : ""));
            try {
                service.container().service(base, requestUri, request, response);
            } finally {
                transactions.rollbackLeftovers();
            }
        }

        private void query(HttpServletRequest request, HttpServletResponse response) throws IOException {
            List<QueryRequest> requests = new ArrayList<>();
            try (Reader reader = request.getReader()) {
                JsonElement body = JsonParser.parseReader(reader);
                JsonArray array;
                if (body.isJsonArray())
                    array = body.getAsJsonArray();
                else {
                    array = new JsonArray();
                    array.add(body);
                }
                for (JsonElement element : array)
                    requests.add(gson.fromJson(element, QueryRequest.class));
            } catch (JsonParseException | IllegalStateException e) {
                sendJson(response, 400, error("Invalid JSON", e.getMessage()));
                return;
            }
            try {
                List<QueryResponse> answer = queries.register(WebUtils.makeHost(request), requests.toArray(new QueryRequest[0]));
                sendJson(response, 200, answer);
            } catch (Exception e) {
                LOGGER.warn("Registering queries {}", requests, e);
                sendJson(response, 400, error(e.getClass().getSimpleName(), e.getMessage()));
            }
        }

        private void widgetQuery(String type, HttpServletRequest request, HttpServletResponse response) throws IOException {
            WidgetQueryHandler handler = widgetHandlers.get(type);
            if (handler == null) {
                sendJson(response, 404, error("Unknown widget type", type));
                return;
            }
            WidgetQueryRequest widgetRequest;
            try (Reader reader = request.getReader()) {
                widgetRequest = gson.fromJson(reader, WidgetQueryRequest.class);
            } catch (JsonParseException | IllegalStateException e) {
                sendJson(response, 400, error("Invalid JSON", e.getMessage()));
                return;
            }
            if (widgetRequest == null)
                widgetRequest = new WidgetQueryRequest();
            try {
                WidgetQueryRequest asked = widgetRequest;
                WidgetQueryData data = transactions.inTransaction(() -> handler.makeQueries(asked));
                sendJson(response, 200, data);
            } catch (Exception e) {
                LOGGER.warn("Widget query for {}", type, e);
                sendJson(response, 500, error(e.getClass().getSimpleName(), e.getMessage()));
            }
        }

        private Map<String, Object> error(String error, String message) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            map.put("error", error);
            map.put("message", message);
            return map;
        }

        private void sendJson(HttpServletResponse response, int status, Object body) throws IOException {
            response.setStatus(status);
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final class RootServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = normalize(request.getRequestURI().substring(request.getContextPath().length()));
            if (path.isEmpty()) {
                response.setContentType("text/plain;charset=UTF-8");
                String plugins = services.keySet().stream().sorted().map(k -> "/rest" + k).collect(Collectors.joining("\n"));
                response.getOutputStream().write(("Live host stand-in\n" + plugins + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/content/")) {
                String rest = path.substring("/content".length());
                for (Map.Entry<String, URL> entry : contents.entrySet()) {
                    String key = entry.getKey();
                    if (rest.equals(key) || rest.startsWith(key + "/")) {
                        String relative = rest.substring(key.length());
                        if (relative.contains(".."))
                            break;
                        String base = entry.getValue().toString();
                        URL url = new URL(relative.isEmpty() ? base : (base.endsWith("/") ? base + relative.substring(1) : base + relative));
                        try (InputStream in = url.openStream(); OutputStream out = response.getOutputStream()) {
                            String type = getServletContext().getMimeType(relative);
                            if (type != null)
                                response.setContentType(type);
                            in.transferTo(out);
                            return;
                        } catch (IOException e) {
                            break;
                        }
                    }
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
