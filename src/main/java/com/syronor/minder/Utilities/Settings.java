/*
 * Stores the app's settings in one private SharedPreferences file and gives each value a typed
 * getter and setter. Each getter returns a fixed default when its key is absent. Each setter
 * writes through an editor with apply, so later reads see the new value at once while the disk
 * write happens in the background. The site list, the selected site and per-site license data are
 * stored as Gson JSON strings, and the password is URL-encoded before it is stored. Logout removes
 * a chosen set of session, site and lone-worker keys, while ClearAll wipes the whole file.
 */
package com.syronor.minder.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

/*
 * Utility class for saving and reading settings.
 */
public class Settings {
    /**
     * Name of the app-private preferences file. Every Settings instance opens this same file, so
     * values written through one instance are seen by the others.
     */
    private static final String SETTINGS_FILENAME = "settings";
    private static final String SETTINGS_SERVER_ADDRESS = "ServerAddress";
    private static final String SETTINGS_USERNAME = "Username";
    private static final String SETTINGS_PASSWORD = "Password";
    private static final String SETTINGS_ACCESS_TOKEN = "AccessToken";
    private static final String SETTINGS_SHAKE_LIMIT = "ShakeLimit";
    private static final String SETTINGS_POWER_TRIGGER_LIMIT = "PowerTriggerLimit";
    private static final String SETTINGS_POWER_TRIGGER_ENABLED = "PowerTriggerEnabled";
    private static final String SETTINGS_PANIC_AUDIO_RECORDING_ENABLED = "AudioRecordingEnabled";
    private static final String SETTINGS_MINDER_ENABLED = "MinderEnabled";
    private static final String SETTINGS_PANIC_AUDIO_RECORDING_DURATION =
            "AudioRecordingDuration";
    private static final String SETTINGS_COMMUNICATION_UPDATE_INTERVAL =
            "CommunicationUpdateInterval";
    private static final String SETTINGS_SHAKE_ENABLED = "ShakeEnabled";
    private static final String SETTINGS_COMMS_ENABLED = "CommunicationEnabled";
    private static final String SETTINGS_GPS_ENABLED = "GPSEnabled";
    private static final String SETTINGS_LAST_LOGIN_EMAIL = "LastLoginEmail";
    private static final String SETTINGS_SITE = "Site";
    private static final String SETTINGS_SITES = "Sites";
    private static final String SETTINGS_USER_INFO_NAME = "UserInfoName";
    private static final String SETTINGS_USER_INFO_IMAGE = "UserInfoImage";
    private static final String SETTINGS_USER_INFO_LAST_LOCATION = "UserInfoLastLocation";
    private static final String SETTINGS_LONEWORKER_AUTOMATIC_REQUEST_INTERVAL =
            "LoneWorkerAutomaticRequestInterval";
    private static final String SETTINGS_LONEWORKER_USER_TIMEOUT = "LoneWorkerUserTimeOut";
    private static final String SETTINGS_LONEWORKER_SENSOR_INTERVAL = "LoneWorkerSensorInterval";
    private static final String SETTINGS_LONEWORKER_SENSOR_ENABLED = "LoneWorkerSensorEnabled";
    private static final String SETTINGS_LONEWORKER_JOB_SNOOZED = "LoneWorkerJobSnoozed";
    private static final String SETTINGS_LONEWORKER_JOB_TITLE = "LoneWorkerJobTitle";
    private static final String SETTINGS_LONEWORKER_JOB_LOCATION = "LoneWorkerJobLocation";
    private static final String SETTINGS_LONEWORKER_JOB_ENDING_TIME = "LoneWorkerJobEndingTime";
    private static final String SETTINGS_LONEWORKER_JOB_STARTING_TIME = "LoneWorkerJobStartingTime";
    private static final String SETTINGS_LONEWORKER_IS_IN_GROUP = "LoneWorkerJobIsInJob";
    private static final String SETTINGS_LONEWORKER_STATUS = "LoneWorkerStatus";
    private static final String SETTINGS_LONEWORKER_SENSOR_DURATION = "LoneWorkerSensorDuration";
    private static final String SETTINGS_DEVICE_ID = "DeviceID";
    private static final String SETTINGS_DEVICE_SERIAL = "DeviceSerial";
    private static final String SETTINGS_EXPIRY_DATE = "expiry_date";
    private static final String SETTINGS_REFRESH_TOKEN = "refresh_token";
    private static final String SETTINGS_REMEMBER_ME_ENABLED = "remember_me_enabled";
    private static final String SETTINGS_ALARM_SPLASH_DURATION = "AlarmSplashDuration";
    private static final String SETTINGS_IS_CONNECTED = "ISConnected";
    private static final String SETTINGS_PHYSICAL_PANIC_BUTTON_ENABLED =
            "PhysicalPanicButtonEnabled";
    private static final String SETTINGS_PHYSICAL_PANIC_BUTTON_ADDRESS =
            "PhysicalPanicButtonAddress";
    private static final String SETTINGS_LONEWORKER_SOUND_REPEATER_ENABLED =
            "LoneWorkerSoundRepeaterEnabled";
    private static final String SETTINGS_LONEWORKER_SOUND_REPEATER_DURATION =
            "LoneWorkerSoundRepeaterDuration";
    private static final String SETTINGS_ENHANCED_GPS = "CommunicationEnhancedGPS";
    private static final String SETTINGS_PHONE_CALL_NUMBER = "PhoneCallNumber";
    private static final String SETTINGS_PHONE_CALL_ENABLED = "PhoneCallEnabled";
    /**
     * Template for per-site license keys: the site ID fills %s, so site 7 is stored under
     * LicensedComponents_7, one entry per site.
     */
    private static final String SETTINGS_LICENSED_COMPONENTS = "LicensedComponents_%s";
    /**
     * The only state in this class; every accessor reads or edits this one preferences object.
     */
    private final SharedPreferences sharedPreferences;

