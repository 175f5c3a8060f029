// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS.
package com.apple.dnssd;

/**
 * A registered service; {@link #stop()} unregisters it.
 */
public interface DNSSDRegistration extends DNSSDService {

    /**
     * Returns the service's TXT record.
     *
     * @return the TXT record
     * @throws DNSSDException if the record can't be had
     */
    DNSRecord getTXTRecord() throws DNSSDException;

    /**
     * Adds a record to the registration.
     *
     * @param flags the flags
     * @param rrType the record type
     * @param rData the record data
     * @param ttl the time to live in seconds
     * @return the added record
     * @throws DNSSDException if the record can't be added
     */
    DNSRecord addRecord(int flags, int rrType, byte[] rData, int ttl) throws DNSSDException;
}
