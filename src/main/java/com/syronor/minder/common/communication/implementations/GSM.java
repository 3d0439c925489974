/*
 * Transport that fCommunications returns for the GSM channel on connected mobile data; SendData
 * returns null.
 */
package com.syronor.minder.common.communication.implementations;

import android.os.Bundle;

import com.syronor.minder.common.communication.interfaces.iCommunications;

public class GSM implements iCommunications {
    @Override
    public Bundle SendData(Bundle requestBundle, Bundle responseBundle) {
        //TODO: To implement GSM Communication
        return null;
    }
}
