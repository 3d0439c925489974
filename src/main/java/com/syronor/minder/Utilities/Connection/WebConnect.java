package com.syronor.minder.Utilities.Connection;

import android.content.Context;
import android.net.Uri;

import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.API.APIStrings;
import com.syronor.minder.Utilities.Connection.Model.DeviceInformationModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceReadingModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceStateModel;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.DataBlobModel;
import com.syronor.minder.Utilities.Connection.Model.EventModel.EventModel;
import com.syronor.minder.Utilities.Connection.Model.GDPRModel;
import com.syronor.minder.Utilities.Connection.Model.LWConfigModel;
import com.syronor.minder.Utilities.Connection.Model.LWDeviceResponseModel;
import com.syronor.minder.Utilities.Connection.Model.LoginModel;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.networkingUtilities.https.dataTransferMethods.HttpsConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * The app's client for its server. Paths from APIStrings are appended to the server address, and
 * every api/ call but Register and AcceptInvitation carries the bearer token. No method throws:
 * a failed call gives an APIResponse with Success false, false, a text other than "true", or null
 * for an upload.
 */
public class WebConnect {
    /**
     * Token endpoint, relative to the server address like the api/ paths.
     */
    private static final String TOKEN_PATH = "token";

    /**
     * Shared by every instance, because the instance that logs on is not the one whose token
     * RegisterDeviceTask saves. Seeded from Settings while empty. Guarded by TokenLock, so
     * concurrent calls refresh an expired token only once.
     */
    private static final Object TokenLock = new Object();
    private static String AccessToken = "";
    private static Date TokenExpiration = new Date(0);
    private static String RefreshToken = "";

    /**
     * Start of the last successful comms poll in this process; null before the first one.
     */
    private static DateTime LastCommsPoll;

    private final Context ctx;
    private final Settings settings;
    private final String ServerAddress;
    private final Gson gson = new Gson();

    public WebConnect(Context context, String serverAddress) {
        this.ctx = context;
        this.settings = new Settings(context);
        this.ServerAddress = WithSlash(serverAddress);

        synchronized (TokenLock) {
            if (AccessToken.isEmpty()) {
                AccessToken = settings.getAccessToken();
                TokenExpiration = settings.getExpiryDate();
                RefreshToken = settings.getRefreshToken();
            }
        }
    }

    //  ----------------------------------------------------------------------------------
    //      Tokens
    //  ----------------------------------------------------------------------------------

    /**
     * Password grant. On failure Error holds the server's error_description (or error), which the
     * login screen shows.
     */
    public LoginModel Logon(String userName, String password) {
        return RequestToken(APIStrings.APILoginString, userName, password);
    }

    public String getAccessToken() {
        synchronized (TokenLock) {
            return AccessToken;
        }
    }

    public Date getTokenExpiration() {
        synchronized (TokenLock) {
            return TokenExpiration;
        }
    }

    public String getRefreshToken() {
        synchronized (TokenLock) {
            return RefreshToken;
        }
    }