    public Settings(final Context context) {
        // MODE_PRIVATE limits the file to this app. The context is used only here and is not kept
        // after construction.
        this.sharedPreferences = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes session, site, device-ID and lone-worker job keys through one editor. Keys not
     * listed survive logout, among them Username, Password, ServerAddress, RememberMe,
     * DeviceSerial, the user info, the limits and intervals, and every LicensedComponents_ entry;
     * ClearAll removes those as well.
     */
    public void Logout() {
        final SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(SETTINGS_SITES);
        editor.remove(SETTINGS_DEVICE_ID);
        editor.remove(SETTINGS_EXPIRY_DATE);
        editor.remove(SETTINGS_LAST_LOGIN_EMAIL);
        editor.remove(SETTINGS_SITE);
        editor.remove(SETTINGS_REFRESH_TOKEN);
        editor.remove(SETTINGS_LONEWORKER_STATUS);
        editor.remove(SETTINGS_LONEWORKER_JOB_STARTING_TIME);
        editor.remove(SETTINGS_LONEWORKER_JOB_ENDING_TIME);
        editor.remove(SETTINGS_LONEWORKER_JOB_TITLE);
        editor.remove(SETTINGS_LONEWORKER_JOB_LOCATION);
        editor.remove(SETTINGS_LONEWORKER_JOB_SNOOZED);
        editor.remove(SETTINGS_LONEWORKER_IS_IN_GROUP);
        editor.remove(SETTINGS_LONEWORKER_STATUS);
        editor.remove(SETTINGS_COMMS_ENABLED);
        editor.remove(SETTINGS_GPS_ENABLED);
        editor.remove(SETTINGS_PHYSICAL_PANIC_BUTTON_ENABLED);
        editor.remove(SETTINGS_ACCESS_TOKEN);
        editor.remove(SETTINGS_IS_CONNECTED);
        // A single apply commits every removal above as one batch; keys that were never set are
        // simply skipped.
        editor.apply();
    }

    public String getPhoneCallNumber() {
        // Returns an empty string when no number has been saved, so callers must treat empty as
        // unset.
        return this.sharedPreferences.getString(SETTINGS_PHONE_CALL_NUMBER, "");
    }

    public void setPhoneCallNumber(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_PHONE_CALL_NUMBER, setting).apply();
    }

