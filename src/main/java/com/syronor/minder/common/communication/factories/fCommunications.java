/*
 * Picks a transport object for the requested channel after checking the device's active network
 * through ConnectivityManager. WiFi and GSM objects are returned only when the active network has
 * the matching type and is connected; otherwise a warning is logged and null is returned, so
 * callers must check the result.
 */
package com.syronor.minder.common.communication.factories;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syronor.minder.common.communication.enumeration.eCommType;
import com.syronor.minder.common.communication.implementations.GSM;
import com.syronor.minder.common.communication.implementations.SMS;
import com.syronor.minder.common.communication.implementations.WiFi;
import com.syronor.minder.common.communication.interfaces.iCommunications;
import com.syronor.utilities.loggerUtility.Logger;

public class fCommunications {

    public static iCommunications getComm(Context context, eCommType commType){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network every channel, SMS included, yields null.
        if(activeNetwork != null) {
            switch (commType) {
                case WiFI:
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected())
                        return new WiFi();
                    else
                        Logger.LogWarning("WiFi is disabled!");
                    break;
                case GSM:
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected())
                        return new GSM();
                    else
                        Logger.LogWarning("GSM is disabled!");
                    break;
                // SMS is returned whenever any active network exists, whatever its type or
                // connection state.
                case SMS:
                    return new SMS();
                default:
                    break;
            }
        }
        return null;
    }
}
