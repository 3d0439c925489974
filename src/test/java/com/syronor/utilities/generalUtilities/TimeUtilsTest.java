/*
 * Pins the default zone to Berlin, so a July UTC time shows two hours later and unreadable text
 * comes back unchanged.
 */
package com.syronor.utilities.generalUtilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class TimeUtilsTest {

    @Test
    public void utcToLocalShowsAUtcTimeInTheLocalZoneAndLeavesWhatItCannotReadAsItIs() {
        // The default zone is JVM-wide, so it is restored in finally for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // Summer time: UTC+2.
            assertEquals("2024-07-01 13:30", TimeUtils.utcToLocal("2024-07-01 11:30", "yyyy-MM-dd HH:mm"));
            assertEquals("yesterday", TimeUtils.utcToLocal("yesterday", "yyyy-MM-dd HH:mm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
