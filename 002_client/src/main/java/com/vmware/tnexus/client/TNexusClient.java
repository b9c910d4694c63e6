/*
 * Wraps one REST base URI with typed calls for diagnostics, endpoint and traffic-shaping
 * configuration, route tables, API client authentication, support bundles, backups and restore,
 * SSH host trust and lookup service setup. Most calls go through the inherited exchange, get or
 * post with a path, an optional body, optional headers and a Jackson target type. Long-running
 * operations return an ApiTask instead of a final result. Bundles and backups share one pattern:
 * create, list or delete them as JSON, then fetch their content by UUID either directly or through
 * a download cookie sent as a query parameter. The with* methods leave this object unchanged; each
 * builds a new client that reuses this one's HTTP client, cookie store and settings except for the
 * one value replaced.
 */
package com.vmware.tnexus.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupConst;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.diagnostics.SupportBundleConst;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.task.H4TaskResultHelper;
import com.vmware.h4.manager.client.ApiTaskDeserializerFactory;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;
import com.vmware.tnexus.model.Table;
import com.vmware.va.client.VaManagementClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Extends the generic JSON REST client, so base URI, cookies, success checking, error decoding,
 * default headers and API version all live in superclass fields filled through the constructors.
 */
public class TNexusClient extends RestClient {

    /**
     * Task follow-up calls made through this same client instance, with H4TaskResultHelper's
     * default instance for task results.
     */
    public final TaskClient task;

    /**
     * Appliance management calls made through this same client, with ApiTask replies decoded by an
     * ApiTaskDeserializerFactory.
     */
    public final VaManagementClient vaManagement;

    /**
     * Jackson needs an anonymous TypeReference subclass to keep the generic type
     * ApiTask<TunnelHealthInfo> at runtime, because a class literal loses the type argument.
     */
    private static final TypeReference<ApiTask<TunnelHealthInfo>> TASK_OF_TUNNEL_HEALTH =
            new TypeReference<ApiTask<TunnelHealthInfo>>() {};

    /**
     * Reply type for the delete and restore calls, whose tasks carry no result value.
     */
    private static final TypeReference<ApiTask<Void>> TASK_OF_VOID =
            new TypeReference<ApiTask<Void>>() {};

