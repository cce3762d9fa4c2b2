/*
 * The flags are plain static fields, neither synchronized nor persisted, so they last only as long
 * as the process.
 */
package free.uae.kplpronet;

/** The app's Application; the static flags carry the connection state between screens. */
public class Application extends android.app.Application
{
    public static boolean isConnected;
    public static boolean isConnectAttempted;
    public static boolean isOpenConnect;
    public static boolean isAdsShown;
}