    /**
     * Posts a token request form to the token endpoint and keeps the answer's tokens. The values
     * are URL-encoded, since the templates insert them as given.
     */
    private LoginModel RequestToken(String formTemplate, String... values) {
        try {
            Object[] encodedValues = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                encodedValues[i] = URLEncoder.encode(values[i], "UTF-8");
            }

            // A connection of its own, so the form content type cannot stick to JSON calls.
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            HttpsConnection connection = NewConnection();
            connection.setHeaders(headers);

            JsonObject answer = (JsonObject) new JsonParser().parse(
                    connection.POST(ServerAddress + TOKEN_PATH, String.format(formTemplate, encodedValues)));

            if (answer.has("access_token")) {
                synchronized (TokenLock) {
                    AccessToken = answer.get("access_token").getAsString();
                    TokenExpiration = new Date(System.currentTimeMillis() + answer.get("expires_in").getAsLong() * 1000L);
                    // A server may keep the old refresh token and send none.
                    if (answer.has("refresh_token")) {
                        RefreshToken = answer.get("refresh_token").getAsString();
                    }
                }
                return new LoginModel(true, null);
            }

            String error = answer.has("error_description") ? answer.get("error_description").getAsString()
                    : answer.has("error") ? answer.get("error").getAsString() : null;
            Logger.LogWarning("Token request refused: " + error);
            return new LoginModel(false, error);
        } catch (Exception e) {
            Logger.LogError("Token request failed.", e);
            return new LoginModel(false, e.getMessage());
        }
    }

    /**
     * The access token for a bearer call. Once the expiry has passed it is refreshed first, and
     * the new tokens are saved in Settings. A failed refresh leaves the old token, so the call
     * fails at the server.
     */
    private String BearerToken() {
        synchronized (TokenLock) {
            if (!new Date().before(TokenExpiration) && !RefreshToken.isEmpty()) {
                Logger.LogDebug("Access token expired. Refreshing...");
                if (RequestToken(APIStrings.APIRefreshTokenString, RefreshToken).Success) {
                    settings.setAccessToken(AccessToken);
                    settings.setExpiryDate(TokenExpiration);
                    settings.setRefreshToken(RefreshToken);
                }
            }
            return AccessToken;
        }
    }

    //  ----------------------------------------------------------------------------------
    //      Account
    //  ----------------------------------------------------------------------------------

    public APIResponse GetSites() {
        return Get(ServerAddress, true, APIStrings.APIGetSites);
    }

    public APIResponse GetLicensedComponents(int siteId) {
        return Get(ServerAddress, true, APIStrings.APILicensedComponents, siteId);
    }

    public APIResponse GetUserInfo() {
        return Get(ServerAddress, true, APIStrings.APIGetUserInfo);
    }

    public APIResponse GetUserGroups() {
        return Get(ServerAddress, true, APIStrings.APIGetUserGroups);
    }

    public APIResponse GetUserCredentials() {
        return Get(ServerAddress, true, APIStrings.APIGetUserCredentials);
    }

    public APIResponse DidUserAgreeToGDPR() {
        return Get(ServerAddress, true, APIStrings.APIDidUserAgreeToGDPR);
    }

    public boolean UpdateGDPR() {
        return Post(ServerAddress, true, APIStrings.APIUpdateGDPR, gson.toJson(new GDPRModel(true))).Success;
    }

    /**
     * Anonymous, sent to the server the invitation names rather than the stored one.
     */
    public APIResponse AcceptInvitation(String serverUrl, String uid) {
        return Get(WithSlash(serverUrl), false, APIStrings.APIInvite, uid);
    }

    /**
     * Anonymous; json is a serialized UserRegistrationModel.
     */
    public APIResponse Register(String serverUrl, String json) {
        return Post(WithSlash(serverUrl), false, APIStrings.APIRegister, json);
    }

    //  ----------------------------------------------------------------------------------
    //      Device
    //  ----------------------------------------------------------------------------------

    /**
     * The path has a slot for the serial only, so siteId is not sent.
     */
    public APIResponse GetDevice(String serial, int siteId) {
        return Get(ServerAddress, true, APIStrings.APIGetDevice, serial);
    }

    public boolean AddDevice(DeviceModel deviceModel) {
        return Post(ServerAddress, true, APIStrings.APIAddDevice, gson.toJson(deviceModel)).Success;
    }

    public boolean UpdateDeviceInformation(DeviceInformationModel deviceInformationModel) {
        return Post(ServerAddress, true, APIStrings.APIUpdateDeviceInformation, gson.toJson(deviceInformationModel)).Success;
    }

    public boolean UpdateDeviceState(DeviceStateModel deviceStateModel) {
        return Post(ServerAddress, true, APIStrings.APIUpdateDeviceState, gson.toJson(deviceStateModel)).Success;
    }

    public boolean AddDeviceReading(DeviceReadingModel deviceReadingModel) {
        return Post(ServerAddress, true, APIStrings.APIAddReading, gson.toJson(deviceReadingModel)).Success;
    }

    /**
     * Push topics need the push service, which has no server here; messages arrive by polling
     * (GetCommsUpdates) instead.
     */
    public void SubscribeWithDeviceID(int deviceId) {
        Logger.LogDebug("No push subscription for device " + deviceId + ". Messages are polled.");
    }

    public void SubscribeWithSite(int siteId) {
        Logger.LogDebug("No push subscription for site " + siteId + ". Messages are polled.");
    }

    //  ----------------------------------------------------------------------------------
    //      Events and media
    //  ----------------------------------------------------------------------------------

    /**
     * Returns "true" when the server took the event, otherwise the server's message.
     */
    public String AddNewEvent(EventModel eventModel) {
        APIResponse response = Post(ServerAddress, true, APIStrings.APIAddEvent, gson.toJson(eventModel));
        return response.Success ? "true" : String.valueOf(response.ResponseMessage);
    }

    /**
     * No storage account exists, so files are uploaded as data blobs. Returns the blob's
     * identifier, or null on failure.
     */
    public String uploadFileAzure(String filePath) {
        return ComController.UploadFileOnPrem(ctx, filePath);
    }

    public String uploadFileAzureUri(Uri fileUri) {
        return ComController.UploadFileOnPremUri(ctx, fileUri);
    }

    /**
     * Returns the identifier the blob was stored under, which events link to, or null when the
     * server did not take it.
     */
    public String uploadDataBlob(DataBlobModel dataBlobModel) {
        APIResponse response = Post(ServerAddress, true, APIStrings.APIUploadBlobData, gson.toJson(dataBlobModel));
        return response.Success ? dataBlobModel.Identifier : null;
    }

    //  ----------------------------------------------------------------------------------
    //      Lone worker
    //  ----------------------------------------------------------------------------------

    public APIResponse GetLoneWorkerConfig(String id) {
        return Get(ServerAddress, true, APIStrings.APIGetLoneWorkerConfig, id);
    }

    public boolean SendLWConfig() {
        return Post(ServerAddress, true, APIStrings.APISentLWConfig, new LWConfigModel(ctx).toJson()).Success;
    }

    public boolean SendLWDeviceResponse(LWDeviceResponseEnum status, String gps) {
        return Post(ServerAddress, true, APIStrings.APISentLWDeviceResponse, new LWDeviceResponseModel(ctx, status, gps).toJson()).Success;
    }

    public boolean CheckLoneworkerGroup(LWDeviceResponseEnum status, String gps) {
        return Post(ServerAddress, true, APIStrings.APICheckLoneworkerGroup, new LWDeviceResponseModel(ctx, status, gps).toJson()).Success;
    }

    //  ----------------------------------------------------------------------------------
    //      Comms
    //  ----------------------------------------------------------------------------------

    /**
     * Asks for the comms sent since the last successful poll in this process; the first poll
     * looks one communication interval back.
     */
    public APIResponse GetCommsUpdates(int siteId) {
        DateTime pollTime = new DateTime(DateTimeZone.UTC);
        DateTime fromTime = LastCommsPoll != null ? LastCommsPoll : pollTime.minusSeconds(settings.getCommunicationInterval());

        APIResponse response = Get(ServerAddress, true, APIStrings.APIGetCommsUpdates, siteId, fromTime.toString());
        if (response.Success) {
            LastCommsPoll = pollTime;
        }
        return response;
    }

    //  ----------------------------------------------------------------------------------
    //      Requests
    //  ----------------------------------------------------------------------------------

    /**
     * Empty certificate and host lists keep the platform's trust and hostname checks. A new
     * connection per request, because HttpsConnection keeps merging headers into its first table.
     */
    private HttpsConnection NewConnection() throws IOException {
        return new HttpsConnection(new ArrayList<InputStream>(), new ArrayList<String>());
    }

    private HttpsConnection NewConnection(boolean authorized) throws IOException {
        HttpsConnection connection = NewConnection();
        if (authorized) {
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("Authorization", "Bearer " + BearerToken());
            connection.setHeaders(headers);
        }
        return connection;
    }

    /**
     * GET server + path, with the query values URL-encoded into the path's slots.
     */
    private APIResponse Get(String server, boolean authorized, String path, Object... queryValues) {
        String url = server + path;
        try {
            Object[] encodedValues = new Object[queryValues.length];
            for (int i = 0; i < queryValues.length; i++) {
                encodedValues[i] = URLEncoder.encode(String.valueOf(queryValues[i]), "UTF-8");
            }
            url = server + String.format(path, encodedValues);

            return new APIResponse(NewConnection(authorized).GET(url));
        } catch (Exception e) {
            Logger.LogError("Request failed: GET " + url, e);
            return Failed(e);
        }
    }

    /**
     * POST a JSON body to server + path.
     */
    private APIResponse Post(String server, boolean authorized, String path, String json) {
        String url = server + path;
        try {
            return new APIResponse(NewConnection(authorized).POST(url, json));
        } catch (Exception e) {
            Logger.LogError("Request failed: POST " + url, e);
            return Failed(e);
        }
    }

    private static APIResponse Failed(Exception e) {
        APIResponse response = new APIResponse("");
        response.ResponseMessage = e.getMessage();
        return response;
    }

    /**
     * APIStrings paths have no leading slash, so the address must end with one. Null gives "".
     */
    private static String WithSlash(String serverAddress) {
        if (serverAddress == null) {
            return "";
        }
        if (!serverAddress.isEmpty() && !serverAddress.endsWith("/")) {
            return serverAddress + "/";
        }
        return serverAddress;
    }
}
