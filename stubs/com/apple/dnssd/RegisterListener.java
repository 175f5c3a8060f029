// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS.
package com.apple.dnssd;

/**
 * Told the outcome of {@link DNSSD#register}.
 */
public interface RegisterListener {

    /**
     * Called when a service has been registered.
     *
     * @param registration the registration
     * @param flags the flags
     * @param serviceName the name that was registered
     * @param regType the registered type
     * @param domain the domain registered in
     */
    void serviceRegistered(DNSSDRegistration registration, int flags,
                           String serviceName, String regType, String domain);

    /**
     * Called when an operation has failed.
     *
     * @param service the failed operation
     * @param errorCode the error code
     */
    void operationFailed(DNSSDService service, int errorCode);
}
