/*
 * Keeps every created profile in one process-wide concurrent map keyed by the UUID's string form;
 * create registers the profile before returning it, so get with that string finds it at once.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's VPN profiles, by UUID. */
public class ProfileManager
{
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    /**
     * Returns the map's live values view, not a copy: profiles created later appear in it too.
     */
    public static Collection<VpnProfile> getProfiles()
    {
        return profiles.values();
    }

    public static VpnProfile create(String hostName)
    {
        VpnProfile profile = new VpnProfile(hostName);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    /** The profile with this UUID, or null. */
    public static VpnProfile get(String uuid)
    {
        // A null key is screened out here because ConcurrentHashMap.get throws
        // NullPointerException on null.
        return uuid == null ? null : profiles.get(uuid);
    }
}