    /**
     * Public entry point without an API version; it delegates to the full constructor and passes
     * null for apiVersion.
     */
    public TNexusClient(
            URI baseURI,
            CloseableHttpClient httpClient,
            CookieStore cookieStore,
            SuccessChecker defaultSuccessChecker,
            ErrorDeserializer defaultErrorDeserializer,
            HeadersSupplier defaultHeadersSupplier,
            JsonConverter jsonConverter) {

        this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, jsonConverter, null);
    }

    /**
     * Full constructor, also used by every with* copy method so that each copy keeps the fields it
     * does not replace.
     */
    protected TNexusClient(
            URI baseURI,
            CloseableHttpClient httpClient,
            CookieStore cookieStore,
            SuccessChecker defaultSuccessChecker,
            ErrorDeserializer defaultErrorDeserializer,
            HeadersSupplier defaultHeadersSupplier,
            JsonConverter jsonConverter,
            String apiVersion) {
        
        super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, jsonConverter, apiVersion);

        // The sub-clients are built after super has set up this client; each copy made by a with*
        // method gets its own new pair bound to that copy.
        this.task = new TaskClient(this, H4TaskResultHelper.defaultInstance());
        this.vaManagement = new VaManagementClient(this, new ApiTaskDeserializerFactory());
    }

    /**
     * Decodes the body of the check-health GET as a UUID; no body and no extra headers are sent.
     */
    public UUID checkHealth() {
        return exchange(HttpMethod.GET, "/diagnostics/check-health", null, null, UUID.class);
    }

    /**
     * Posts with no body and decodes the reply as an ApiTask whose result type is
     * TunnelHealthInfo.
     */
    public ApiTask<TunnelHealthInfo> healthInfo() {
        return post("/diagnostics/health", null, TASK_OF_TUNNEL_HEALTH);
    }

    /**
     * Public type token for ApiTask<TunnelRoutesInfo>, the reply type of routeStatus.
     */
    public static final TypeReference<ApiTask<TunnelRoutesInfo>> TASK_OF_ENDPOINTHEALTHINFO =
            new TypeReference<ApiTask<TunnelRoutesInfo>>() {};

    public ApiTask<TunnelRoutesInfo> routeStatus() {
        return exchange(HttpMethod.POST, Const.ROUTE_STATUS,
                null, null, TASK_OF_ENDPOINTHEALTHINFO);
    }

    public AboutInfo about() {
        return exchange(HttpMethod.GET, "/diagnostics/about", null, null, AboutInfo.class);
    }

    /**
     * Sends the remote address as the url query parameter of a GET, so the request looks like
     * /config/remote-certificate?url=<address>, and decodes the certificate query result.
     */
    public QueryCertificateResponse getCertificate(final String remoteAddress) {
        final String url = RequestHelper.buildUri(
                "/config/remote-certificate",
                Collections.singletonList(
                        RequestHelper.buildNameValuePair("url", remoteAddress)
                )).toString();
        return exchange(HttpMethod.GET, url, null, null,
                QueryCertificateResponse.class);
    }

    /**
     * Posts the new endpoint configuration and returns EndpointsInfo, the same type
     * getEndpointConfiguration reads back.
     */
    public EndpointsInfo setEndpointConfiguration(EndpointConfiguration cfg) {
        return exchange(HttpMethod.POST, "/config/endpoints", cfg, null, EndpointsInfo.class);
    }

    public EndpointsInfo getEndpointConfiguration() {
        return exchange(HttpMethod.GET, "/config/endpoints", null, null, EndpointsInfo.class);
    }

    /**
     * Reads the whole route table as a Table; replace sends a complete TunnelRoutes set to the
     * same path with PUT.
     */
    public Table all() {
        return exchange(HttpMethod.GET, Const.ROUTES, null, null, Table.class);
    }

    /**
     * Expects no response body, so Void is the target type.
     */
    public void replace(TunnelRoutes routes) {
        exchange(HttpMethod.PUT, Const.ROUTES, routes, null, Void.class);
    }

    /**
     * Registration requires the root password, which is sent as a Secret header next to the
     * default headers; the request object is the JSON body.
     */
    public ApiClientAuth registerApiClientAuth(String rootPassword,
            RegisterClientAuthRequest request) {
        // Starts from the default header map so its entries are still sent along with the added
        // Secret header.
        Map<String, List<String>> headers = defaultHeadersSupplier().get();
        headers.put("Secret", Arrays.asList(rootPassword));
        return exchange(HttpMethod.POST, "/api-client-auth", request, headers,
                ApiClientAuth.class);
    }

    /**
     * Unlike registration, the update adds no Secret header and sends only the default headers.
     */
    public ApiClientAuth updateApiClientAuth(RegisterClientAuthRequest request) {
        return exchange(HttpMethod.PUT, "/api-client-auth", request, null,
                ApiClientAuth.class);
    }

    /**
     * DELETE on the same resource used for registration and update, with no request or response
     * body.
     */
    public void removeApiClientCert() {
        exchange(HttpMethod.DELETE, "/api-client-auth", null, null, Void.class);
    }

    public BandwidthCap getDataCap() {
        return exchange(HttpMethod.GET, "/config/traffic-shaping", null, null, BandwidthCap.class);
    }

    /**
     * The cap and NIC name are wrapped into one BandwidthCap body, the same type getDataCap
     * returns.
     */
    public void setDataCap(long cap, String nic) {
        exchange(HttpMethod.POST, "/config/traffic-shaping", new BandwidthCap(cap, nic),  null,
                Void.class);
    }

    /**
     * Returns a new client and leaves this one unchanged, so the original and the copy can be used
     * side by side with different header suppliers.
     */
    @Override
    public TNexusClient withHeadersSupplier(HeadersSupplier supplier) {
        return new TNexusClient(this.baseURI, this.httpClient, this.cookieStore,
                this.defaultSuccessChecker, this.defaultErrorDeserializer, supplier,
                this.jsonConverter, this.apiVersion);
    }

    /**
     * Same copy pattern, replacing only the API version.
     */
    @Override
    public TNexusClient withApiVersion(String apiVersion) {
        return new TNexusClient(this.baseURI, this.httpClient, this.cookieStore,
                this.defaultSuccessChecker, this.defaultErrorDeserializer,
                this.defaultHeadersSupplier, this.jsonConverter, apiVersion);
    }

    /**
     * Same copy pattern, replacing only the JSON converter.
     */
    @Override
    public TNexusClient withJsonConverter(JsonConverter jsonConverter) {
        return new TNexusClient(this.baseURI, this.httpClient, this.cookieStore,
                this.defaultSuccessChecker, this.defaultErrorDeserializer,
                this.defaultHeadersSupplier, jsonConverter, this.apiVersion);
    }

    /**
     * Same copy pattern, replacing only the error deserializer.
     */
    @Override
    public TNexusClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return new TNexusClient(this.baseURI, this.httpClient, this.cookieStore,
                this.defaultSuccessChecker, errorDeserializer,
                this.defaultHeadersSupplier, this.jsonConverter, this.apiVersion);
    }

    /**
     * Posts to the bundle collection path with no id; the overload below posts to a path that
     * names the bundle UUID.
     */
    public ApiTask<SupportBundleInfo> generateSupportBundle() {
        return exchange(HttpMethod.POST, "/diagnostics/bundles", null, null,
                SupportBundleConst.TASK_OF_SUPPORT_BUNDLE);
    }

    public ApiTask<SupportBundleInfo> generateSupportBundle(UUID bundleUuid) {
        // pathToFmt turns the {bundleId} template into a format string, and String.format fills it
        // with the UUID text; a null UUID throws NullPointerException here, before any request is
        // sent.
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"),
                bundleUuid.toString());
        return exchange(HttpMethod.POST,
                url, null, null, SupportBundleConst.TASK_OF_SUPPORT_BUNDLE);
    }

    public List<SupportBundleInfo> listSupportBundles() {
        return exchange(HttpMethod.GET, "/diagnostics/bundles", null, null,
                SupportBundleConst.LIST_OF_SUPPORT_BUNDLE);
    }

    /**
     * Deletion returns a task with no result value instead of completing within this call.
     */
    public ApiTask<Void> deleteSupportBundle(UUID bundleUuid) {
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"),
                bundleUuid.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * Same as the three-argument form with a null progress callback.
     */
    public void downloadSupportBundle(File downloadTo, UUID uuid) {
        downloadSupportBundle(downloadTo, uuid, null);
    }

    /**
     * Fetches the content from the same bundle path used for creation and deletion and writes it
     * to downloadTo through RequestHelper, passing onProgress along, which may be null.
     */
    public void downloadSupportBundle(File downloadTo, UUID uuid, Runnable onProgress) {
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/{bundleId}"),
                uuid.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
    }

    /**
     * Requests a DownloadCookie for one bundle; its value is what downloadSupportBundleWithCookie
     * takes.
     */
    public DownloadCookie generateSupportBundleDownloadCookie(UUID bundleId) {
        String url = String.format(
                RequestHelper.pathToFmt("/diagnostics/bundles/cookie/{bundleId}"), bundleId.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    public void downloadSupportBundleWithCookie(
            File downloadTo, UUID uuid, final String cookie) {
        String encodedCookie;
        try {
            // Encodes the cookie for use as a query value; for example a+b/c becomes a%2Bb%2Fc.
            encodedCookie = URLEncoder.encode(cookie, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported
            encodedCookie = cookie;
        }
        String url = String.format(RequestHelper.pathToFmt("/diagnostics/bundles/cookie/{bundleId}"),
                uuid.toString());
        // The encoded cookie becomes the cookie query parameter on the bundle's cookie path.
        String urlWithQueryParam = RequestHelper.buildUri(url, "cookie", encodedCookie).toString();
        // This download form passes no progress callback.
        RequestHelper.downloadFile(this, urlWithQueryParam, null, downloadTo);
    }

    /**
     * Backup creation follows the bundle pattern, except that each create form sends a
     * NewBackupRequest body.
     */
    public ApiTask<BackupInfo> generateBackup(NewBackupRequest request) {
        return exchange(HttpMethod.POST, "/backups", request, null,
                BackupConst.TASK_OF_BACKUP);
    }

    public ApiTask<BackupInfo> generateBackup(UUID backupUuid, NewBackupRequest request) {
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"),
                backupUuid.toString());
        return exchange(HttpMethod.POST, url, request, null,
                BackupConst.TASK_OF_BACKUP);
    }

    /**
     * Scheduled backups use their own path under /backups/scheduled but the same request and task
     * types.
     */
    public ApiTask<BackupInfo> generateScheduledBackup(UUID backupUuid, NewBackupRequest request) {
        String url = String.format(RequestHelper.pathToFmt("/backups/scheduled/{backupId}"),
                backupUuid.toString());
        return exchange(HttpMethod.POST, url, request, null,
                BackupConst.TASK_OF_BACKUP);
    }

    public List<BackupInfo> listBackups() {
        return exchange(HttpMethod.GET, "/backups", null, null, BackupConst.LIST_OF_BACKUP);
    }

    public ApiTask<Void> deleteBackup(UUID backupUuid) {
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"),
                backupUuid.toString());
        return exchange(HttpMethod.DELETE, url, null, null, TASK_OF_VOID);
    }

    /**
     * Same as the three-argument file form with a null progress callback.
     */
    public void downloadBackup(File downloadTo, UUID backupUuid) {
        downloadBackup(downloadTo, backupUuid, null);
    }

    public void downloadBackup(File downloadTo, UUID backupUuid, Runnable onProgress) {
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"),
                backupUuid.toString());
        RequestHelper.downloadFile(this, url, null, downloadTo, onProgress);
    }

    /**
     * Writes the backup to the caller's OutputStream instead of a file, from the same path as the
     * file forms.
     */
    public void downloadBackup(OutputStream downloadToStream, UUID backupUuid) {
        String url = String.format(RequestHelper.pathToFmt("/backups/{backupId}"),
                backupUuid.toString());
        RequestHelper.downloadFileToOutputStream(this, url, null, downloadToStream);
    }

    /**
     * Requests a DownloadCookie for one backup; its value is what the downloadBackupWithCookie
     * methods take.
     */
    public DownloadCookie generateBackupDownloadCookie(UUID backup) {
        String url = String.format(
                RequestHelper.pathToFmt("/backups/cookie/{backupId}"), backup.toString());
        return exchange(HttpMethod.POST, url, null, null, DownloadCookie.class);
    }

    /**
     * Downloads from the backup's cookie path into a file, with the cookie given to the URI
     * builder as the cookie query parameter.
     */
    public void downloadBackupWithCookie(File downloadTo, UUID backupUuid, final String cookie) {
        String url = String.format(RequestHelper.pathToFmt("/backups/cookie/{backupId}"),
                backupUuid.toString());
        final String urlWithQueryParam = RequestHelper.buildUri(url, "cookie", cookie).toString();
        RequestHelper.downloadFile(this, urlWithQueryParam, null, downloadTo);
    }

    /**
     * Stream form of the cookie download, built the same way as the file form.
     */
    public void downloadBackupWithCookie(OutputStream downloadToStream, UUID backupUuid, final String cookie) {
        String url = String.format(RequestHelper.pathToFmt("/backups/cookie/{backupId}"),
                backupUuid.toString());
        final String urlWithQueryParam = RequestHelper.buildUri(url, "cookie", cookie).toString();
        RequestHelper.downloadFileToOutputStream(this, urlWithQueryParam, null, downloadToStream);
    }

    /**
     * Restore uploads the whole backup file as the raw request body and sends the password in a
     * Secret header, so it uses the lower-level exchange and decodes the reply in a separate step.
     */
    public ApiTask<Void> restore(File backup, String password) {
        Map<String, List<String>> headers = defaultHeadersSupplier.get();
        headers.put("Secret", Arrays.asList(password));
        // The entity supplier reads the entire file into a byte array, so memory use grows with
        // the size of the backup.
        Response<InputStream> genericResponse = genericExchange(HttpMethod.POST,
                "/backups/restore", () -> new ByteArrayEntity(RequestHelper.fileToByteArray(backup)), headers);
        // genericExchange returns the body as an InputStream; convert applies the default success
        // check and error deserializer, then parses a successful body as ApiTask<Void>.
        Response<ApiTask<Void>> responseWithBody
                = convert(genericResponse, defaultSuccessChecker,
                jsonResponseDeserializer(TASK_OF_VOID), defaultErrorDeserializer);
        return responseWithBody.body;
    }

    /**
     * Reads the appliance's SSH public key; regenerateSshPublicKey posts to the same path with no
     * body.
     */
    public SshPublicKey getSshPublicKey() {
        return get("/os/ssh-public-key", SshPublicKey.class);
    }

    public void regenerateSshPublicKey() {
        post("/os/ssh-public-key", null, Void.class);
    }

    /**
     * The scan returns SshTrustInfo, the same type trustSshHost takes, so a scan result can be
     * passed straight on to it.
     */
    public SshTrustInfo scanSshHost(SshHostInfo host) {
        return post("/os/ssh/scan-host", host, SshTrustInfo.class);
    }

    public void trustSshHost(SshTrustInfo sshTrustInfo) {
        post("/os/ssh/trust-host", sshTrustInfo, Void.class);
    }

    /**
     * Untrusting takes only the SshHostInfo, not a full SshTrustInfo.
     */
    public void untrustSshHost(SshHostInfo host) {
        post("/os/ssh/untrust-host", host, Void.class);
    }

    /**
     * Type token for the trusted-hosts list, since List<SshTrustInfo> cannot be given as a class
     * literal.
     */
    protected static final TypeReference<List<SshTrustInfo>> LIST_OF_SSH_TRUST_INFO =
            new TypeReference<List<SshTrustInfo>>() {};

    public List<SshTrustInfo> trustedSshHosts() {
        return get("/os/ssh/trusted-hosts", LIST_OF_SSH_TRUST_INFO);
    }

    public ConfigResponse getConfig() {
        return exchange(HttpMethod.GET, "/config", null, null, ConfigResponse.class);
    }

    /**
     * Reports whether configuration has been done, as an IsConfiguredResponse, separate from the
     * full ConfigResponse that getConfig returns.
     */
    public IsConfiguredResponse isConfigured() {
        return exchange(HttpMethod.GET, "/config/is-configured", null, null,
                IsConfiguredResponse.class);
    }

    /**
     * Setting and clearing the lookup service use POST and DELETE on the same path; the DELETE
     * sends no body.
     */
    public ConfigureLsResponse setLookupService(ConfigureLsRequest request) {
        return exchange(HttpMethod.POST, "/config/lookup-service", request, null,
                ConfigureLsResponse.class);
    }

    public void unsetLookupService() {
        exchange(HttpMethod.DELETE, "/config/lookup-service", null, null, Void.class);
    }
}
