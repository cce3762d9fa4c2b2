// Stand-in for the AnyConnect tunnel engine, its VPN server and the tunnel device, none of which can
// be had here. It opens a real TCP connection to the server's host:port and keeps it as the tunnel:
// what the server sends is read and counted, and the tunnel ends when the server closes or on close().
// No device hands it packets, so nothing is sent and txBytes stays as it is.
package vpn.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Tunnel
{
    /** Bytes moved; one Stats may count for several tunnels in turn. */
    public static class Stats
    {
        public volatile long txBytes;
        public volatile long rxBytes;
    }

    private final Socket socket = new Socket();
    private final Stats stats;

    public Tunnel(Stats stats)
    {
        this.stats = stats;
    }

    /** Fails when the address is malformed or unreachable, or when close() comes first. */
    public void connect(String host, int port) throws IOException
    {
        socket.connect(new InetSocketAddress(host, port));
    }

    /** Moves what arrives within millis ms; false once the server has closed. */
    public boolean pump(int millis) throws IOException
    {
        byte[] buffer = new byte[8192];
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis())
        {
            socket.setSoTimeout((int) left);
            try
            {
                int read = socket.getInputStream().read(buffer);
                if (read < 0)
                    return false;
                stats.rxBytes += read;
            }
            catch (SocketTimeoutException e)
            {
                break;
            }
        }
        return true;
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