    public boolean getEnhancedGPS() {
        // Enhanced GPS stays off until it is explicitly set, and Logout leaves it as it is.
        return this.sharedPreferences.getBoolean(SETTINGS_ENHANCED_GPS, false);
    }

    public void setEnhancedGPS(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_ENHANCED_GPS, setting).apply();
    }

    public boolean getPhoneCallEnabled() {
        return this.sharedPreferences.getBoolean(SETTINGS_PHONE_CALL_ENABLED, false);
    }

    public void setPhoneCallEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_PHONE_CALL_ENABLED, setting).apply();
    }

    public int getAlarmSplashDuration() {
        // Defaults to 15 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_ALARM_SPLASH_DURATION, 15);
    }

    public void setAlarmSplashDuration(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_ALARM_SPLASH_DURATION, setting).apply();
    }

    public String getPhysicalPanicButtonAddress() {
        // An empty string means that no button address has been stored.
        return this.sharedPreferences.getString(SETTINGS_PHYSICAL_PANIC_BUTTON_ADDRESS, "");
    }

    public void setPhysicalPanicButtonAddress(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_PHYSICAL_PANIC_BUTTON_ADDRESS,
                setting).apply();
    }

    public boolean getSettingsLoneworkerIsInGroup() {
        // Logout removes this key, so it reads false after logout.
        return this.sharedPreferences.getBoolean(SETTINGS_LONEWORKER_IS_IN_GROUP, false);
    }

    public void setSettingsLoneworkerIsInGroup(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_LONEWORKER_IS_IN_GROUP, setting).apply();
    }

    public boolean getPhysicalPanicButtonEnabled() {
        // Logout removes this key, so the physical button reads as disabled after logout even if
        // the address is still stored.
        return this.sharedPreferences.getBoolean(SETTINGS_PHYSICAL_PANIC_BUTTON_ENABLED, false);
    }

    public void setPhysicalPanicButtonEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_PHYSICAL_PANIC_BUTTON_ENABLED,
                setting).apply();
    }

    public boolean getSettingsLoneworkerSensorEnabled() {
        return this.sharedPreferences.getBoolean(SETTINGS_LONEWORKER_SENSOR_ENABLED, false);
    }

    public void setSettingsLoneworkerSensorEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_LONEWORKER_SENSOR_ENABLED
                , setting).apply();
    }

    public boolean getLoneWorkerSnoozed() {
        // Cleared by Logout together with the other lone-worker job keys.
        return this.sharedPreferences.getBoolean(SETTINGS_LONEWORKER_JOB_SNOOZED, false);
    }

    public void setLoneWorkerSnoozed(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_LONEWORKER_JOB_SNOOZED, setting).apply();
    }

    public String getLoneWorkerJobLocation() {
        // Empty before any job location is stored and again after Logout.
        return this.sharedPreferences.getString(SETTINGS_LONEWORKER_JOB_LOCATION, "");
    }

    public void setLoneWorkerJobLocation(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_LONEWORKER_JOB_LOCATION, setting).apply();
    }

    public String getLoneWorkerJobTitle() {
        return this.sharedPreferences.getString(SETTINGS_LONEWORKER_JOB_TITLE, "");
    }

    public void setLoneWorkerJobTitle(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_LONEWORKER_JOB_TITLE, setting).apply();
    }

    public long getLoneWorkerJobEndingTime() {
        // Returns 0 when no end time is stored or after Logout; otherwise it returns whatever long
        // the caller saved.
        return this.sharedPreferences.getLong(SETTINGS_LONEWORKER_JOB_ENDING_TIME, 0);
    }

    public void setLoneWorkerJobEndingTime(final long setting) {
        this.sharedPreferences.edit().putLong(SETTINGS_LONEWORKER_JOB_ENDING_TIME, setting).apply();
    }

    public long getLoneWorkerJobStartingTime() {
        // Returns 0 when unset or after Logout, the same as the ending time.
        return this.sharedPreferences.getLong(SETTINGS_LONEWORKER_JOB_STARTING_TIME, 0);
    }

    public void setLoneWorkerJobStartingTime(final long setting) {
        this.sharedPreferences.edit().putLong(SETTINGS_LONEWORKER_JOB_STARTING_TIME,
                setting).apply();
    }

    public boolean getMinderEnabled() {
        // Unlike every other flag in this class, this one defaults to true, so it counts as
        // enabled until it is turned off; Logout keeps it.
        return this.sharedPreferences.getBoolean(SETTINGS_MINDER_ENABLED, true);
    }

    public void setMinderEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_MINDER_ENABLED, setting).apply();
    }

    public boolean getPanicAudioRecordingEnabled() {
        // Audio recording during a panic stays off until it is enabled.
        return this.sharedPreferences.getBoolean(SETTINGS_PANIC_AUDIO_RECORDING_ENABLED, false);
    }

    public void setPanicAudioRecordingEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_PANIC_AUDIO_RECORDING_ENABLED,
                setting).apply();
    }

    public int getShakeLimit() {
        // Defaults to 3 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_SHAKE_LIMIT, 3);
    }

    public void setShakeLimit(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_SHAKE_LIMIT, setting).apply();
    }

    public int getPowerTriggerLimit() {
        // Also defaults to 3, but it is stored under its own key and is independent of the shake
        // limit.
        return this.sharedPreferences.getInt(SETTINGS_POWER_TRIGGER_LIMIT, 3);
    }

    public void setPowerTriggerLimit(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_POWER_TRIGGER_LIMIT, setting).apply();
    }

    public void ClearAll() {
        // Erases every key in the file, including the credentials, the server address and all
        // per-site license entries that Logout keeps. After this, every getter returns its
        // default.
        this.sharedPreferences.edit().clear().apply();
    }

    public int getCommunicationInterval() {
        // Defaults to 30 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_COMMUNICATION_UPDATE_INTERVAL, 30);
    }

    public void setCommunicationInterval(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_COMMUNICATION_UPDATE_INTERVAL,
                setting).apply();
    }

    public int getPanicAudioRecordingDuration() {
        // Defaults to 5 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_PANIC_AUDIO_RECORDING_DURATION, 5);
    }

    public void setPanicAudioRecordingDuration(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_PANIC_AUDIO_RECORDING_DURATION,
                setting).apply();
    }

    public boolean getPowerTriggerEnabled() {
        return this.sharedPreferences.getBoolean(SETTINGS_POWER_TRIGGER_ENABLED, false);
    }

    public void setPowerTriggerEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_POWER_TRIGGER_ENABLED, setting).apply();
    }

    public boolean getCommsEnabled() {
        // Logout removes this key, so communication reads as disabled after logout.
        return this.sharedPreferences.getBoolean(SETTINGS_COMMS_ENABLED, false);
    }

    public void setCommsEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_COMMS_ENABLED , setting).apply();
    }

    public boolean getShakeEnabled() {
        return this.sharedPreferences.getBoolean(SETTINGS_SHAKE_ENABLED, false);
    }

    public void setShakeEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_SHAKE_ENABLED, setting).apply();
    }

    public boolean getGpsEnabled() {
        // Logout also removes this key, so GPS reads as disabled after logout.
        return this.sharedPreferences.getBoolean(SETTINGS_GPS_ENABLED, false);
    }

    public void setGpsEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_GPS_ENABLED, setting).apply();
    }

    public String getServerAddress() {
        // Returns empty only when the value was never set or was set to null. Any other value has
        // been given a trailing slash by the setter, so callers can append a path directly.
        return this.sharedPreferences.getString(SETTINGS_SERVER_ADDRESS, "");
    }

    /**
     * Appends a trailing slash when it is missing: "srv/api" becomes "srv/api/", "srv/api/" is
     * kept, and an empty string becomes "/". A null argument skips the slash step and is stored as
     * an empty string, not as a missing key.
     */
    public void setServerAddress(String setting) {
        if (setting != null) {
            if (!setting.endsWith("/")) {
                setting += "/";
            }
        }
        this.sharedPreferences.edit().putString(SETTINGS_SERVER_ADDRESS,
                setting != null ? setting : "").apply();
    }

    public boolean getSettingsLoneworkerStatus() {
        // Logout removes this key, so the status reads false after logout.
        return this.sharedPreferences.getBoolean(SETTINGS_LONEWORKER_STATUS, false);
    }

    public void setSettingsLoneworkerStatus(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_LONEWORKER_STATUS, setting).apply();
    }

    public int getSettingsLoneworkerAutomaticRequestInterval() {
        // Defaults to 1800 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_LONEWORKER_AUTOMATIC_REQUEST_INTERVAL,
                1800);
    }

    public void setSettingsLoneworkerAutomaticRequestInterval(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_LONEWORKER_AUTOMATIC_REQUEST_INTERVAL,
                setting).apply();
    }

    public int getSettingsLoneworkerUserTimeout() {
        // Defaults to 60 when no value has been stored.
        return this.sharedPreferences.getInt(SETTINGS_LONEWORKER_USER_TIMEOUT, 60);
    }

    public void setSettingsLoneworkerUserTimeout(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_LONEWORKER_USER_TIMEOUT, setting).apply();
    }

    public int getSettingsLoneworkerSensorInterval() {
        // Defaults to 5 * 60 = 300.
        return this.sharedPreferences.getInt(SETTINGS_LONEWORKER_SENSOR_INTERVAL, 5 * 60);
    }

    public void setSettingsLoneworkerSensorInterval(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_LONEWORKER_SENSOR_INTERVAL,
                setting).apply();
    }

    public int getSettingsLoneworkerSensorDuration() {
        // Defaults to 10 * 2 = 20.
        return this.sharedPreferences.getInt(SETTINGS_LONEWORKER_SENSOR_DURATION, 10 * 2);
    }

    public void setSettingsLoneworkerSensorDuration(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_LONEWORKER_SENSOR_DURATION,
                setting).apply();
    }

    public int getSettingsLoneworkerSoundRepeaterDuration() {
        // Also defaults to 10 * 2 = 20, but it is stored separately from the sensor duration.
        return this.sharedPreferences.getInt(SETTINGS_LONEWORKER_SOUND_REPEATER_DURATION, 10 * 2);
    }

    public void setSettingsLoneworkerSoundRepeaterDuration(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_LONEWORKER_SOUND_REPEATER_DURATION,
                setting).apply();
    }

    public boolean getSettingsLoneworkerSoundRepeaterEnabled() {
        // Off until it is enabled, and Logout keeps it.
        return this.sharedPreferences.getBoolean(SETTINGS_LONEWORKER_SOUND_REPEATER_ENABLED,
                false);
    }

    public void setSettingsLoneworkerSoundRepeaterEnabled(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_LONEWORKER_SOUND_REPEATER_ENABLED,
                setting).apply();
    }

    /**
     * Deserializes the JSON array written by setSites. With no stored value, the default "[]"
     * yields an empty list rather than null.
     */
    public List<SiteModel> getSites() {
        // The anonymous TypeToken subclass captures the generic List<SiteModel> type, which Gson
        // needs to build SiteModel elements instead of generic maps.
        final Type listType = new TypeToken<List<SiteModel>>(){}.getType();
        return new Gson().fromJson(this.sharedPreferences.getString(SETTINGS_SITES, "[]"), listType);
    }

    public void setSites(final List<SiteModel> setting) {
        // Serializes the whole list as one JSON string and replaces any earlier list. Passing null
        // stores JSON null, which getSites then returns as null; Logout removes the key.
        this.sharedPreferences.edit().putString(SETTINGS_SITES, new Gson().toJson(setting)).apply();
    }

    /**
     * Reads the key built for this site ID. If that site has no stored entry, it parses the
     * default JSON, which has IsValid false and an empty Components array.
     */
    public LicenseComponentsModel getLicensedComponents(final int siteId) {
        return new Gson().fromJson(
                this.sharedPreferences.getString(String.format(SETTINGS_LICENSED_COMPONENTS,
                        siteId), "{\"IsValid\": false, \"Components\": []}"),
                LicenseComponentsModel.class);
    }

    public void setLicensedComponents(final int siteId, final LicenseComponentsModel setting) {
        // Writes under the same formatted key that getLicensedComponents reads, so the site IDs
        // must match exactly; entries for other sites are untouched.
        this.sharedPreferences.edit().putString(String.format(SETTINGS_LICENSED_COMPONENTS, siteId),
                new Gson().toJson(setting)).apply();
    }

    /**
     * Stores the name, image and last location, each with its own editor and apply. The model's
     * Username is not stored here; getUserInfo fills it from the separate Username key. A null
     * field removes its key, so that field later reads back as empty.
     */
    public void setUserInfo(final UserInfoModel userInfoModel) {
        this.sharedPreferences.edit().putString(SETTINGS_USER_INFO_NAME, userInfoModel.Name).apply();
        this.sharedPreferences.edit().putString(SETTINGS_USER_INFO_IMAGE,
                userInfoModel.ImageData).apply();
        this.sharedPreferences.edit().putString(SETTINGS_USER_INFO_LAST_LOCATION,
                userInfoModel.LastKnownLocation).apply();
    }

    public UserInfoModel getUserInfo() {
        // Builds a new model on each call; absent fields come back as empty strings.
        final UserInfoModel userInfoModel = new UserInfoModel();
        userInfoModel.Name = this.sharedPreferences.getString(SETTINGS_USER_INFO_NAME, "");
        // Taken from the key that setUsername writes, not from anything setUserInfo stores.
        userInfoModel.Username = this.getUsername();
        userInfoModel.ImageData = this.sharedPreferences.getString(SETTINGS_USER_INFO_IMAGE, "");
        userInfoModel.LastKnownLocation = this.sharedPreferences.getString(SETTINGS_USER_INFO_LAST_LOCATION, "");
        return userInfoModel;
    }

    public int getDeviceID() {
        // -1 means no device ID is stored; Logout removes the key, so it returns -1 again after
        // logout.
        return this.sharedPreferences.getInt(SETTINGS_DEVICE_ID, -1);
    }

    public void setDeviceID(final int setting) {
        this.sharedPreferences.edit().putInt(SETTINGS_DEVICE_ID, setting).apply();
    }

    public String getDeviceSerial() {
        // Empty when unset; Logout keeps the serial.
        return this.sharedPreferences.getString(SETTINGS_DEVICE_SERIAL, "");
    }

    public void setDeviceSerial(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_DEVICE_SERIAL, setting).apply();
    }

    public String getUsername() {
        // Empty when unset; Logout keeps the username, and getUserInfo also reads it here.
        return this.sharedPreferences.getString(SETTINGS_USERNAME, "");
    }

    public void setUsername(final String setting) {
        this.sharedPreferences.edit().putString(SETTINGS_USERNAME, setting).apply();
    }

    public String getPassword() {
        // Reverses the URL-encoding done by setPassword; for example, the stored "a+b%26c" reads
        // back as "a b&c".
        try {
            return URLDecoder.decode(this.sharedPreferences.getString(SETTINGS_PASSWORD, ""),
                    "UTF-8");
        } catch (Exception e) {
            // A stored value that is not valid encoding, such as a trailing lone % sign, lands
            // here, and the method logs it and returns an empty string instead of throwing.
            Logger.LogError("Error decoding password preference.", e);
            return "";
        }
    }

    /**
     * URL-encodes the value as UTF-8 before storing it, so that getPassword can decode it back
     * exactly.
     */
    public void setPassword(final String setting) {
        try {
            // A null argument makes encode throw; the catch logs it, and any earlier stored
            // password stays unchanged.
            final String encodedSetting = URLEncoder.encode(setting, "UTF-8");
            this.sharedPreferences.edit().putString(SETTINGS_PASSWORD, encodedSetting).apply();
        } catch (Exception e) {
            Logger.LogError("Error encoding password preference.", e);
        }
    }

    public String getAccessToken() {
        // Empty when unset or after Logout, which removes this key.
        return this.sharedPreferences.getString(SETTINGS_ACCESS_TOKEN, "");
    }

    public void setAccessToken(final String setting) {
        // Null is written as an empty string, so the getter never has to tell a missing token from
        // a null one.
        this.sharedPreferences.edit().putString(SETTINGS_ACCESS_TOKEN,
                setting != null ? setting : "").apply();
    }

    public String getLastLoginEmail() {
        return this.sharedPreferences.getString(SETTINGS_LAST_LOGIN_EMAIL, "");
    }

    public void setLastLoginEmail(final String setting) {
        // Null becomes an empty string here too; Logout removes this key.
        this.sharedPreferences.edit().putString(SETTINGS_LAST_LOGIN_EMAIL,
                setting != null ? setting : "").apply();
    }

    public SiteModel getSite() {
        // With no stored site, the default "{}" yields a SiteModel with ID 0 and a null Name
        // rather than null.
        return new Gson().fromJson(this.sharedPreferences.getString(SETTINGS_SITE, "{}"),
                SiteModel.class);
    }

    public void setSite(final SiteModel site) {
        // Stored as JSON and removed by Logout.
        this.sharedPreferences.edit().putString(SETTINGS_SITE, new Gson().toJson(site)).apply();
    }

    public Date getExpiryDate() {
        // An absent value reads as 0, which gives the epoch Date rather than null;
        // setExpiryDate(null) stores the same 0.
        return new Date(this.sharedPreferences.getLong(SETTINGS_EXPIRY_DATE, 0));
    }

    public void setExpiryDate(final Date date) {
        this.sharedPreferences.edit().putLong(SETTINGS_EXPIRY_DATE,
                date != null ? date.getTime() : 0).apply();
    }

    public String getRefreshToken() {
        // Empty when never set or after Logout.
        return this.sharedPreferences.getString(SETTINGS_REFRESH_TOKEN, "");
    }

    public void setRefreshToken(final String refreshToken) {
        // Null is stored as an empty string, the same way as the access token.
        this.sharedPreferences.edit().putString(SETTINGS_REFRESH_TOKEN,
                refreshToken != null ? refreshToken : "").apply();
    }

    public boolean getRememberMe() {
        // Off by default; Logout keeps it, so the choice persists across sessions.
        return this.sharedPreferences.getBoolean(SETTINGS_REMEMBER_ME_ENABLED, false);
    }

    public void setRememberMe(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_REMEMBER_ME_ENABLED, setting).apply();
    }

    public boolean getIsConnected() {
        // Logout removes this flag, so it reads false after logout.
        return this.sharedPreferences.getBoolean(SETTINGS_IS_CONNECTED, false);
    }

    public void setIsConnected(final boolean setting) {
        this.sharedPreferences.edit().putBoolean(SETTINGS_IS_CONNECTED, setting).apply();
    }
}
