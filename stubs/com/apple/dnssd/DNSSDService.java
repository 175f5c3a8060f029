// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS.
package com.apple.dnssd;

/**
 * A running DNS-SD operation that can be stopped.
 */
public interface DNSSDService {

    /** Stops the operation. */
    void stop();
}
