/*
 * Drives a photo alarm from the main screen's media button, with a camera activity registered for
 * the capture intent. The test cancels one capture, then completes a second by serving photo bytes
 * at the output Uri the app put in its intent. It picks Medium and sends, then checks that the
 * server's event holds those bytes as its single blob, tied to the event's first link.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RadioButton;

import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {

    @Rule
    public ServerSession session = new ServerSession();

    @Test
    public void photoFromTheCameraIsUploadedAndLinkedToTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A camera app is installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Robolectric's PackageManager resolves no activity for ACTION_IMAGE_CAPTURE unless one is
        // added, so this ResolveInfo makes a camera appear to be installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_media).performClick();
        Activity container = Robolectric.buildActivity(MinderMainContainerUI.class,
                AlarmSteps.started(MinderMainContainerUI.class, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        container.findViewById(R.id.main_button_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Send stays off until the camera returns a photo; a cancelled capture leaves it off.
        ShadowActivity shadow = shadowOf(container);
        container.findViewById(R.id.photo_capture_button).performClick();
        // getNextStartedActivityForResult yields the capture request the button made, and
        // receiveResult hands it back to the activity with the given result code.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(container.findViewById(R.id.send_photo_alert).isEnabled());

        // The camera writes its photo where the app asked for it.
        container.findViewById(R.id.photo_capture_button).performClick();
        // The app's capture intent carries an output Uri in EXTRA_OUTPUT. The photo is registered
        // at that Uri so the app can open it through the content resolver.
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        shadowOf(app.getContentResolver()).registerInputStream(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(photo));
        // The result carries no data intent, so the photo can only reach the app through the
        // output Uri.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(container.findViewById(R.id.send_photo_alert).isEnabled());

        ((RadioButton) container.findViewById(R.id.photo_severity_medium)).setChecked(true);
        container.findViewById(R.id.send_photo_alert).performClick();
        AlarmSteps.sendFromCountdown();

        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals("Response.Notifications.PhotoAlarm", event.EventType);
        assertEquals(app.getString(R.string.dialog_photo_message), event.Description);
        assertEquals("Medium", event.Severity);
        assertEquals(1, event.Blobs.size());
        assertEquals(event.Links.get(0), event.Blobs.get(0).Identifier);
        // The uploaded blob matches the registered bytes exactly, so the photo left the Uri
        // unaltered.
        assertArrayEquals(photo, event.Blobs.get(0).Data);
    }
}
