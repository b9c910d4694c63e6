/*
 * Holds the path constants for the tunnel route table and the route-status diagnostics endpoint.
 */
package com.vmware.tnexus.client;

public class Const {

    public static final String ROUTES = "/routes";
    public static final String ROUTE_STATUS = "/diagnostics/route-status";
}
