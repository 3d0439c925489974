/*
 * Holds the format strings for the token request bodies and a storage connection string, and the
 * relative paths of the server's API calls; each %s is a placeholder filled in order by the
 * caller.
 */
package com.syronor.minder.Utilities.Connection.API;

public class APIStrings {
    /**
     * Form-encoded password grant: the first %s takes the user name, the second the password.
     */
    public static final String APILoginString = "grant_type=password&" + "userName=%s&" + "password=%s";
    /**
     * Form-encoded refresh grant with one %s for the refresh token.
     */
    public static final String APIRefreshTokenString = "grant_type=refresh_token&" + "refresh_token=%s";
    /**
     * Storage connection string: account name first, then account key.
     */
    public static final String APIAzureStorageString = "DefaultEndpointsProtocol=https;AccountName=%s;AccountKey=%s";

    /**
     * Paths carry no host and no leading slash.
     */
    public static final String APIGetSites = "api/General/GetSites";
    public static final String APIGetUserInfo = "api/General/GetUserInfo";
    public static final String APIGetUserGroups = "api/General/GetUserGroups";
    public static final String APIGetUserCredentials = "api/General/GetUserCredentials";
    /**
     * One %s for the site ID.
     */
    public static final String APILicensedComponents = "api/SDKSystem/GetLicensedComponents?siteID=%s";
    public static final String APIRegister = "api/General/Register";
    public static final String APIInvite = "api/General/AcceptInvitation?uid=%s";
    public static final String APIDidUserAgreeToGDPR = "api/General/DidUserAgreeToGDPR";
    public static final String APIUpdateGDPR = "api/General/UpdateGDPR";
    public static final String APIAddUserImage = "api/General/AddUserImage";

    public static final String APIAddDevice = "api/DeviceUpdate/AddDevice";
    public static final String APIUpdateDeviceState = "api/DeviceUpdate/UpdateDeviceState";
    public static final String APIGetDevice = "api/DeviceUpdate/GetDeviceBySerialNumber?&serialNumber=%s";
    public static final String APIUpdateDeviceInformation = "api/DeviceUpdate/UpdateDeviceInformation";

    public static final String APIGetLoneWorkerConfig = "api/LW/GetConfig?id=%s";
    public static final String APISentLWConfig = "api/LW/AddConfig";
    public static final String APISentLWDeviceResponse = "api/LW/DeviceResponse";
    public static final String APICheckLoneworkerGroup = "api/LW/CheckLoneworkerGroup";

    public static final String APIAddEvent = "api/Event/AddEvent";
    public static final String APIAddReading = "api/DeviceUpdate/AddReading";

    /**
     * Two placeholders in order: the site, then a UTC date-time to start from.
     */
    public static final String APIGetCommsUpdates = "api/DeviceUpdate/GetCommsUpdates?site=%s&fromdatetimeutc=%s";

    public static final String APIUploadBlobData = "api/Integration/UploadDataBlob";
    public static final String APIGetBlobData = "api/Integration/GetDataBlob";
    /**
     * The %s is the lastChunk query value of a chunked upload.
     */
    public static final String APIUploadChunkBlobData = "api/Integration/UploadChunkDataBlob?lastChunk=%s";
}
