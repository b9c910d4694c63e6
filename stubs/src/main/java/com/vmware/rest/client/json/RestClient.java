// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.SuccessChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * A JSON REST client for the service at baseURI. A null success checker takes every 2xx status as
 * success; any other reply goes to the error deserializer, and the exception it makes is thrown.
 */
public abstract class RestClient {
    protected final URI baseURI;
    protected final CloseableHttpClient httpClient;
    protected final CookieStore cookieStore;
    protected final SuccessChecker defaultSuccessChecker;
    protected final ErrorDeserializer defaultErrorDeserializer;
    protected final HeadersSupplier defaultHeadersSupplier;
    protected final JsonConverter jsonConverter;
    protected final String apiVersion;

    protected RestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
            SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
            HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter, String apiVersion) {
        this.baseURI = baseURI;
        this.httpClient = httpClient;
        this.cookieStore = cookieStore;
        this.defaultSuccessChecker = defaultSuccessChecker;
        this.defaultErrorDeserializer = defaultErrorDeserializer;
        this.defaultHeadersSupplier = defaultHeadersSupplier;
        this.jsonConverter = jsonConverter;
        this.apiVersion = apiVersion;
    }

    public abstract RestClient withHeadersSupplier(HeadersSupplier supplier);

    public abstract RestClient withApiVersion(String apiVersion);

    public abstract RestClient withJsonConverter(JsonConverter jsonConverter);

    public abstract RestClient withErrorDeserializer(ErrorDeserializer errorDeserializer);

    public HeadersSupplier defaultHeadersSupplier() {
        return defaultHeadersSupplier;
    }

    public <T> T exchange(HttpMethod method, String path, Object body,
            Map<String, List<String>> headers, Class<T> type) {
        return exchangeImpl(method, path, body, headers, type);
    }

    public <T> T exchange(HttpMethod method, String path, Object body,
            Map<String, List<String>> headers, TypeReference<T> type) {
        return exchangeImpl(method, path, body, headers, type.getType());
    }

    private <T> T exchangeImpl(HttpMethod method, String path, Object body,
            Map<String, List<String>> headers, Type type) {
        Supplier<HttpEntity> entity = body == null ? null
                : () -> new ByteArrayEntity(jsonConverter.toJson(body), ContentType.APPLICATION_JSON);
        Response<T> response = convert(genericExchange(method, path, entity, headers),
                defaultSuccessChecker, jsonResponseDeserializer(type), defaultErrorDeserializer);
        return response.body;
    }

    public <T> T get(String path, Class<T> type) {
        return exchange(HttpMethod.GET, path, null, null, type);
    }

    public <T> T get(String path, TypeReference<T> type) {
        return exchange(HttpMethod.GET, path, null, null, type);
    }

    public <T> T post(String path, Object body, Class<T> type) {
        return exchange(HttpMethod.POST, path, body, null, type);
    }

    public <T> T post(String path, Object body, TypeReference<T> type) {
        return exchange(HttpMethod.POST, path, body, null, type);
    }

    /**
     * Sends the request and answers the status and the unread body, which the caller closes.
     * Without headers, those of the default supplier are sent.
     */
    public Response<InputStream> genericExchange(HttpMethod method, String path,
            Supplier<HttpEntity> entity, Map<String, List<String>> headers) {
        RequestBuilder request = RequestBuilder.create(method.name())
                .setUri(URI.create(baseURI.toString().replaceAll("/+$", "") + path));
        Map<String, List<String>> sent = headers != null ? headers : defaultHeadersSupplier.get();
        for (Map.Entry<String, List<String>> header : sent.entrySet()) {
            for (String value : header.getValue()) {
                request.addHeader(header.getKey(), value);
            }
        }
        if (apiVersion != null) {
            request.setHeader("Accept", "application/json;version=" + apiVersion);
        }
        if (entity != null) {
            request.setEntity(entity.get());
        }
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        try {
            HttpResponse response = httpClient.execute(request.build(), context);
            InputStream body = response.getEntity() == null
                    ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
            return new Response<>(response.getStatusLine().getStatusCode(), body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends a GET and answers its body, unread, once the default checks have passed.
     */
    public InputStream download(String path, Map<String, List<String>> headers) {
        return convert(genericExchange(HttpMethod.GET, path, null, headers), defaultSuccessChecker,
                Function.identity(), defaultErrorDeserializer).body;
    }

    public <T> Response<T> convert(Response<InputStream> response, SuccessChecker successChecker,
            Function<InputStream, T> deserializer, ErrorDeserializer errorDeserializer) {
        boolean success = successChecker == null
                ? response.status / 100 == 2 : successChecker.isSuccess(response);
        if (!success) {
            throw errorDeserializer.deserialize(response);
        }
        return new Response<>(response.status, deserializer.apply(response.body));
    }

    public <T> Function<InputStream, T> jsonResponseDeserializer(TypeReference<T> type) {
        return jsonResponseDeserializer(type.getType());
    }

    /**
     * Reads the whole body; an empty body, or the type Void, gives null.
     */
    private <T> Function<InputStream, T> jsonResponseDeserializer(Type type) {
        return in -> {
            try (InputStream body = in) {
                byte[] json = body.readAllBytes();
                return json.length == 0 || type == Void.class ? null : jsonConverter.fromJson(json, type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
