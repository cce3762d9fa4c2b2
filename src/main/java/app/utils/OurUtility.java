/*
 * Forwards a stop request to SSLHelper.stop and keeps no state of its own.
 */
package app.utils;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

public class OurUtility
{
    /** Stops the local SSL helper of network 2, when one runs. */
    public static void stop()
    {
        SSLHelper.stop();
    }
}
