/*
 * Wraps the wall clock so stored times are compared against one source.
 */
package app.utils;

public class TimeInterval
{
    /** Milliseconds since the epoch, the unit of the stored next-ad time. */
    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }
}
