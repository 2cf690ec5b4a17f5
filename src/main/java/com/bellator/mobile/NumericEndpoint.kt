package com.bellator.mobile

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException

internal object NumericEndpoint {
    /** Parses a numeric host:port endpoint, bracketed or not, without DNS. */
    @Throws(UnknownHostException::class)
    fun parse(text: String): InetSocketAddress {
        // Port follows the last colon, e.g. "[::1]:51820" gives host ::1 and port 51820.
        val host = text.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        // A non-numeric port throws NumberFormatException; failed require checks throw
        // IllegalArgumentException.
        val port = text.substringAfterLast(':').toInt()
        require(port in 0..65535 && host.matches(Regex("[0-9a-fA-F:.]+")))
        // Hostnames are refused so that no DNS lookup takes place.
        require(host.contains(':') || host.matches(Regex("[0-9]+(\\.[0-9]+){3}")))
        return InetSocketAddress(InetAddress.getByName(host), port)
    }
}
