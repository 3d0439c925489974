/*
 * Checks Converters.ConvertSeverity, which turns the index of the checked severity button into a
 * NotificationSeverity ordinal. Indexes 0 to 3 give High, Medium, Low and Info in that order, and
 * -1, for no button checked, also gives Info.
 */
package com.syronor.minder.Main.UI.MainFragments.FragmentHelper;

import static org.junit.Assert.assertEquals;

import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {

    @Test
    public void everySeverityButtonAndNoneCheckedMapToTheirSeverity() {
        // The severity groups list High, Medium, Low, Info; Critical is left to panic alarms.
        assertEquals(NotificationSeverity.High.ordinal(), Converters.ConvertSeverity(0));
        assertEquals(NotificationSeverity.Medium.ordinal(), Converters.ConvertSeverity(1));
        assertEquals(NotificationSeverity.Low.ordinal(), Converters.ConvertSeverity(2));
        assertEquals(NotificationSeverity.Info.ordinal(), Converters.ConvertSeverity(3));
        // Nothing checked.
        assertEquals(NotificationSeverity.Info.ordinal(), Converters.ConvertSeverity(-1));
    }
}
