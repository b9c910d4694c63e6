// Stand-in for the management service that runs beside the nexus, which is not part of this
// project: a plain HTTP server on this machine for trying and testing 002_client. Routes are kept
// by the nexus's own PersistentRoutingTable on a folder; everything else is held in memory.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.DestinationGroup;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.Table;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementService {
    private static final Logger log = LoggerFactory.getLogger(ManagementService.class);

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final PersistentRoutingTable routingTable;
    private final HttpServer server;
    // backups and support bundles: kind, then id, then content
    private final Map<String, Map<String, byte[]>> files = Map.of(
            "/backups", new ConcurrentHashMap<>(), "/diagnostics/bundles", new ConcurrentHashMap<>());
    // endpoints, data cap, lookup service and API client auth, by name
    private final Map<String, JsonNode> settings = new ConcurrentHashMap<>();
    private final List<JsonNode> trustedHosts = new CopyOnWriteArrayList<>();
    private volatile String sshPublicKey = UUID.randomUUID().toString();

    /**
     * Listens on the loopback address; port 0 takes a free one. The folder must hold a
     * tnexus*.json, as for App.
     */
    public ManagementService(int port, String folder) throws IOException {
        routingTable = new PersistentRoutingTable(new Persister(folder));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ManagementService service = new ManagementService(Integer.parseInt(args[0]), args[1]);
        log.info("Management service stand-in at http://127.0.0.1:{}/ on {}", service.port(), args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = dispatch(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body);
            } catch (IOException | RuntimeException e) {
                log.warn("Refused {} {}", exchange.getRequestMethod(), path, e);
                reply = new Reply(400, mapper.writeValueAsBytes(Map.of("message", String.valueOf(e))));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
            if (reply.body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply json(Object value) throws IOException {
        return new Reply(200, mapper.writeValueAsBytes(value));
    }

    private static Reply status(int status) {
        return new Reply(status, null);
    }

    private Reply task() throws IOException {
        return json(mapper.createObjectNode());
    }

    private Reply dispatch(String method, String path, Headers headers, byte[] body) throws IOException {
        for (String kind : files.keySet()) {
            if (path.equals(kind) || path.startsWith(kind + "/") && !path.equals("/backups/restore")) {
                return files(method, kind, path.substring(kind.length()), files.get(kind), body);
            }
        }
        boolean hasSecret = headers.getFirst("Secret") != null && !headers.getFirst("Secret").isBlank();
        switch (method + " " + path) {
            case "GET /routes":
                return json(routingTable.getTable());
            case "PUT /routes":
                putRoutes(mapper.readTree(body));
                return status(204);
            case "POST /config/endpoints":
                settings.put("endpoints", mapper.readTree(body));
                return endpoints();
            case "GET /config/endpoints":
                return endpoints();
            case "GET /diagnostics/check-health":
                return json(UUID.randomUUID());
            case "POST /diagnostics/health":
            case "POST /diagnostics/route-status":
                return task();
            case "GET /diagnostics/about":
            case "GET /config/remote-certificate":
                return json(mapper.createObjectNode());
            case "POST /api-client-auth":
                if (!hasSecret) {
                    return status(401);
                }
                settings.put("clientAuth", mapper.readTree(body));
                return json(settings.get("clientAuth"));
            case "PUT /api-client-auth":
                if (!settings.containsKey("clientAuth")) {
                    return status(404);
                }
                settings.put("clientAuth", mapper.readTree(body));
                return json(settings.get("clientAuth"));
            case "DELETE /api-client-auth":
                return status(settings.remove("clientAuth") == null ? 404 : 204);
            case "GET /config/traffic-shaping":
                return json(settings.getOrDefault("dataCap", mapper.createObjectNode()));
            case "POST /config/traffic-shaping":
                settings.put("dataCap", mapper.readTree(body));
                return status(204);
            case "GET /os/ssh-public-key":
                return json(Map.of("key", sshPublicKey));
            case "POST /os/ssh-public-key":
                sshPublicKey = UUID.randomUUID().toString();
                return status(204);
            case "POST /os/ssh/scan-host":
                return json(mapper.readTree(body));
            case "POST /os/ssh/trust-host":
                trustedHosts.add(mapper.readTree(body));
                return status(204);
            case "POST /os/ssh/untrust-host":
                JsonNode host = mapper.readTree(body).path("host");
                trustedHosts.removeIf(trusted -> trusted.path("host").equals(host));
                return status(204);
            case "GET /os/ssh/trusted-hosts":
                return json(trustedHosts);
            case "GET /config":
                ObjectNode config = mapper.createObjectNode();
                config.set("endpoints", settings.get("endpoints"));
                config.set("lookupService", settings.get("lookupService"));
                return json(config);
            case "GET /config/is-configured":
                return json(Map.of("configured", settings.containsKey("lookupService")));
            case "POST /config/lookup-service":
                settings.put("lookupService", mapper.readTree(body));
                return json(mapper.createObjectNode());
            case "DELETE /config/lookup-service":
                settings.remove("lookupService");
                return status(204);
            case "POST /backups/restore":
                if (!hasSecret) {
                    return status(401);
                }
                routingTable.replace(mapper.readValue(body, Table.class));
                return task();
            default:
                return status(404);
        }
    }

    /**
     * The calls that DestinationGroup documents for the admin API, on the nexus's own model.
     */
    private void putRoutes(JsonNode routes) {
        DestinationGroup group = mapper.convertValue(routes.get("destinationGroup"), DestinationGroup.class);
        List<ReverseServer> reverseServers = mapper.convertValue(routes.get("reverseServers"),
                new TypeReference<List<ReverseServer>>() {});
        Map<String, List<String>> reverseRoutes = mapper.convertValue(routes.get("reverseRoutes"),
                new TypeReference<Map<String, List<String>>>() {});
        Set<String> sites = mapper.convertValue(routes.get("sites"), new TypeReference<Set<String>>() {});
        List<Destination> defaultDestination = mapper.convertValue(routes.get("defaultDestination"),
                new TypeReference<List<Destination>>() {});
        routingTable.replace(group, reverseServers, reverseRoutes);
        routingTable.retainLabels(sites);
        routingTable.setDefaultDestination(defaultDestination);
    }

    private Reply endpoints() throws IOException {
        ObjectNode info = mapper.createObjectNode();
        info.set("configured", settings.get("endpoints"));
        info.set("effective", settings.get("endpoints"));
        return json(info);
    }

    /**
     * Backups and support bundles alike: each holds the routing table as it was when it was made.
     */
    private Reply files(String method, String kind, String rest, Map<String, byte[]> store, byte[] body)
            throws IOException {
        String[] parts = rest.split("/");
        String id = parts.length > 0 ? parts[parts.length - 1] : "";
        boolean byCookie = parts.length == 3 && parts[1].equals("cookie");
        if (method.equals("GET") && rest.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            store.forEach((key, content) -> list.add(Map.of("id", key, "size", content.length)));
            return json(list);
        }
        if (method.equals("POST") && !byCookie) {
            store.put(rest.isEmpty() ? UUID.randomUUID().toString() : id,
                    mapper.writeValueAsBytes(routingTable.getTable()));
            return task();
        }
        if (!store.containsKey(id)) {
            return status(404);
        }
        if (method.equals("GET")) {
            return new Reply(200, store.get(id));
        }
        if (method.equals("POST")) {
            return json(Map.of("cookie", UUID.randomUUID().toString()));
        }
        if (method.equals("DELETE")) {
            store.remove(id);
            return task();
        }
        return status(404);
    }
}
