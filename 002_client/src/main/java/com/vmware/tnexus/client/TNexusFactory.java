/*
 * Tells the shared client factory how to build a TNexusClient from REST settings plus the HTTP
 * client and cookie store it provides.
 */
package com.vmware.tnexus.client;

import com.vmware.h4.common.H4ClientFactory;
import com.vmware.rest.client.RestSettings;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class TNexusFactory extends H4ClientFactory<TNexusClient, RestSettings> {
    @Override
    protected TNexusClient mkClient(
            RestSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {

        // Passes null for the success checker and API version, and takes the error deserializer,
        // headers supplier and converter from the factory base class.
        return new TNexusClient(settings.baseURI, httpClient, cookieStore, null,
                errorDeserializer(converter), headersSupplier, converter, null);
    }
}
