package com.vmware.tnexus.client.example;

import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.TNexusFactory;
import com.vmware.tnexus.client.model.Destination;
import com.vmware.tnexus.client.model.DestinationGroup;
import com.vmware.tnexus.client.model.TunnelRoutes;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replaces the routes of the "example" group through the management service at the given URL:
 * example.local goes to a TLS server on 127.0.0.1:8443, unknown names to 127.0.0.1:443. Then
 * reads the whole table back and prints it.
 */
public class RoutesExample {
    public static void main(String[] args) {
        // args[0] is the base URL of the management service; running with no arguments throws.
        TNexusClient client = new TNexusFactory().create(new RestSettings(URI.create(args[0])));

        DestinationGroup group = new DestinationGroup("example",
                Map.of("example.local", List.of(new Destination("127.0.0.1", 8443, null))));
        // Groups left out of the site set are dropped. The empty reverse lists cannot be null,
        // because null is rejected with status 400.
        client.replace(new TunnelRoutes(group, Set.of("example"),
                List.of(new Destination("127.0.0.1", 443, null)),
                Collections.emptyList(), Collections.emptyMap()));

        System.out.println(client.all());
    }
}
