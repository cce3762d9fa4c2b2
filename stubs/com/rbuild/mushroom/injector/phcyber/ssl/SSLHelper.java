// Stand-in for the SSL injector library's helper, which no registry serves: a small local TLS
// forwarder. It listens on a local port and sends each connection over TLS, with the given SNI,
// to host:port. The server's certificate is not checked: the VPN's own encryption runs inside.
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper
{
    private static final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private static final Set<Thread> listeners = ConcurrentHashMap.newKeySet();

    /** Returns once listening on localPort; a port in use throws. */
    public static void runSSL(Context context, int localPort, String host, int port, String sni) throws IOException
    {
        ServerSocket listener = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        open.add(listener);
        Thread listening = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket local = listener.accept();
                    open.add(local);
                    new Thread(() -> forward(local, host, port, sni)).start();
                }
            }
            catch (IOException closed)
            {
                listeners.remove(Thread.currentThread());
            }
        });
        listeners.add(listening);
        listening.start();
    }

    /** Closes the listeners and their connections; returns once the listening ports are free. */
    public static void stop()
    {
        for (Closeable closeable : open)
            close(closeable);
        // A closed listener lets go of its port only once its accept() has returned.
        for (Thread listening : listeners)
        {
            try
            {
                listening.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void forward(Socket local, String host, int port, String sni)
    {
        SSLSocket remote = null;
        try
        {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            remote = (SSLSocket) tls.getSocketFactory().createSocket();
            open.add(remote);
            SSLParameters parameters = remote.getSSLParameters();
            parameters.setServerNames(sni.isEmpty() ? Collections.emptyList() : List.of(new SNIHostName(sni)));
            remote.setSSLParameters(parameters);
            remote.connect(new InetSocketAddress(host, port));
            remote.startHandshake();
            SSLSocket tunnel = remote;
            new Thread(() -> copy(local, tunnel)).start();
            copy(remote, local);
        }
        catch (Exception e)
        {
            close(local);
            if (remote != null)
                close(remote);
        }
    }

    /** Copies until either side closes, then closes both. */
    private static void copy(Socket from, Socket to)
    {
        try
        {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
        catch (IOException ignored)
        {
        }
        close(from);
        close(to);
    }

    private static void close(Closeable closeable)
    {
        open.remove(closeable);
        try
        {
            closeable.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
