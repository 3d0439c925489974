/*
 * Shared contract for the transports built by fCommunications: one Bundle-based send call.
 */
package com.syronor.minder.common.communication.interfaces;

import android.os.Bundle;

public interface iCommunications {
    Bundle SendData(Bundle dataBundle, Bundle settingsBundle);
}
