/*
 * Acts as a short bridge step. onCreate reads the UUID extra and asks VpnService.prepare whether
 * consent is still needed. It then either calls the result handler directly or opens the system
 * dialog. The handler starts the service only on RESULT_OK.
 */
package free.uae.kplpronet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import free.uae.kplpronet.service.OpenVpnService;

/** Asks Android for VPN permission, then starts OpenVpnService with the profile's UUID. */
public class GrantPermissionsActivity extends Activity
{
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        // prepare returns null when the app already holds VPN consent, so the handler runs at once
        // with RESULT_OK and no dialog is shown.
        if (consent == null)
            onActivityResult(0, RESULT_OK, null);
        else
            startActivityForResult(consent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
            startService(new Intent(this, OpenVpnService.class).putExtra(getPackageName() + ".UUID", uuid));
        // Finishing on every result, refusals included, means this activity never stays on the
        // back stack.
        finish();
    }
}
