package com.syronor.minder.PanicButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.PanicButton.Receivers.BluetoothStateReceiver;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPanicButtonTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aKeyPressOnThePairedButtonOpensTheManDownCountdown() {
        Settings settings = new Settings(app);
        settings.setPhysicalPanicButtonAddress(ADDRESS);
        settings.setPhysicalPanicButtonEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // No link left from earlier tests in this process.
        BluetoothPanicButton.getInstance(app).CloseConnection(false);

        // The scheduled reconnection fires and the app connects to the button.
        app.sendBroadcast(new Intent(app, BluetoothStateReceiver.class)
                .setAction(BluetoothStateReceiver.ScheduledReconnectionAction));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);

        // The button comes in range with its services; the app unlocks it and turns on key presses.
        ShadowBluetoothGatt button = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fffffff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fffffff5"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fffffff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic keyPress = new BluetoothGattCharacteristic(uuid("fffffff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        keyPress.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(keyPress);
        button.addDiscoverableService(service);
        button.allowCharacteristicNotification(keyPress);
        button.notifyConnection(ADDRESS);
        assertTrue(BluetoothPanicButton.getInstance(app).isEnabled());

        // Robolectric has no way for a device to notify, so the key-press notifications go to the
        // callback the app gave the GATT link, as the Bluetooth stack would send them.
        // A release (first byte not 0) raises nothing; a press does.
        keyNotification(gatt, keyPress, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        keyNotification(gatt, keyPress, 0);

        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("Panic Button: Man-Down!", countdown.getStringExtra("type"));
        assertEquals(NotificationSeverity.Critical.ordinal(), countdown.getIntExtra("severity", -1));

        // With the button switched off in the settings, its presses are ignored.
        settings.setPhysicalPanicButtonEnabled(false);
        keyNotification(gatt, keyPress, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        BluetoothPanicButton.getInstance(app).CloseConnection(false);
    }

    @Test
    public void aLinkThatDropsBeforeItsSetupIsClosed() {
        Settings settings = new Settings(app);
        settings.setPhysicalPanicButtonAddress(ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothPanicButton.getInstance(app).CloseConnection(false);

        assertTrue(BluetoothPanicButton.getInstance(app).CreateConnection());
        ShadowBluetoothGatt link = shadowOf(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0));
        // The button goes out of range while its services are still being looked for.
        link.notifyConnection(ADDRESS);
        link.notifyDisconnection(ADDRESS);

        assertTrue(link.isClosed());
        BluetoothPanicButton.getInstance(app).CloseConnection(false);
    }

    @Test
    public void aScanAskedForWhileBluetoothIsOffFindsNothing() {
        // Bluetooth off, and no scanning allowed while it is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BluetoothPanicButton.getInstance(app).CloseConnection(false);
        BluetoothPanicButton button = BluetoothPanicButton.getInstance(app);

        button.StartScan();
        button.StopScan();

        assertTrue(button.getDevices().isEmpty());
        assertFalse(button.isEnabled());
        button.CloseConnection(false);
    }

    /**
     * A notification of the key-press characteristic, handed over as the stack does: value set,
     * then the link's callback called.
     */
    private static void keyNotification(BluetoothGatt gatt, BluetoothGattCharacteristic keyPress, int firstByte) {
        byte[] value = {(byte) firstByte};
        keyPress.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keyPress, value);
    }

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + "-00f7-4000-b000-000000000000");
    }
}
