/*
 * Checks GetFields' reflection helpers on BuildConfig and NotificationSeverity: public static
 * values filtered by the requested type, and an enum's names.
 */
package com.syronor.utilities.generalUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syronor.minder.BuildConfig;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class GetFieldsTest {

    /**
     * Both sides become HashSets, so the order in which reflection yields the fields does not
     * matter.
     */
    @Test
    public void readsThePublicStaticValuesOfOneTypeAndTheNamesOfAnEnum() throws Exception {
        // BuildConfig also holds a boolean and an int, which are left out.
        assertEquals(new HashSet<>(Arrays.asList(BuildConfig.APPLICATION_ID, BuildConfig.BUILD_TYPE, BuildConfig.VERSION_NAME)),
                new HashSet<>(GetFields.getPublicStaticFieldsValues(BuildConfig.class, String.class)));

        assertArrayEquals(new String[]{"Critical", "High", "Medium", "Low", "Info"},
                GetFields.getEnumNameValues(NotificationSeverity.class));
    }

    @Test
    public void readsIntConstantsWhenAskedForIntegers() throws Exception {
        // Asking for Integer must still pick up the primitive int VERSION_CODE, and only it, as
        // the expected list has one element.
        assertEquals(Arrays.asList((Object) BuildConfig.VERSION_CODE),
                GetFields.getPublicStaticFieldsValues(BuildConfig.class, Integer.class));
    }
}
