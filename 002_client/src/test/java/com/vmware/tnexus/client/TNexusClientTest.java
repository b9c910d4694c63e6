/*
 * Tests the REST client against a management service started on a free port over the temporary
 * folder, with a fresh service and client for each test. It covers replacing the routing table and
 * reading it back, both through the client and from a persisted table on the same folder. It also
 * covers the endpoint configuration, error statuses, the backup lifecycle and API client
 * registration.
 */
package com.vmware.tnexus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.tnexus.client.model.Destination;
import com.vmware.tnexus.client.model.DestinationGroup;
import com.vmware.tnexus.client.model.ReverseServer;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;
import com.vmware.tnexus.model.RoutingRules;
import com.vmware.tnexus.model.Table;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.ManagementService;

class TNexusClientTest {
    @TempDir
    File folder;

    private ManagementService service;
    private TNexusClient client;

    @BeforeEach
    void start() throws Exception {
        // The service is given this folder, so an empty table file is created first; a persisted
        // table cannot load from an empty folder.
        new File(folder, "tnexus.json").createNewFile();
        service = new ManagementService(0, folder.getPath());
        client = new TNexusFactory().create(new RestSettings(URI.create("http://127.0.0.1:" + service.port())));
    }

    @AfterEach
    void stop() {
        service.stop();
    }

    private static TunnelRoutes routes(String label, String sni, int port) {
        return new TunnelRoutes(
                new DestinationGroup(label, Map.of(sni, List.of(new Destination("127.0.0.1", port, null)))),
                Set.of(label), List.of(new Destination("127.0.0.1", 443, null)),
                Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Runs a call that must fail and returns its HTTP status. The status is read from the
     * HttpResponseException that the client factory's error deserializer wraps in an
     * UncheckedIOException.
     */
    private static int status(Executable call) {
        UncheckedIOException thrown = assertThrows(UncheckedIOException.class, call);
        return ((HttpResponseException) thrown.getCause()).getStatusCode();
    }

    @Test
    void routesAreReplacedAndReadBack() throws Exception {
        client.replace(routes("old", "old.test", 8443));
        // The second replace lists only "new" in its sites, so the group "old" from the first call
        // is dropped from the table.
        client.replace(new TunnelRoutes(
                new DestinationGroup("new", Map.of("new.test", List.of(new Destination("127.0.0.1", 8444, null)))),
                Set.of("new"), List.of(new Destination("127.0.0.1", 4443, null)),
                List.of(new ReverseServer("127.0.0.1", 9999, List.of("SERVER-SHA"))),
                Map.of("CLIENT-SHA", List.of("reverse.test"))));

        Table table = client.all();
        assertEquals(Set.of("new"), table.routingRules.keySet(), "the group left out of sites is dropped");
        RoutingRules rules = table.routingRules.get("new");
        assertEquals(List.of(new com.vmware.tnexus.model.Destination("127.0.0.1", 8444, null)),
                rules.forwardDestinations.get("new.test"));
        assertEquals(List.of("reverse.test"), rules.reverseDestinations.get("CLIENT-SHA"));
        assertEquals(List.of("SERVER-SHA"), rules.reverseServers.get(0).shas);
        assertEquals(4443, table.defaultDestination.get(0).port);

        // what App loads from the same folder
        PersistentRoutingTable loaded = new PersistentRoutingTable(new Persister(folder));
        assertEquals(8444, loaded.getRoute("new.test").port);
        // old.test no longer has a route, so getRoute falls back to the new default destination
        // and gives 4443, not 8443.
        assertEquals(4443, loaded.getRoute("old.test").port);
    }

    @Test
    void endpointConfigurationIsReadBackAfterWithCopies() {
        EndpointConfiguration cfg = new EndpointConfiguration("127.0.0.1", 443, null, null, "127.0.0.1", 9999, null, null)
                .withTunnelPublicAddress("tunnel.test").withTunnelPublicPort(9443)
                .withPublicAddress("mgmt.test").withPublicPort(8443).withMgmtPort(8080);
        client.setEndpointConfiguration(cfg);

        EndpointsInfo info = client.getEndpointConfiguration();
        // Both the configured and the effective configuration must carry every value just set.
        for (EndpointConfiguration read : List.of(info.configured, info.effective)) {
            assertEquals("127.0.0.1", read.mgmtAddress);
            assertEquals(8080, read.mgmtPort);
            assertEquals("mgmt.test", read.mgmtPublicAddress);
            assertEquals(8443, read.mgmtPublicPort);
            assertEquals("127.0.0.1", read.tunnelAddress);
            assertEquals(9999, read.tunnelPort);
            assertEquals("tunnel.test", read.tunnelPublicAddress);
            assertEquals(9443, read.tunnelPublicPort);
        }
        assertEquals(info, client.getEndpointConfiguration());
        // withTunnelPort yields a configuration that is not equal to the original, so equality
        // takes the tunnel port into account.
        assertNotEquals(info.configured, info.configured.withTunnelPort(9998));
    }

    @Test
    void errorStatusIsThrown() {
        // Reverse servers and reverse destinations are null, and the service rejects such a table
        // with status 400.
        TunnelRoutes noReverseServers = new TunnelRoutes(routes("g", "a.test", 8443).destinationGroup,
                Set.of("g"), List.of(new Destination("127.0.0.1", 443, null)), null, null);
        assertEquals(400, status(() -> client.replace(noReverseServers)));
    }

    @Test
    void backupIsCreatedListedDownloadedAndDeleted() throws Exception {
        client.replace(routes("g", "saved.test", 8443));
        UUID id = UUID.randomUUID();
        client.generateBackup(id, new NewBackupRequest());
        // The folder starts without backups, so exactly one is listed after this call.
        assertEquals(1, client.listBackups().size());

        File downloaded = new File(folder, "backup.json");
        client.downloadBackup(downloaded, id);
        assertTrue(Files.readString(downloaded.toPath()).contains("saved.test"));

        client.deleteBackup(id);
        assertTrue(client.listBackups().isEmpty());
        // Once the backup is deleted, downloading the same id fails with status 404.
        assertEquals(404, status(() -> client.downloadBackup(downloaded, id)));
    }

    @Test
    void registerApiClientAuthSendsTheSecret() {
        assertNotNull(client.registerApiClientAuth("root-password", new RegisterClientAuthRequest()));
        // registerApiClientAuth, given the secret, returns a result. The same POST to
        // /api-client-auth sent through exchange without the secret is refused with 401.
        assertEquals(401, status(() -> client.exchange(HttpMethod.POST, "/api-client-auth",
                new RegisterClientAuthRequest(), null, ApiClientAuth.class)));
    }
}
