package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.tnexus.util.ShaUtil;

import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

/**
 * A reverse server, identified by the SHAs that its reverse clients may use
 */
public class ReverseServer extends Destination {
    // The ID used for tracking is the full concatenated list of SHAs
    @JsonIgnore
    public final String id;

    // Any of these secret SHAs can be used.
    public final List<String> shas;

    /**
     * Accepts either a single "sha" or a "shas" list; when both are present the list wins and the
     * single sha is ignored.
     */
    @JsonCreator
    public ReverseServer(@JsonProperty("address") String address,
                         @JsonProperty("port") int port,
                         @JsonProperty("sha") String sha,  // single secret
                         @JsonProperty("shas") List<String> shas) {  // multi-secret
        super(address, port, null);
        // With neither given, shas becomes a one-element list holding null.
        this.shas = shas == null ? Collections.singletonList(sha) : shas;
        // Example: shas ["a1", "b2"] gives the id "a1, b2", so order matters for identity.
        this.id = String.join(", ", this.shas);
    }

    /**
     * Passing null for shas yields a list holding a single null sha.
     */
    public ReverseServer(String address, int port, List<String> shas) {
        this(address, port, null, shas);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ReverseServer.class.getSimpleName() + "[", "]")
                .add("address='" + address + "'")
                .add("port=" + port)
                .add("SHAs='" + ShaUtil.abbreviateShas(shas) + "'")
                .toString();
    }
}
