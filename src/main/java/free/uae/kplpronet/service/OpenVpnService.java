/*
 * Each start command replaces any running attempt with a new Tunnel that shares the service-wide
 * stats, then runs the whole connect sequence on its own thread. The synchronized report method is
 * the one gate for state changes. It ignores an attempt whose Tunnel is no longer current, and
 * that is how a replaced or stopped thread winds down without effect. stopVPN closes the current
 * tunnel and passes 6 through the same gate.
 */
package free.uae.kplpronet.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;
import vpn.tunnel.Tunnel;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN service. A start with a known profile's UUID connects to the stored AnyConnect server
 * ("host:port") through the tunnel engine. States: 1 authenticating, 3 authenticated, 4 connecting,
 * 5 connected, 6 disconnected; 0 before any start. Each change, and about once a second while
 * connected a traffic tick, goes to the bound VPNConnectors.
 */
public class OpenVpnService extends VpnService
{
    /**
     * Copy-on-write lets report iterate while connectors add or remove themselves from other
     * threads, with no ConcurrentModificationException.
     */
    public final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    /** The bytes moved by all tunnels of this service. */
    public final Tunnel.Stats stats = new Tunnel.Stats();
    /**
     * The current attempt, read and replaced only under this service's lock; null when none runs.
     */
    private Tunnel tunnel;
    /**
     * volatile because report writes it on the connect thread while screens read it through
     * getConnectionState without the lock.
     */
    private volatile int connectionState;

    public class LocalBinder extends Binder
    {
        public OpenVpnService getService()
        {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The system binds with SERVICE_INTERFACE; the app's screens get this service itself.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // ProfileManager.get gives null for a missing extra or an unknown UUID; either way any
        // current attempt is stopped instead of connecting.
        if (ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) == null)
        {
            stopVPN();
            return START_NOT_STICKY;
        }
        // Under the lock, the old tunnel is closed before the new one becomes current, so only one
        // attempt is ever current.
        Tunnel attempt = new Tunnel(stats);
        synchronized (this)
        {
            if (tunnel != null)
                tunnel.close();
            tunnel = attempt;
        }
        String server = new UserDefaults(this).getAnyConnectServer();
        // The sequence runs on a new thread, so onStartCommand returns at once.
        new Thread(() -> connect(attempt, server)).start();
        return START_NOT_STICKY;
    }

    private void connect(Tunnel attempt, String server)
    {
        try
        {
            // The engine takes no credentials of its own, so authentication passes at once.
            report(attempt, 1);
            report(attempt, 3);
            report(attempt, 4);
            int colon = server.lastIndexOf(':');
            attempt.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            report(attempt, 5);
            // Each pass reports 5 again as the traffic tick; the loop ends when pump returns false
            // or when report refuses because this attempt was replaced or stopped.
            while (attempt.pump(1000) && report(attempt, 5))
            {
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached on every exit, success or failure; for a replaced attempt, report then drops the
        // 6.
        attempt.close();
        report(attempt, 6);
    }

    /** Hands the state on, unless the attempt was stopped or replaced; false then. */
    private synchronized boolean report(Tunnel attempt, int state)
    {
        // A stale attempt may not touch the state, so a thread that finishes late cannot mark a
        // newer connection as disconnected.
        if (attempt != tunnel)
            return false;
        connectionState = state;
        // Clearing the field on 6 leaves nothing for a later stopVPN to close.
        if (state == 6)
            tunnel = null;
        // Connectors run their update, and so their onUpdate, on the reporting thread while it
        // holds this lock.
        for (VPNConnector connector : connectors)
            connector.update();
        return true;
    }

    public int getConnectionState()
    {
        return connectionState;
    }

    public synchronized void stopVPN()
    {
        if (tunnel != null)
            tunnel.close();
        // With no attempt running, tunnel and the argument are both null, so the check passes and
        // 6 is reported again.
        report(tunnel, 6);
    }

    /** e.g. 999 → "999 B", 1500 → "1.5 kB" (si) or "1.5 KiB". */
    public static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the largest power of unit not above bytes: for 1500 with si, log(1500)/log(1000)
        // ≈ 1.06 gives exp 1, prefix "k" and 1500/1000 = 1.5.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.US fixes the decimal point, so a device set to French still gets "1.5" and not
        // "1,5".
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
