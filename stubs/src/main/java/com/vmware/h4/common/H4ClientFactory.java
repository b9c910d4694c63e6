// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common;

import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes REST clients: one HTTP client and cookie store for each client it makes, JSON through one
 * converter, and an Accept header for JSON by default.
 */
public abstract class H4ClientFactory<C extends RestClient, S extends RestSettings> {
    protected final JsonConverter converter = new JsonConverter();

    protected final HeadersSupplier headersSupplier = () -> {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Accept", new ArrayList<>(List.of("application/json")));
        return headers;
    };

    protected abstract C mkClient(S settings, CloseableHttpClient httpClient, CookieStore cookieStore);

    public C create(S settings) {
        CookieStore cookieStore = new BasicCookieStore();
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
        return mkClient(settings, httpClient, cookieStore);
    }

    /**
     * Errors become an UncheckedIOException around an HttpResponseException that carries the
     * status, with the reply's text as its message.
     */
    protected ErrorDeserializer errorDeserializer(JsonConverter converter) {
        return response -> {
            try (InputStream body = response.body) {
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                return new UncheckedIOException(new HttpResponseException(response.status, text));
            } catch (IOException e) {
                return new UncheckedIOException(e);
            }
        };
    }
}
