/*
 * Drives the main VPN screen after login. The user picks one of three networks and taps connect.
 * The activity then walks a comma-separated server list stored in UserDefaults and hands the
 * chosen server to an OpenConnect profile through GrantPermissionsActivity. A VPNConnector created
 * in onResume and unbound in onPause delivers service updates, which updateOpenConnectUI turns
 * into status text, colors and view visibility. The shared Application flags isConnected,
 * isConnectAttempted, isOpenConnect and isAdsShown record progress across screens. A handler
 * watchdog retries the next server when an attempt stays in the connecting state too long, a
 * second repeating handler logs out when auto-logout is flagged and the VPN is down, and a
 * background download rates the network once the VPN first reports connected.
 */
package free.uae.kplpronet.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.LoadInterstitialAd;
import app.utils.OurUtility;
import app.utils.TimeInterval;
import app.utils.UserDefaults;

import com.google.android.gms.ads.MobileAds;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;
import com.skyfishjy.library.RippleBackground;

import free.uae.kplpronet.Application;
import free.uae.kplpronet.fragment.DrawerFragment;
import free.uae.kplpronet.service.OpenVpnService;
import free.uae.kplpronet.vpn.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Receives drawer item clicks through DrawerListener; the drawer and the options menu share the
 * copy, mail and logout actions.
 */
public class DemoActivity extends AppCompatActivity implements DrawerFragment.DrawerListener {
    /**
     * Delay in ms used by both the auto-logout poll and the connecting watchdog, so with 5000 a
     * stalled attempt moves on after 5 s and logout is rechecked every 5 s.
     */
    public long HANDLER_INTERVAL = 5000;
    private LoadInterstitialAd ads;
    private DrawerLayout drawerLayout;
    private LinearLayout viewRoot;
    private LinearLayout radioGroup;
    private RippleBackground animationView;
    private LinearLayout btnConnect;
    private TextView tvStatus;
    private TextView tvRemainingDays;
    /**
     * Both are created afresh by each checkAutoLogout call, and the handler's callbacks are
     * cleared in onPause.
     */
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    private LinearLayout llDu;
    private LinearLayout llEtisalat;
    private LinearLayout llEtisalatPro;
    /**
     * Set when the speed test starts, so later connected updates in this activity instance do not
     * start another test.
     */
    private boolean isNetworkChecked = false;
    private ImageView ivNetwork;
    private LinearLayout llNetwork;
    /**
     * Last server entry taken from the list, kept untrimmed; the trimmed copy is what gets
     * connected.
     */
    private String selectedServer;
    private LinearLayout viewExpiry;
    /**
     * Written by the speed test's background thread to time the download.
     */
    long startTime;
    long endTime;
    /**
     * Thresholds in kbit/s for the network quality icon, compared in displaySpeed.
     */
    public int AVERAGE_BANDWIDTH = 550;
    public int GOOD_BANDWIDTH = 2000;
    public int POOR_BANDWIDTH = 150;

