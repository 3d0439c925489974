/*
 * Holds a named, identified blob whose payload is kept as Base64 text. Byte-array input is encoded
 * on the way in, while the String constructor stores the text as given. ID starts at 0.
 */
package com.syronor.minder.Utilities.Connection.Model.EventModel;

import android.util.Base64;

import com.syronor.utilities.loggerUtility.Logger;

public class DataBlobModel {
    @SuppressWarnings("unused")
    public String Name;
    @SuppressWarnings("unused")
    public String BlobDataB64; //Base 64 data.
    @SuppressWarnings("unused")
    public int ID = 0;
    @SuppressWarnings("unused")
    public String Identifier;

    public DataBlobModel(String Identifier, String Name, String BlobDataB64) {
        this.Identifier = Identifier;
        this.Name = Name;
        this.BlobDataB64 = BlobDataB64;
    }

    public DataBlobModel(String Identifier, String Name, byte[] byteData) {
        this.Identifier = Identifier;
        this.Name = Name;
        this.BlobDataB64 = validateBlobData(byteData);
    }

    public void setBlobDataB64(byte[] data) {
        this.BlobDataB64 = validateBlobData(data);
    }

    /**
     * Null or empty input returns an empty string without encoding. An encoding failure is logged
     * and also yields the empty string. NO_WRAP keeps the result on one line with no line breaks.
     */
    private String validateBlobData(byte[] data) {
        String result = "";
        if (data == null) {
            return "";
        }

        if (data.length == 0) {
            return "";
        }
        try {
            result = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.LogError("Invalid blob data.", e);
        }
        return result;
    }
}
