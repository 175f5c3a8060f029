// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS.
package com.apple.dnssd;

/**
 * A DNS record added to a registration. Nothing in this stand-in creates one.
 */
public interface DNSRecord {
}
