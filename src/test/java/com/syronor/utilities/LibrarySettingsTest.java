/*
 * Writes a float through a LibrarySettings instance and reads it back through the static getter,
 * keyed by a class and a name; a key never written reads as Float.MIN_VALUE.
 */
package com.syronor.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibrarySettingsTest {

    @Test
    public void aStoredSettingIsReadBackAndAnUnsetOneReadsAsUnset() {
        // The value is stored under this test class plus the name, so other classes' keys cannot
        // collide with it.
        LibrarySettings.getInstance(RuntimeEnvironment.getApplication()).setFloat(LibrarySettingsTest.class, "THRESHOLD", 2.5f);

        // The delta of 0 asks for exactly 2.5, which a float represents without rounding.
        assertEquals(2.5f, LibrarySettings.getFloat(LibrarySettingsTest.class, "THRESHOLD"), 0);
        // Float.MIN_VALUE is the mark of an unset value that the settings' readers test for.
        assertEquals(Float.MIN_VALUE, LibrarySettings.getFloat(LibrarySettingsTest.class, "UNSET"), 0);
    }
}
