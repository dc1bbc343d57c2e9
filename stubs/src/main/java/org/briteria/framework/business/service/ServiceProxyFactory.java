/*
 * Stand-in for the application framework's RPC proxy factory
 * (org.briteria.framework.business.service.ServiceProxyFactory), which no registry serves. This
 * shape makes no connection yet: lookup finds no service and returns null, which callers treat as an
 * unreachable service.
 */
package org.briteria.framework.business.service;

public final class ServiceProxyFactory {

    private ServiceProxyFactory() {
    }

    /**
     * A proxy of the service interface served at host:port, or null when there is none.
     */
    public static <T> T lookup(Class<T> serviceInterface, String host, int port, boolean secure) {
        return null;
    }
}
