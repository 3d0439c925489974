/*
 * Static entry points that each turn one app request into a server call. Most methods build a new
 * WebConnect on the server address from Settings, pass the request through and return its result,
 * keeping no state between calls. The on-premises uploads read a whole file or content Uri into
 * memory, wrap the bytes in a DataBlobModel with a random name, and return null after logging a
 * read failure. Credential and lone worker lookups unwrap an APIResponse and fall back to a
 * default instead of throwing, while the plain delegating methods let WebConnect exceptions reach
 * the caller.
 */
package com.syronor.minder.common.communication.controllers;

import android.content.Context;
import android.net.Uri;

import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.DeviceReadingModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceStateModel;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.DataBlobModel;
import com.syronor.minder.Utilities.Connection.Model.EventModel.EventModel;
import com.syronor.minder.Utilities.Connection.Model.LWConfigModelGroup;
import com.syronor.minder.Utilities.Connection.Polling.PollingMechanism;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class ComController {
    /**
     * Each of these public strings holds the same text as its own name.
     */
    public static String USER_ACCESS_CREDENTIALS = "USER_ACCESS_CREDENTIALS";
    public static String IS_CONNECTED = "IS_CONNECTED";


    public static String COMMS_CONNECTED_ACTION = "COMMS_CONNECTED_ACTION";
    public static String COMMS_CREDENTIALS_ACTION = "COMMS_CREDENTIALS_ACTION";
    public static String COMMS_LW_STATE_ACTION = "COMMS_LW_STATE_ACTION";

    /**
     * Returns whatever AddNewEvent returns; this method and both Azure upload methods below do no
     * error handling of their own.
     */
    public static String SendEvent(Context context, EventModel eventModel){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.AddNewEvent(eventModel);
    }

    public static String UploadFile(Context context, String path){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.uploadFileAzure(path);
    }

    public static String UploadFileUri(Context context, Uri path){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.uploadFileAzureUri(path);
    }

    /**
     * Reads the file at filePath fully into memory and uploads it as a data blob, returning the
     * upload result, or null if the file is missing or can't be read.
     */
    public static String UploadFileOnPrem(Context context, String filePath){
        try {

                //To cut off file name from file path string
                int startIndex = filePath.lastIndexOf("/")+1;
                String fileName = filePath.substring(startIndex);

                //To get file in bytes, File class will be used
                File file = new File(filePath);
                byte[] b;
                // The file is closed once read, whether or not the read succeeds.
                try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                    // The array is sized to the file's length so readFully fills it exactly; if
                    // fewer bytes remain it throws EOFException, which the IOException handler
                    // below logs.
                    b = new byte[(int)f.length()];
                    f.readFully(b);
                }

            //To prepare request data body
            DataBlobModel blobModel = new DataBlobModel("Response.Minder."+ UUID.randomUUID().toString(), fileName, b);

            //API request will be created here
            WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
            return connection.uploadDataBlob(blobModel);

        } catch (FileNotFoundException e) {
            Logger.LogError("File not found.", e);
        } catch (IOException ioExp) {
            Logger.LogError("Error converting file to byte array.", ioExp);
        }
        return null;
    }

    /**
     * Copies an InputStream to its end in 1024-byte chunks and returns every byte read; it does
     * not close the input stream, which stays the caller's job. Example: a 2500-byte stream might
     * arrive as reads of 1024, 1024 and 452, each writing exactly len bytes, and -1 ends the loop.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        try {
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } finally {
            try { byteBuffer.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Same flow as UploadFileOnPrem but reads through the ContentResolver, so it accepts content
     * Uris; openInputStream throws FileNotFoundException when the Uri can't be opened.
     */
    public static String UploadFileOnPremUri(Context context, Uri filePath){
        try {

            final byte[] b;
            // The stream is closed once read, whether or not the read succeeds.
            try (InputStream iStream = context.getContentResolver().openInputStream(filePath)) {
                b = getBytes(iStream);
            }

            //To prepare request data body
            String fileName = "MinderPhoto.jpeg";
            DataBlobModel blobModel = new DataBlobModel("Response.Minder."+ UUID.randomUUID().toString(), fileName, b);

            //API request will be created here
            WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
            return connection.uploadDataBlob(blobModel);

        } catch (FileNotFoundException e) {
            Logger.LogError("File not found.", e);
        } catch (IOException ioExp) {
            Logger.LogError("Error converting file to byte array.", ioExp);
        }
        return null;
    }

    /**
     * Returns the server's credential data as a string, or "[]" when the call fails, returns no
     * data, or throws; the result is never null.
     */
    public static String GetAccessCredentials(Context context){
        String strCredentials = "[]";
        try{
            Logger.LogDebug("Fetching user credentials.");
            WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
            APIResponse resp = connection.GetUserCredentials();
            if(resp.Success){
                if(resp.Data != null) {
                    strCredentials = resp.Data;
                }
            }
            else{
                Logger.LogError("Failed to get user credentials.");
            }
        }
        catch (Exception ex){
            Logger.LogError("Error on fetching user credentials.", ex);
        }
        return strCredentials;
    }


    /**
     * Deserializes the response's JSON into an LWConfigModelGroup with Gson and returns its state;
     * on failure, a null Data field or any exception it returns Unchanged instead.
     */
    public static LWConfigModelGroup.LoneWorkerState GetLoneWorkerState(Context context, String appInstallId){
        try{
            Logger.LogDebug("Getting lone worker configuration...");
            WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
            APIResponse resp = connection.GetLoneWorkerConfig(appInstallId);
            if(resp.Success){
                if(resp.Data != null) {
                    Gson gson = new Gson();
                    LWConfigModelGroup configGroup = gson.fromJson(resp.Data, LWConfigModelGroup.class);
                    Logger.LogDebug("Successful call. LW state: " + configGroup.getLWState().name());
                    return configGroup.getLWState();
                }
            }
            else{
                // The server's message is logged only when it is present and non-empty.
                if(resp.ResponseMessage != null && !resp.ResponseMessage.isEmpty()){
                    Logger.LogError("Failed to get lone worker configuration: " + resp.ResponseMessage);
                }
                else {
                    Logger.LogError("Failed to get lone worker configuration.");
                }
            }
        }
        catch (Exception ex){
            Logger.LogError("Error on getting lone worker configuration.", ex);
        }
        return LWConfigModelGroup.LoneWorkerState.Unchanged;
    }


    /**
     * This and the boolean methods below each return the WebConnect call's result unchanged, using
     * a new connection per call.
     */
    public static boolean UpdateDeviceState(Context context, DeviceStateModel deviceStateModel){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.UpdateDeviceState(deviceStateModel);
    }

    public static boolean AddDeviceReading(Context context, DeviceReadingModel deviceReadingModel){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.AddDeviceReading(deviceReadingModel);
    }

    /**
     * Works through the shared PollingMechanism instance rather than a WebConnect, and reports no
     * result to the caller.
     */
    public static void GetMessagesFromServer(Context context){
        PollingMechanism pMech = PollingMechanism.getInstance(context);
        pMech.DownloadMessages();
    }

    public static boolean SendLWConfig(Context context){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.SendLWConfig();
    }

    public static boolean SendLWDeviceResponse(Context context, LWDeviceResponseEnum responseEnum, String eventId){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.SendLWDeviceResponse(responseEnum, eventId);
    }
    public static boolean CheckLoneworkerGroup(Context context, LWDeviceResponseEnum responseEnum, String eventId){
        WebConnect connection = new WebConnect(context, new Settings(context).getServerAddress());
        return connection.CheckLoneworkerGroup(responseEnum, eventId);
    }
}
