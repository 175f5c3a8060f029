// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS.
package com.apple.dnssd;

/**
 * Thrown when a DNS-SD operation fails.
 */
public class DNSSDException extends Exception {

    /**
     * Constructs a new exception.
     *
     * @param message the detail message
     * @param cause the cause, or {@code null}
     */
    public DNSSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
