// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client.util;

import com.vmware.rest.client.json.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class RequestHelper {

    public static URI buildUri(String path, List<NameValuePair> parameters) {
        try {
            return new URIBuilder(path).addParameters(parameters).build();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad path: " + path, e);
        }
    }

    public static URI buildUri(String path, String name, String value) {
        return buildUri(path, Collections.singletonList(buildNameValuePair(name, value)));
    }

    public static NameValuePair buildNameValuePair(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    /**
     * Turns every {placeholder} of a path into %s, for String.format.
     */
    public static String pathToFmt(String path) {
        return path.replaceAll("\\{[^/}]*\\}", "%s");
    }

    public static void downloadFile(RestClient client, String path,
            Map<String, List<String>> headers, File downloadTo) {
        downloadFile(client, path, headers, downloadTo, null);
    }

    /**
     * Writes the body of a GET to the file; onProgress, when given, runs after each chunk.
     */
    public static void downloadFile(RestClient client, String path,
            Map<String, List<String>> headers, File downloadTo, Runnable onProgress) {
        try (OutputStream out = new FileOutputStream(downloadTo)) {
            copy(client.download(path, headers), out, onProgress);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void downloadFileToOutputStream(RestClient client, String path,
            Map<String, List<String>> headers, OutputStream out) {
        copy(client.download(path, headers), out, null);
    }

    private static void copy(InputStream body, OutputStream out, Runnable onProgress) {
        try (InputStream in = body) {
            byte[] chunk = new byte[8192];
            for (int read = in.read(chunk); read >= 0; read = in.read(chunk)) {
                out.write(chunk, 0, read);
                if (onProgress != null) {
                    onProgress.run();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] fileToByteArray(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
