/*
 * Transport that fCommunications returns for the WiFi channel on a connected WiFi network;
 * SendData returns null.
 */
package com.syronor.minder.common.communication.implementations;

import android.os.Bundle;

import com.syronor.minder.common.communication.interfaces.iCommunications;

public class WiFi implements iCommunications {
    @Override
    public Bundle SendData(Bundle requestBundle, Bundle responseBundle) {
        //TODO: To implement WiFi Communication
        return null;
    }
}
