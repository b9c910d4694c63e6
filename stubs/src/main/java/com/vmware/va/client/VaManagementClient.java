// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.va.client;

import com.vmware.h4.manager.client.ApiTaskDeserializerFactory;
import com.vmware.rest.client.json.RestClient;

public class VaManagementClient {
    public VaManagementClient(RestClient client, ApiTaskDeserializerFactory deserializerFactory) {
    }
}
