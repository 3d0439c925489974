/*
 * Lists the three channels fCommunications.getComm can build a transport object for.
 */
package com.syronor.minder.common.communication.enumeration;

public enum eCommType {
    WiFI,
    GSM,
    SMS
}
