/*
 * Exercises the Locate screen against the stub server. openLocate walks from the main screen into
 * the container and waits for the group list. The tests then pick or search members and follow the
 * intent to UserLocationUI, whose map is checked for a marker and an accuracy circle.
 * LocateFragment holds its fetched groups in a static field, so newProcess empties it before each
 * test, and the last test relies on that field keeping groups across two openings. Waits mix real
 * sleeps, for work outside the main looper, with idling the paused main looper.
 */
package com.syronor.minder.Main.UI.MainFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.syronor.minder.Communication.UI.UserLocationUI;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.Utilities.UserGroupModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocateFragmentTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fragment keeps the last groups it fetched for the life of the process, and each test here
     * is a new app in the same JVM: start with none, as a new process does, so the list shown is
     * the one this server sends.
     */
    @Before
    public void newProcess() throws Exception {
        Field groups = LocateFragment.class.getDeclaredField("userGroups");
        groups.setAccessible(true);
        groups.set(null, new ArrayList<UserGroupModel>());
    }

    @Test
    public void aColleagueChosenFromTheGroupsIsShownOnTheMap() throws Exception {
        ExpandableListView list = openLocate();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Field Team", groupName(list, 0));
        assertEquals("Depot Staff", groupName(list, 1));

        // Depot Staff: Alice Walker, Carol Quinn.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Flat positions count group rows plus the rows of expanded groups. With Field Team
        // collapsed and Depot Staff open, the rows are Field Team 0, Depot Staff 1, Alice 2 and
        // Carol 3, so carol is 3.
        int carol = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        // getChildAt takes an index among the rows on screen, so the first visible position is
        // subtracted from the flat position.
        TextView row = list.getChildAt(carol - list.getFirstVisiblePosition()).findViewById(R.id.locate_expandable_user_textView);
        assertEquals("Carol Quinn", row.getText().toString());
        list.performItemClick(row, carol, list.getItemIdAtPosition(carol));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UserLocationUI.class.getName(), intent.getComponent().getClassName());
        UserLocationUI map = Robolectric.buildActivity(UserLocationUI.class, intent).setup().get();
        // A one-element array lets the callback lambda store the map, since a lambda cannot assign
        // a local variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.UserLocationMap))
                .getMapAsync(drawn -> googleMap[0] = drawn);
        // Idling delivers the getMapAsync callback, along with whatever the activity drew on the
        // map before it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, googleMap[0].getMarkers().size());
        Marker marker = googleMap[0].getMarkers().get(0);
        assertEquals("Carol Quinn", marker.getTitle());
        assertEquals(53.2707, marker.getPosition().latitude, 0);
        assertEquals(-9.0568, marker.getPosition().longitude, 0);
        assertTrue(marker.isInfoWindowShown());
        // The radius of 30 matches the third comma-separated value of a location in the form the
        // next test uses.
        assertEquals(30, googleMap[0].getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void aColleagueWithAnUnreadableLocationIsNotShownAtThePlaceOfTheOneBefore() {
        // The first screen, for a readable location with three values, is opened only so that
        // anything it leaves behind is in place when the second screen opens with just two values.
        Robolectric.buildActivity(UserLocationUI.class, new Intent(app, UserLocationUI.class).putExtra(UserLocationUI.MAP_USER,
                "{\"Name\":\"Carol Quinn\",\"LastKnownLocation\":\"53.2707,-9.0568,30\"}")).setup();
        UserLocationUI map = Robolectric.buildActivity(UserLocationUI.class, new Intent(app, UserLocationUI.class).putExtra(UserLocationUI.MAP_USER,
                "{\"Name\":\"Dave Doyle\",\"LastKnownLocation\":\"53.2707,-9.0568\"}")).setup().get();
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.UserLocationMap))
                .getMapAsync(drawn -> googleMap[0] = drawn);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(googleMap[0].getMarkers().isEmpty());
        assertTrue(googleMap[0].getCircles().isEmpty());
        // With no usable location, the button for opening the location elsewhere starts nothing.
        map.findViewById(R.id.OpenUserLocationInMaps).performClick();
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void searchNarrowsTheGroupsAndAMemberWithoutALocationOpensNoMap() throws Exception {
        ExpandableListView list = openLocate();

        ((SearchView) list.getRootView().findViewById(R.id.locate_searchview)).setQuery("bob", false);
        // Sleeping as well as idling gives work outside the main looper time to finish. The loop
        // stops once one group remains, or after 100 rounds of 100 ms, about 10 s.
        for (int i = 0; i < 100 && list.getExpandableListAdapter().getGroupCount() != 1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Field Team", groupName(list, 0));
        assertTrue(list.isGroupExpanded(0));

        // Field Team: Alice Walker, Bob Byrne, who has reported no location yet.
        int bob = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // Field Team is expanded, as asserted above, so its rows are Field Team 0, Alice 1 and Bob
        // 2, which makes bob 2.
        list.performItemClick(null, bob, list.getItemIdAtPosition(bob));
        shadowOf(Looper.getMainLooper()).idle();
        // A click on a member with no location starts no screen and shows no toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aColleagueShownBeforeTheServerSendsNoGroupsStillOpensOnTheMap() throws Exception {
        openLocate();
        // Locks the server's shared state object while its groups are cleared.
        synchronized (session.server.state) {
            session.server.state.Groups.clear();
        }
        // Opened again, the list shows the groups held so far while the server now sends none.
        ExpandableListView list = openLocate();
        // The list already holds the earlier groups, so openLocate's wait ends at once. These
        // fixed 2 s of sleeping and idling give the server's empty reply time to arrive before the
        // list is used.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        int carol = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        // Drops any intents still queued from the two openings, so the next one read comes from
        // this click.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, carol, list.getItemIdAtPosition(carol));
        assertEquals(UserLocationUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the main screen, presses Locate and waits for the groups the server sends.
     */
    private ExpandableListView openLocate() throws InterruptedException {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_locate).performClick();
        Intent intent;
        // Pops started intents until the container's one appears; assertNotNull fails the test if
        // the queue runs out first.
        do {
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(intent);
        } while (!intent.getComponent().getClassName().equals(MinderMainContainerUI.class.getName()));
        MinderMainContainerUI container = Robolectric.buildActivity(MinderMainContainerUI.class, intent).setup().get();

        ExpandableListView list = container.findViewById(R.id.locate_expandable_listview);
        // Waits up to 100 rounds of 100 ms, about 10 s, for a first group to appear, and does not
        // wait at all if the list already has groups.
        for (int i = 0; i < 100 && list.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static String groupName(ExpandableListView list, int group) {
        return ((UserGroupModel) list.getExpandableListAdapter().getGroup(group)).Name;
    }
}
