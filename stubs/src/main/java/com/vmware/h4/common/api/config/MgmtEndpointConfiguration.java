// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.api.config;

/**
 * The management endpoint: its own address and port, and the public ones it is reached at. Each
 * with-method returns a new instance.
 */
public class MgmtEndpointConfiguration {
    public final String mgmtAddress;
    public final Integer mgmtPort;
    public final String mgmtPublicAddress;
    public final Integer mgmtPublicPort;

    public MgmtEndpointConfiguration(String mgmtAddress, Integer mgmtPort,
            String mgmtPublicAddress, Integer mgmtPublicPort) {
        this.mgmtAddress = mgmtAddress;
        this.mgmtPort = mgmtPort;
        this.mgmtPublicAddress = mgmtPublicAddress;
        this.mgmtPublicPort = mgmtPublicPort;
    }

    public MgmtEndpointConfiguration withMgmtAddress(String mgmtAddress) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    public MgmtEndpointConfiguration withMgmtPort(Integer mgmtPort) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    public MgmtEndpointConfiguration withPublicAddress(String mgmtPublicAddress) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    public MgmtEndpointConfiguration withPublicPort(Integer mgmtPublicPort) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    @Override
    public String toString() {
        return "MgmtEndpointConfiguration{mgmtAddress='" + mgmtAddress + "', mgmtPort=" + mgmtPort +
                ", mgmtPublicAddress='" + mgmtPublicAddress + "', mgmtPublicPort=" + mgmtPublicPort + '}';
    }
}
