// Stand-in for Apple's Bonjour Java API (dns_sd.jar), handing on to JmDNS. It advertises on the
// loopback address only; a real deployment replaces it with Apple's jar.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Entry point for DNS-SD operations.
 */
public final class DNSSD {

    private DNSSD() {
    }

    /**
     * Registers a service in the local domain.
     *
     * @param serviceName the service name
     * @param regType the service type, such as "_osc._udp"
     * @param port the service port
     * @param listener told when the service has been registered
     * @return the registration, whose {@code stop()} unregisters the service
     * @throws DNSSDException if the service can't be registered
     */
    public static DNSSDRegistration register(String serviceName, String regType, int port,
                                             RegisterListener listener) throws DNSSDException {
        try {
            // Loopback only, so that nothing is multicast off this machine.
            JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
            ServiceInfo info = ServiceInfo.create(regType + ".local.", serviceName, port, "");
            DNSSDRegistration registration = new DNSSDRegistration() {
                @Override
                public DNSRecord getTXTRecord() throws DNSSDException {
                    throw new DNSSDException("TXT records are not supported", null);
                }
                @Override
                public DNSRecord addRecord(int flags, int rrType, byte[] rData, int ttl)
                        throws DNSSDException {
                    throw new DNSSDException("Adding records is not supported", null);
                }
                @Override
                public void stop() {
                    // Closing unregisters the service too, and sends the goodbye once.
                    try {
                        jmdns.close();
                    } catch (IOException ex) {
                        throw new IllegalStateException("Could not close JmDNS", ex);
                    }
                }
            };
            jmdns.registerService(info);
            listener.serviceRegistered(registration, 0, info.getName(), regType, info.getDomain());
            return registration;
        } catch (IOException ex) {
            throw new DNSSDException("Could not register " + regType + " service", ex);
        }
    }
}
