package cz.talmeno.update

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * The system's addresses with IPv4 ones first, so a network with a broken IPv6 route does not
 * spend the connect timeout on it. The order within each family stays as the system gave it.
 */
object Ipv4FirstDns : Dns {
    /**
     * sortedBy is stable and false sorts before true, so IPv4 addresses lead.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
}
