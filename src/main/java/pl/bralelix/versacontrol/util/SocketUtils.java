package pl.bralelix.versacontrol.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SocketUtils {

    private SocketUtils() {
    }

    /**
     * @return a new (modifiable) list with one address per IP the host name resolves to, all with
     * the given port
     */
    public static List<InetSocketAddress> resolveIpAddresses(InetSocketAddress address)
            throws UnknownHostException {
        List<InetSocketAddress> result = new ArrayList<>();
        for (InetAddress ip : InetAddress.getAllByName(address.getHostString())) {
            result.add(new InetSocketAddress(ip, address.getPort()));
        }
        return result;
    }
}
