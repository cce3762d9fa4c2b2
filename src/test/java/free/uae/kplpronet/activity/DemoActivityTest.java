/*
 * Drives DemoActivity end to end under Robolectric. Each test seeds the preferences as the sign-in
 * would, builds the screen, and checks views, stored settings, started intents and toasts. The
 * test creates the service itself and registers its binder with the shadow application, so the
 * screen's bind reaches it. A VPN start is replayed by hand through GrantPermissionsActivity and
 * ServiceController. Real loopback sockets act as the VPN servers, and after each test the VPN is
 * stopped and every opened socket is closed.
 */
package free.uae.kplpronet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdActivity;

import free.uae.kplpronet.Application;
import free.uae.kplpronet.service.OpenVpnService;
import free.uae.kplpronet.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What the main screen does, as the app joins its parts; Robolectric plays Android. */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest
{
    /**
     * Numeric loopback address, used to build the host:port strings the app stores and the tunnel
     * connects to.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file UserDefaults opens, so tests seed and inspect settings directly.
     */
    private final SharedPreferences stored = app.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    /**
     * Listeners and sockets opened by a test, closed in close() so ports are freed even after a
     * failure.
     */
    private final List<AutoCloseable> toClose = new ArrayList<>();
    private ServiceController<OpenVpnService> service;

    /** No internet here: the bandwidth test's download (https) comes at once from memory. */
    @BeforeClass
    public static void serveDownloads()
    {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, hence @BeforeClass;
        // returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url)
            {
                return new HttpURLConnection(url)
                {
                    @Override
                    public int getResponseCode()
                    {
                        return HTTP_OK;
                    }

                    @Override
                    public InputStream getInputStream()
                    {
                        // One mebibyte of zeros per request, enough for the quality check to count
                        // the link as good.
                        return new ByteArrayInputStream(new byte[1 << 20]);
                    }

                    @Override
                    public void connect() { }

                    @Override
                    public void disconnect() { }

                    @Override
                    public boolean usingProxy()
                    {
                        return false;
                    }
                };
            }
        });
    }

    @Before
    public void signIn()
    {
        // Static flags survive from test to test in one JVM, so they are cleared first.
        Application.isConnected = Application.isConnectAttempted = Application.isOpenConnect = Application.isAdsShown = false;
        // As the provider's sign-in would.
        stored.edit().putString("username", "u").putString("password", "p").putString("validity", "31-Dec-2099")
                .putBoolean("show_etisalat", true).putBoolean("show_du", true).putBoolean("show_etisalat_pro", true).commit();
        // Android creates the service for the screen's bind (BIND_AUTO_CREATE).
        service = Robolectric.buildService(OpenVpnService.class).create();
        // A plain intent has no SERVICE_INTERFACE action, so onBind returns the LocalBinder the
        // screen casts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.get().onBind(new Intent()));
    }

    @After
    public void close() throws Exception
    {
        // Stops any attempt still running, so its thread cannot report into the next test.
        service.get().stopVPN();
        for (AutoCloseable closeable : toClose)
            closeable.close();
    }

    private DemoActivity start()
    {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // Runs posted main-thread work, such as the service connection callback, before the test
        // inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms for up to 10 s and idles the main looper each time, so work posted by
        // background threads gets to run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    private ServerSocket server() throws IOException
    {
        // Port 0 picks a free port; a backlog of 1 keeps the accept queue short, which the
        // hanging-connect test needs.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        toClose.add(server);
        return server;
    }

    private String address(ServerSocket server)
    {
        return LOOPBACK + ":" + server.getLocalPort();
    }

    /** Taps connect, allows the VPN as the user would, and starts the service as Android would. */
    private Intent tapConnect(DemoActivity activity)
    {
        // Cleared so the started-service check below sees only the start caused by this tap.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.btnConnect).performClick();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        Activity permissions = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        Intent consent = shadowOf(permissions).getNextStartedActivityForResult().intent;
        // RESULT_OK makes the permission screen start the service; the next line checks that the
        // start carries the same UUID.
        shadowOf(permissions).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(grant.getStringExtra(app.getPackageName() + ".UUID"), start.getStringExtra(app.getPackageName() + ".UUID"));
        // The shadow only records startService, so the command is delivered to the service here by
        // hand.
        service.withIntent(start).startCommand(0, 1);
        return grant;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawn(View view)
    {
        // The resource the view's background was created from, which tells the selected and
        // unselected drawables apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "fr")
    public void startShowsRemainingDaysAndStoredNetworks()
    {
        // The sign-in stores English month names, whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        // Exactly three days ahead reads as 3 remaining; the French qualifier checks that parsing
        // does not follow the device language.
        stored.edit().putString("validity", format.format(new Date(System.currentTimeMillis() + 3 * 86400000L)))
                .putBoolean("show_du", false).putInt("network", 2).commit();
        DemoActivity activity = start();
        assertEquals("Your remaining number of days: 3", text(activity, R.id.tv_remaining_days));
        // With that network's show flag off its row is gone, and the stored network 2 holds the
        // selected background.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_du).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eti).getVisibility());
        assertEquals(R.drawable.network_background_selected, drawn(activity.findViewById(R.id.ll_eti_pro)));
        assertEquals(R.drawable.network_background, drawn(activity.findViewById(R.id.ll_eti)));

        // An unparsable validity shows 0 days instead of failing.
        stored.edit().putString("validity", "soon").commit();
        assertEquals("Your remaining number of days: 0", text(start(), R.id.tv_remaining_days));
    }

    @Test
    public void choosingANetworkStoresItAndMovesTheHighlight()
    {
        DemoActivity activity = start();
        assertEquals(R.drawable.network_background_selected, drawn(activity.findViewById(R.id.ll_eti)));
        activity.findViewById(R.id.ll_du).performClick();
        // The tap stores network 1 at once and moves the selected background to that row.
        assertEquals(1, stored.getInt("network", -1));
        assertEquals(R.drawable.network_background_selected, drawn(activity.findViewById(R.id.ll_du)));
        assertEquals(R.drawable.network_background, drawn(activity.findViewById(R.id.ll_eti)));
    }

    @Test
    public void connectShowsStatusTrafficAndQualityThenDisconnects() throws Exception
    {
        ServerSocket vpnServer = server();
        // With position 0 stored, the next index is 1, so the malformed first entry is skipped and
        // the listener's address is stored.
        stored.edit().putString("etisalat_server_list", "bad:host, " + address(vpnServer)).putInt("selected_server_position", 0).commit();
        DemoActivity activity = start();
        assertTrue(tapConnect(activity).hasExtra(app.getPackageName() + ".UUID"));
        assertEquals(address(vpnServer), stored.getString("anyconnect_server", ""));
        // accept proves the tunnel opened a real connection; the 1234 bytes written become the
        // download figure, 1234/1000 shown as "1.2 kB".
        try (Socket client = vpnServer.accept())
        {
            client.getOutputStream().write(new byte[1234]);
            waitFor(() -> "VPN IS ON".equals(text(activity, R.id.tv_status)));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.view_stat).getVisibility());
            assertEquals(R.drawable.view_connected, drawn(activity.findViewById(R.id.view_root)));
            waitFor(() -> "1.2 kB".equals(text(activity, R.id.tv_download)));
            // The tunnel sent nothing, so upload stays at 0 B.
            assertEquals("0 B", text(activity, R.id.tv_upload));
            // A megabyte within well under a second is more than 2000 kbit/s: good.
            ImageView quality = activity.findViewById(R.id.iv_network);
            waitFor(() -> quality.getDrawable() != null);
            assertEquals(R.drawable.icon_network_good, shadowOf(quality.getDrawable()).getCreatedFromResId());

            // A second tap while connected disconnects: state 6, status off, and the server reads
            // end of stream because the tunnel closed its socket.
            activity.findViewById(R.id.btnConnect).performClick();
            waitFor(() -> activity.findViewById(R.id.view_stat).getVisibility() == View.INVISIBLE);
            assertEquals("VPN IS OFF", text(activity, R.id.tv_status));
            assertEquals(6, service.get().getConnectionState());
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void connectingWrapsTheListAndNeedsANetwork() throws Exception
    {
        // Position 1 in a two-entry list wraps to 0, so "a:1" is taken and 0 is stored.
        stored.edit().putInt("network", 1).putString("du_server_list", "a:1,b:2").putInt("selected_server_position", 1).commit();
        DemoActivity activity = start();
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("a:1", stored.getString("anyconnect_server", ""));
        assertEquals(0, stored.getInt("selected_server_position", -1));

        // Reset so the next tap counts as a new attempt; with no active network it shows a toast
        // and opens nothing.
        Application.isConnectAttempted = false;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Drains the permission launch from the first tap, so the null check below covers only the
        // second tap.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedVpnPermissionStartsNothing()
    {
        DemoActivity activity = start();
        activity.findViewById(R.id.btnConnect).performClick();
        Activity permissions = Robolectric.buildActivity(GrantPermissionsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Cleared after the screen's own work, so only a start caused by the refusal could show
        // up.
        shadowOf(app).clearStartedServices();
        shadowOf(permissions).receiveResult(shadowOf(permissions).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void anUnreachableServerEndsInVpnIsOff() throws Exception
    {
        ServerSocket closed = server();
        stored.edit().putString("etisalat_server_list", address(closed)).commit();
        // Closing the listener before connecting makes its port refuse, so the attempt ends in 6
        // and the attempted flag is cleared.
        closed.close();
        DemoActivity activity = start();
        tapConnect(activity);
        waitFor(() -> service.get().getConnectionState() == 6);
        waitFor(() -> "VPN IS OFF".equals(text(activity, R.id.tv_status)));
        assertFalse(Application.isConnectAttempted);
    }

    @Test
    public void anAttemptThatStaysConnectingMovesToTheNextServer() throws Exception
    {
        // A listener whose accept queue is full leaves a new connect hanging.
        ServerSocket full = server();
        // Fills the backlog: fillers connect until one times out after 300 ms, at which point any
        // new connect would hang.
        for (int i = 0; i < 10; i++)
        {
            Socket filler = new Socket();
            toClose.add(filler);
            try
            {
                filler.connect(full.getLocalSocketAddress(), 300);
            }
            catch (SocketTimeoutException e)
            {
                break;
            }
        }
        ServerSocket next = server();
        stored.edit().putString("etisalat_server_list", address(full) + "," + address(next)).commit();
        DemoActivity activity = start();
        tapConnect(activity);
        assertEquals(address(full), stored.getString("anyconnect_server", ""));
        // The main looper's clock runs on while the test waits, and the posted runnable moves on.
        waitFor(() -> address(next).equals(stored.getString("anyconnect_server", "")));
        // Moving on opens a new permission request for the next server.
        assertEquals(GrantPermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void etisalatProForwardsThroughTheLocalHelperUntilDisconnect() throws Exception
    {
        // An entry without a colon is refused before any permission screen opens.
        stored.edit().putInt("network", 2).putString("etipro_server_list", "nocolon").putString("enc_server", LOOPBACK)
                .putString("sni", "example.org").commit();
        DemoActivity activity = start();
        activity.findViewById(R.id.btnConnect).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Application.isConnectAttempted = false;
        // With a real address, the stored server becomes a loopback port of the local helper,
        // which accepts a connection.
        stored.edit().putString("etipro_server_list", address(server())).commit();
        activity.findViewById(R.id.btnConnect).performClick();
        String vpnServer = stored.getString("anyconnect_server", "");
        assertTrue(vpnServer.startsWith(LOOPBACK + ":"));
        int port = Integer.parseInt(vpnServer.substring(vpnServer.lastIndexOf(':') + 1));
        new Socket(LOOPBACK, port).close();

        // Disconnecting stops the helper, so a new listener can bind its port afterwards.
        activity.findViewById(R.id.btnConnect).performClick();
        new ServerSocket(port).close();
    }

    @Test
    public void credentialsAreCopiedAndMailed()
    {
        DemoActivity activity = start();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The menu and the drawer button both put the same two-line text on the clipboard.
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        assertEquals("Username : u\nPassword : p", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Credential Copied !!!", ShadowToast.getTextOfLatestToast());
        clipboard.clearPrimaryClip();
        activity.findViewById(R.id.btn_copy).performClick();
        assertEquals("Username : u\nPassword : p", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Mail goes through a chooser that wraps an ACTION_SEND carrying the credentials plus the
        // expiry date.
        shadowOf(activity).clickMenuItem(R.id.menu_mail);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Username : u\nPassword : p\nExpiry Date : 31-Dec-2099", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void assertLoggedOut(DemoActivity activity)
    {
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("", stored.getString("validity", ""));
        // The "x" default shows that the key was written as empty, not removed.
        assertEquals("", stored.getString("etisalat_server_list", "x"));
    }

    @Test
    public void menuLogoutAsksFirstAndDrawerLogoutDoesNot()
    {
        DemoActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No closes the dialog and leaves the stored account untouched.
        dialog.findViewById(R.id.no_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("31-Dec-2099", stored.getString("validity", ""));
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        assertLoggedOut(activity);

        stored.edit().putString("validity", "31-Dec-2099").commit();
        // The drawer's logout acts at once, with no dialog.
        DemoActivity drawer = start();
        drawer.findViewById(R.id.btn_logout).performClick();
        assertLoggedOut(drawer);
    }

    @Test
    public void autoLogoutWhenFlaggedAndNoTunnel()
    {
        stored.edit().putBoolean("should_auto_logout", true).commit();
        DemoActivity activity = start();
        // Advancing the main clock by one HANDLER_INTERVAL runs the periodic check once; with no
        // tunnel it logs out and stores the flag as false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.HANDLER_INTERVAL));
        assertLoggedOut(activity);
        assertFalse(stored.getBoolean("should_auto_logout", true));
    }

    @Test
    public void anInterstitialShowsOnResumeOnlyWhenAdsAreOn()
    {
        DemoActivity activity = start();
        // With ads off, no ad screen opens and the flag stays false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Application.isAdsShown);

        // Ads on and a next-ad time already in the past make resuming open AdActivity.
        stored.edit().putBoolean("show_ads", true).putLong("next_ad_time", System.currentTimeMillis() - 1).commit();
        activity = start();
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Application.isAdsShown);
    }

    @Test
    public void theNetworkIndicatorOpensTheDrawer()
    {
        DemoActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.ll_network).performClick();
        // Robolectric draws no frames: drive the drawer's slide as drawing would.
        for (int frame = 0; frame < 30; frame++)
        {
            // Thirty 16 ms frames, about half a second, let the slide reach its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void byteCountsAreReadable()
    {
        // 999 is below 1000, so it stays in bytes; 1536/1024 = 1.5 takes the binary prefix with
        // "i".
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", OpenVpnService.humanReadableByteCount(1500, true));
        assertEquals("1.5 KiB", OpenVpnService.humanReadableByteCount(1536, false));
    }
}
