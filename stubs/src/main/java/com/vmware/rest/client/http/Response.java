// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.rest.client.http;

/**
 * The status of a reply and its body.
 */
public class Response<T> {
    public final int status;
    public final T body;

    public Response(int status, T body) {
        this.status = status;
        this.body = body;
    }
}
