/*
 * Links a screen to the VPN service. The constructor starts the bind at once. When the binder
 * arrives, the connector adds itself to the service's list and runs one update, so the screen
 * shows the current state without waiting for the next change. From then on the service drives
 * update, which may turn running byte totals into per-update deltas before calling the subclass.
 * unbind reverses the registration and the binding.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import free.uae.kplpronet.service.OpenVpnService;
import vpn.tunnel.Tunnel;

/**
 * Binds to OpenVpnService and hands each change the service reports to onUpdate. With trackStats,
 * deltaStats holds the bytes moved since the previous update.
 */
public abstract class VPNConnector
{
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; update reads
     * it unchecked, so update only works once the binding has arrived.
     */
    public OpenVpnService service;
    /**
     * Set on the first update that computes a delta and never cleared in this class.
     */
    public boolean statsValid;
    public final Tunnel.Stats deltaStats = new Tunnel.Stats();
    /**
     * Totals seen at the previous update: with 0 stored and the service at 1234 rx bytes the delta
     * is 1234, and a later read of 1500 gives 266.
     */
    private final Tunnel.Stats lastStats = new Tunnel.Stats();
    private final Context context;
    private final boolean trackStats;
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Registering before the direct update call means changes the service reports
            // afterwards also reach this connector.
            service.connectors.add(VPNConnector.this);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean trackStats)
    {
        this.context = context;
        this.trackStats = trackStats;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Called by the service for each state change and, while connected, each traffic tick. */
    public void update()
    {
        if (trackStats)
        {
            // Both totals are read once into locals, so each delta and the saved last value come
            // from the same read.
            long tx = service.stats.txBytes, rx = service.stats.rxBytes;
            deltaStats.txBytes = tx - lastStats.txBytes;
            deltaStats.rxBytes = rx - lastStats.rxBytes;
            lastStats.txBytes = tx;
            lastStats.rxBytes = rx;
            statsValid = true;
        }
        onUpdate(service);
    }

    /** Ends the binding and the updates; service stays set for callbacks already on their way. */
    public void unbind()
    {
        if (service != null)
            service.connectors.remove(this);
        context.unbindService(connection);
    }

    /** This connector opens no dialog (the credentials come from the stored settings): none to close. */
    public void stopActiveDialog()
    {
    }
}