    /**
     * Schedules a self-reposting runnable every HANDLER_INTERVAL ms. It logs the user out only
     * when the stored auto-logout flag is set and no VPN connection is flagged as up.
     */
    private void checkAutoLogout()
    {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run()
            {
                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                if (userDefaults.shouldAutoLogout())
                {
                    if (!Application.isConnected)
                    {
                        // stopVpn runs before logout, so any attempt in progress is halted and the
                        // attempt flag is reset before the login screen opens.
                        stopVpn();
                        logout();
                    }
                }
                // After a logout, finish leads to onPause, which removes this repost.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        logoutHandler.post(logoutRunnable);
    }

    private void copyCredential()
    {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // The stored username and password go on the clipboard as plain text, under the label
        // passed to ClipData.
        String textToCopy = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword();
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Login Credential", textToCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * TimeUnit.convert truncates toward zero when converting to a coarser unit, so a gap of -1.5
     * days in ms gives -1.
     */
    private long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit)
    {
        long timeDiff = endDate.getTime() - startDate.getTime();
        return unit.convert(timeDiff, TimeUnit.MILLISECONDS);
    }

    /**
     * A port counts as free if a server socket can bind to it and be closed; any IOException, such
     * as the port being in use, returns false.
     */
    private boolean isLocalPortFree(int port)
    {
        try
        {
            (new ServerSocket(port)).close();
            return true;
        }
        catch (IOException e) { }
        return false;
    }

    /**
     * Disconnect confirmation handlers: yes dismisses the dialog and then stops the VPN, no only
     * dismisses it.
     */
    private void disconnectAlertYes(Dialog dialog, View view)
    {
        dialog.dismiss();
        stopVpn();
    }

    private static void disconnectAlertNo(Dialog dialog, View view)
    {
        dialog.dismiss();
    }

    /**
     * Builds a send intent with the credentials and expiry date in the body, pins it to one mail
     * app package and opens a chooser; any exception thrown while building or starting it is only
     * printed.
     */
    private void sendCredentialViaMail()
    {
        try
        {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            String textToSend = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword() + "\nExpiry Date : " + userDefaults.getValidity();
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.putExtra(Intent.EXTRA_EMAIL, "");
            Email.putExtra(Intent.EXTRA_SUBJECT, "Login Credential");
            Email.putExtra(Intent.EXTRA_TEXT, textToSend);
            Email.setType("text/html");
            Email.setPackage("com.google.android.gm");
            startActivity(Intent.createChooser(Email, "Send mail"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows each network row only when its stored visibility flag is set, then highlights the
     * stored network and resets the other visible rows to the plain background. Any network value
     * other than 0 or 1 falls to the last branch and highlights network 2.
     */
    private void setRadioButton()
    {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        if (userDefaults.isShowEtisalat())
        {
            llEtisalat.setVisibility(View.VISIBLE);
        }
        else
        {
            llEtisalat.setVisibility(View.GONE);
        }
        if (userDefaults.isShowEtisalatPro())
        {
            llEtisalatPro.setVisibility(View.VISIBLE);
        }
        else
        {
            llEtisalatPro.setVisibility(View.GONE);
        }
        if (userDefaults.isShowDu())
        {
            llDu.setVisibility(View.VISIBLE);
        }
        else
        {
            llDu.setVisibility(View.GONE);
        }
        //0-eti,1-du,2-elpro
        if (userDefaults.getNetwork() == 0)
        {
            // Rows are restyled only when shown, so a hidden row keeps whatever background it had.
            if (userDefaults.isShowEtisalat())
                llEtisalat.setBackgroundResource(R.drawable.network_background_selected);
            if (userDefaults.isShowEtisalatPro())
                llEtisalatPro.setBackgroundResource(R.drawable.network_background);
            if (userDefaults.isShowDu())
                llDu.setBackgroundResource(R.drawable.network_background);
        }
        else if (userDefaults.getNetwork() == 1)
        {
            if (userDefaults.isShowDu())
                llDu.setBackgroundResource(R.drawable.network_background_selected);
            if (userDefaults.isShowEtisalat())
                llEtisalat.setBackgroundResource(R.drawable.network_background);
            if (userDefaults.isShowEtisalatPro())
                llEtisalatPro.setBackgroundResource(R.drawable.network_background);
        }
        else
        {
            if (userDefaults.isShowEtisalatPro())
                llEtisalatPro.setBackgroundResource(R.drawable.network_background_selected);
            if (userDefaults.isShowEtisalat())
                llEtisalat.setBackgroundResource(R.drawable.network_background);
            if (userDefaults.isShowDu())
                llDu.setBackgroundResource(R.drawable.network_background);
        }
    }

    /**
     * The profile is identified to GrantPermissionsActivity by its UUID string, stored under the
     * key made of the package name plus ".UUID".
     */
    private void startOPenConnectVPN(VpnProfile vpnProfile)
    {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID()
                .toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Maps the service's numeric connection state to the screen. It acts only while isOpenConnect
     * is set and a service is bound, and any state not listed in the switch leaves the UI
     * unchanged.
     */
    final void updateOpenConnectUI(OpenVpnService service)
    {
        if (!Application.isOpenConnect)
            return;
        if (mConn != null)
        {
            if (mConn.service != null)
            {
                switch (mConn.service.getConnectionState())
                {
                    case 1:
                        Application.isConnected = false;
                        tvStatus.setText("AUTHENTICATING");
                        tvStatus.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 3:
                        Application.isConnected = false;
                        tvStatus.setText("AUTHENTICATED");
                        tvStatus.setTextColor(getResources().getColor(R.color.white));
                        break;
                    // Each update that reports this state re-arms the watchdog, so the retry fires
                    // HANDLER_INTERVAL ms after the latest such update, not the first.
                    case 4:
                        Application.isConnected = false;
                        onConnecting();
                        tvStatus.setText("CONNECTING");
                        tvStatus.setTextColor(getResources().getColor(R.color.white));
                        animationView.startRippleAnimation();
                        radioGroup.setVisibility(View.INVISIBLE);
                        break;
                    // On connect the watchdog is cancelled, traffic stats replace the expiry view,
                    // and the speed test runs on the first connected update only.
                    case 5:
                        Application.isConnected = true;
                        onVpnStateChanged();
                        tvStatus.setText("VPN IS ON");
                        Application.isAdsShown = false;
                        animationView.stopRippleAnimation();
                        viewRoot.setBackgroundResource(R.drawable.view_connected);
                        btnConnect.setBackgroundResource(R.drawable.icon_connected);
                        tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                        radioGroup.setVisibility(View.INVISIBLE);
                        viewExpiry.setVisibility(View.INVISIBLE);
                        viewStat.setVisibility(View.VISIBLE);
                        if (!isNetworkChecked)
                        {
                            isNetworkChecked = true;
                            // The task gets the application context, but it writes its result back
                            // through DemoActivity.this.
                            new networkTest(getApplicationContext()).execute(new String[0]);
                        }
                        break;
                    // On disconnect both attempt flags are cleared, the watchdog is cancelled, and
                    // the network picker and expiry views return. The disconnected string is set
                    // and then replaced by VPN IS OFF in the same call.
                    case 6:
                        tvStatus.setText(R.string.disconnected);
                        Application.isConnected = false;
                        Application.isConnectAttempted = false;
                        onVpnStateChanged();
                        tvStatus.setText("VPN IS OFF");
                        Application.isAdsShown = false;
                        animationView.stopRippleAnimation();
                        viewRoot.setBackgroundResource(R.drawable.view_disconnected);
                        btnConnect.setBackgroundResource(R.drawable.icon_disconnected);
                        tvStatus.setTextColor(getResources().getColor(R.color.colorRed));
                        radioGroup.setVisibility(View.VISIBLE);
                        viewStat.setVisibility(View.INVISIBLE);
                        viewExpiry.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    private RelativeLayout viewStat;
    private TextView tvUpload, tvDownload;

    /**
     * Shows the connector's latest delta byte counts for sent and received traffic as readable
     * strings. Nothing is shown until mConn marks its stats as valid.
     */
    void updateTrafficStats(OpenVpnService service)
    {
        if (Application.isConnected && mConn.statsValid)
            try
            {
                tvUpload.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvDownload.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Connector bound to the VPN service. It is replaced in each onResume and unbound in onPause,
     * so it is null before the first onResume.
     */
    VPNConnector mConn;


    /**
     * Stores the server as the connect target, reuses the first saved profile or creates one when
     * none exist, and then starts the VPN. Only network 2 goes through a local SSL helper first.
     */
    void connectToServer(String server)
    {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(server);
        userDefaults.save();
        VpnProfile profile;
        if (ProfileManager.getProfiles().size() > 0)
        {
            profile = ProfileManager.getProfiles().iterator().next();
        }
        else
        {
            profile = ProfileManager.create("1.1.1.1");
        }
        if (userDefaults.getNetwork() == 2)
        {
            try
            {
                int port = nextFreePort();
                // In network 2 mode, the stored server must be "host:port". A local SSL helper
                // listens on a free port and forwards to that host and port using the stored SNI.
                // A server without ":" or with a non-numeric port throws here, the exception is
                // only logged, no VPN is started and the next tap tries again.
                SSLHelper.runSSL(this, port, server.split(":")[0], Integer.valueOf(server.split(":")[1]), userDefaults.getSni());
                // The connect target then becomes the stored encoded server plus the local port; a
                // port of 13042, for example, yields getEncServer() + ":13042".
                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + port);
                userDefaults.save();
                startOPenConnectVPN(profile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Application.isConnectAttempted = false;
            }
        }
        else
        {
            startOPenConnectVPN(profile);
        }
    }

    /**
     * Sets isAdsShown before showing the ad, which onResume checks so it does not start another;
     * updateOpenConnectUI clears the flag on the connected and disconnected states.
     */
    void showInterstitialAd()
    {
        Application.isAdsShown = true;
        ads = new LoadInterstitialAd();
        ads.initializeAndShowAd(this, false);
    }

    /**
     * Advances the stored server index for the current network, wrapping to 0 past the end, and
     * connects to that entry. Example: for the list "a, b, c", stored position 2 gives 3 < 3
     * false, so position 0 and server a; stored position 0 picks b.
     */
    void connectToNextServer()
    {
        if (Connectivity.isConnected(getApplicationContext()))
        {
            int nextServerPosition = 0;
            String[] serverList;
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            String selectedServerList;
            // Any network code other than 0, 1 or 2 stops here with a prompt and no connect.
            if (userDefaults.getNetwork() == 0)
                selectedServerList = userDefaults.getEtisalatServerList();
            else if (userDefaults.getNetwork() == 2)
                selectedServerList = userDefaults.getEtiproserverList();
            else if (userDefaults.getNetwork() == 1)
                selectedServerList = userDefaults.getDUServerList();
            else
            {
                Toast.makeText(getApplicationContext(), "Please select network", Toast.LENGTH_SHORT).show();
                return;
            }
            userDefaults.save();
            // An empty list string splits into one empty entry, so the connect then targets an
            // empty server.
            serverList = selectedServerList.split(",");
            if ((userDefaults.getSelectedServerPosition() + 1) < serverList.length)
            {
                nextServerPosition = userDefaults.getSelectedServerPosition() + 1;
            }
            userDefaults.setSelectedServerPosition(nextServerPosition);
            userDefaults.save();
            // A stored position already past the end also resets to 0, because the bounds test
            // fails; for example, position 5 with three entries gives 6 < 3 false.
            selectedServer = serverList[nextServerPosition];
            // Both flags are set before connecting, so the button now acts as stop and the state
            // switch in updateOpenConnectUI applies.
            Application.isConnectAttempted = true;
            Application.isOpenConnect = true;
            connectToServer(selectedServer.trim());
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Modal confirm dialog that back presses and outside taps can't cancel, so only its two
     * buttons close it; yes stops the VPN and logs out.
     */
    void showLogoutDialog()
    {
        Dialog logoutDialog = new Dialog(this);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        logoutDialog.setCancelable(false);
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.setContentView(R.layout.custom_dialog_layout_logout);
        AppCompatButton yesButton = logoutDialog.findViewById(R.id.yes_btn);
        AppCompatButton noButton = logoutDialog.findViewById(R.id.no_btn);
        yesButton.setOnClickListener(v -> {
            logoutDialog.dismiss();
            stopVpn();
            logout();
        });
        noButton.setOnClickListener(v -> logoutDialog.dismiss());
        logoutDialog.show();
    }

    /**
     * Stops the ring animation and resets the status text and attempt flag at once, then asks the
     * bound service, if any, to stop. The disconnected layout arrives later through a service
     * update, and OurUtility.stop runs in every case.
     */
    void stopVpn()
    {
        animationView.stopRippleAnimation();
        tvStatus.setText("VPN IS OFF");
        tvStatus.setTextColor(getResources().getColor(R.color.colorRed));
        Application.isConnectAttempted = false;
        if (mConn != null)
        {
            if (mConn.service != null)
            {
                mConn.service.stopVPN();
            }
        }
        OurUtility.stop();
    }

    /**
     * Clears the login flag, validity, the network 0 and 1 server lists, remaining days and the
     * auto-logout flag, then opens LoginActivity with CLEAR_TOP and finishes this screen.
     */
    void logout()
    {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setLoggedIn(false);
        userDefaults.setValidity("");
        userDefaults.setEtisalatServerList("");
        userDefaults.setDuServerList("");
        userDefaults.setRemainingDays("");
        userDefaults.setShouldAutoLogout(false);
        userDefaults.save();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Today is formatted and parsed again so both dates fall at midnight and the result is a
     * whole-day count. An unparseable or empty validity is only logged and gives 0, and a past
     * date gives a negative count.
     */
    public long getDaysBetweenDates()
    {
        long daysBetween = 0;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            Date serverReturnedDate = sdf.parse(userDefaults.getValidity());
            Date currentDate = sdf.parse(sdf.format(new Date()));
            daysBetween = getUnitBetweenDates(currentDate, serverReturnedDate, TimeUnit.DAYS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return daysBetween;
    }

    void onConnecting()
    {
        // An attempt still connecting after HANDLER_INTERVAL ms moves on to the next server.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, HANDLER_INTERVAL);
    }

    void onVpnStateChanged()
    {
        handler.removeCallbacks(runnable);
    }

    /**
     * Picks a random port in 12999..13998 first and, while that port is busy, retries in
     * 11999..12998, looping until a free one turns up.
     */
    public int nextFreePort()
    {
        int port = new Random().nextInt(1000) + 12999;
        while (!isLocalPortFree(port))
        {
            port = new Random().nextInt(1000) + 11999;
        }
        return port;
    }

    /**
     * Binds the views, wires the drawer toggle, shows the remaining days and sets the click
     * handlers. Each network row saves its code and restyles the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        drawerLayout = findViewById(R.id.drawer_layout);
        viewRoot = findViewById(R.id.view_root);
        llNetwork = findViewById(R.id.ll_network);
        ivNetwork = findViewById(R.id.iv_network);
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        tvStatus = findViewById(R.id.tv_status);
        animationView = findViewById(R.id.content);
        btnConnect = findViewById(R.id.btnConnect);
        radioGroup = findViewById(R.id.view_radio);
        llDu = findViewById(R.id.ll_du);
        llEtisalat = findViewById(R.id.ll_eti);
        llEtisalatPro = findViewById(R.id.ll_eti_pro);
        tvUpload = findViewById(R.id.tv_upload);
        tvDownload = findViewById(R.id.tv_download);
        viewExpiry = findViewById(R.id.view_expiry);
        viewStat = findViewById(R.id.view_stat);
        // The toggle keeps the drawer indicator in step with the drawer's open state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.on, R.string.off);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // This one UserDefaults instance is captured by all three network row listeners.
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        tvRemainingDays.setText("Your remaining number of days: " + getDaysBetweenDates());
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The button starts an attempt only when neither an attempt nor a connection is flagged;
        // otherwise it stops the VPN.
        btnConnect.setOnClickListener(v -> {
            if (!Application.isConnectAttempted && !Application.isConnected)
            {
                connectToNextServer();
            }
            else
            {
                stopVpn();
            }
        });
        llNetwork.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        llDu.setOnClickListener(v -> {
            userDefaults.setNetwork(1);
            userDefaults.save();
            setRadioButton();
        });
        llEtisalat.setOnClickListener(v -> {
            userDefaults.setNetwork(0);
            userDefaults.save();
            setRadioButton();
        });
        llEtisalatPro.setOnClickListener(v -> {
            userDefaults.setNetwork(2);
            userDefaults.save();
            setRadioButton();
        });
        setRadioButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.customer_menu, menu);
        return true;
    }

    /**
     * Closes the drawer before acting. Logout from here skips the confirmation dialog that the
     * options menu shows.
     */
    @Override
    public void onDrawerListener(int id)
    {
        drawerLayout.closeDrawers();
        switch (id)
        {
            case R.id.btn_copy:
                copyCredential();
                break;
            case R.id.btn_mail:
                sendCredentialViaMail();
                break;
            case R.id.btn_logout:
                stopVpn();
                logout();
                break;
        }
    }

    /**
     * Unhandled items go to the superclass; handled ones return true to consume the click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_copy:
                copyCredential();
                break;
            case R.id.menu_logout:
                showLogoutDialog();
                break;
            case R.id.menu_mail:
                sendCredentialViaMail();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Unbinds the connector and stops the auto-logout polling while the screen is hidden; this
     * relies on onResume having created mConn.
     */
    @Override
    protected void onPause()
    {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try
        {
            logoutHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh connector whose updates run on the UI thread. Traffic stats refresh only in
     * state 5, while the state switch runs on every update.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mConn = new VPNConnector(this, true)
        {
            @Override
            public void onUpdate(OpenVpnService service)
            {
                runOnUiThread(() -> {
                    if (Application.isOpenConnect && mConn.service.getConnectionState() == 5)
                    {
                        updateTrafficStats(service);
                    }
                    updateOpenConnectUI(service);
                });
            }
        };
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // An interstitial is shown only when not connected, none is flagged as shown, the stored
        // next-ad time has passed, and ads are enabled for this user.
        if (!Application.isConnected && !Application.isAdsShown && TimeInterval.getCurrentTime() > userDefaults.getNextAdTime())
        {
            if (userDefaults.isShowAds())
            {
                showInterstitialAd();
            }
        }
        // Restarts the auto-logout loop each time the screen returns to the foreground.
        checkAutoLogout();
    }

    /**
     * Background task that downloads one image file, turns the elapsed time into a speed and sets
     * the network icon on the UI thread.
     */
    private class networkTest extends AsyncTask
    {
        Context context;

        public networkTest(Context context)
        {
            this.context = context;
        }

        /**
         * Reads the response one byte at a time into memory. A non-200 status or any exception
         * leaves speed at 0, which shows as poor, and the finally block disconnects any connection
         * that was opened.
         */
        protected String measureDownloadSpeed(String... params)
        {
            int speed = 0;
            HttpURLConnection urlc = null;
            try
            {
                try
                {
                    startTime = System.currentTimeMillis();
                    URL url = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                    urlc = (HttpURLConnection) url.openConnection();
                    if (urlc.getResponseCode() == 200)
                    {
                        InputStream inputStream = urlc.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int nRead;
                        while ((nRead = inputStream.read()) != -1)
                        {
                            buffer.write(nRead);
                        }
                        buffer.close();
                        long fileSize = buffer.size();
                        endTime = System.currentTimeMillis();
                        // Bytes are divided by 1024 and by the elapsed seconds, so this is kB/s.
                        // For example, 2,048,000 bytes over 4000 ms gives 2000 * 1000 / 4000 = 500 kB/s.
                        long baseSpeed = fileSize * 1000 / 1024 / (endTime - startTime);// kB/s
                        // Multiplying kB/s by 8 gives kbit/s, so 500 kB/s becomes 4000.
                        speed = (int) (Math.round(((double) (baseSpeed * 8)) * 100) / 100.0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            finally
            {
                if (urlc != null)
                {
                    urlc.disconnect();
                }
            }
            // Returned as a string because displaySpeed parses it back to an int.
            return speed + "";
        }

        /**
         * Called from onPostExecute, which already runs on the UI thread; the icon update is still
         * posted through runOnUiThread.
         */
        protected void displaySpeed(String speed)
        {
            super.onPostExecute(speed);
            DemoActivity.this.runOnUiThread(() -> {
                try
                {
                    // The thresholds compare the kbit/s value from measureDownloadSpeed. Any value
                    // above AVERAGE_BANDWIDTH is good.
                    if (Integer.parseInt(speed) <= POOR_BANDWIDTH)//150
                    {
                        ivNetwork.setImageResource(R.drawable.icon_network_poor);
                    }
                    else if (Integer.parseInt(speed) > POOR_BANDWIDTH && Integer.parseInt(speed) <= AVERAGE_BANDWIDTH)//550
                    {
                        ivNetwork.setImageResource(R.drawable.icon_network_average);
                    }
                    else if (Integer.parseInt(speed) > AVERAGE_BANDWIDTH)
                    {
                        ivNetwork.setImageResource(R.drawable.icon_network_good);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. The array passed to execute is a String[], so the cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return measureDownloadSpeed((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            displaySpeed((String) o);
        }
    }

    /**
     * Main-thread handler for the connecting watchdog; onConnecting arms it and onVpnStateChanged
     * cancels it.
     */
    final Handler handler = new Handler();

    /**
     * Fires when no connected or disconnected update arrives within HANDLER_INTERVAL ms of the
     * last connecting update. If still not connected, it stops the attempt and tries the next
     * server in the list, wrapping around.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!Application.isConnected)
            {
                // Removes any other pending copy before stopVpn and the new attempt; the new
                // attempt re-arms the watchdog on its own connecting update.
                handler.removeCallbacks(runnable);
                stopVpn();
                connectToNextServer();
            }
        }
    };
}
