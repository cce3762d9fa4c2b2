/*
 * Pairs a host name with a random UUID drawn once per instance, so two profiles for one host still
 * differ.
 */
package app.openconnect;

import java.util.UUID;

/** A VPN profile: its UUID and the host name it was created with. */
public class VpnProfile
{
    private final UUID uuid = UUID.randomUUID();
    public final String hostName;

    public VpnProfile(String hostName)
    {
        this.hostName = hostName;
    }

    public UUID getUUID()
    {
        return uuid;
    }
}
