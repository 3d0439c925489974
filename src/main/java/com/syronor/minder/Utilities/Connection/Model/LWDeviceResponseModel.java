/*
 * Builds a lone-worker status report from Settings plus the caller's status and GPS string, then
 * serializes it with toJson. Job start, job end, response time and due time are each converted to
 * UTC. Joda-Time's toString then stores them as ISO-8601 strings.
 */
package com.syronor.minder.Utilities.Connection.Model;

import android.content.Context;

import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Settings;
import com.google.gson.Gson;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LWDeviceResponseModel {
    @SuppressWarnings("FieldCanBeLocal")
    private final int DeviceID;
    @SuppressWarnings("FieldCanBeLocal")
    private final String JobTitle;
    @SuppressWarnings("FieldCanBeLocal")
    private final String JobLocation;
    @SuppressWarnings("FieldCanBeLocal")
    private final LWDeviceResponseEnum LastStatus;
    @SuppressWarnings("FieldCanBeLocal")
    private final String LastGPS;
    @SuppressWarnings("FieldCanBeLocal")
    private final String JobStart;
    @SuppressWarnings("FieldCanBeLocal")
    private final String JobEnd;
    @SuppressWarnings("FieldCanBeLocal")
    private final String LastResponseDate;
    @SuppressWarnings("FieldCanBeLocal")
    private final String DueTime;
    @SuppressWarnings("FieldCanBeLocal")
    private final int SiteID;

    public LWDeviceResponseModel(Context ctx, LWDeviceResponseEnum LastStatus, String LastGPS) {

        Settings settings = new Settings(ctx);

        this.DeviceID = settings.getDeviceID();
        this.JobTitle = settings.getLoneWorkerJobTitle();
        this.JobLocation = settings.getLoneWorkerJobLocation();
        this.LastStatus = LastStatus;
        // An all-zero position string is sent as empty. LastGPS must not be null, because
        // contentEquals would throw.
        if (LastGPS.contentEquals("0.0,0.0,0.0")) {
            this.LastGPS = "";
        } else {
            this.LastGPS = LastGPS;
        }

        DateTime dtStart = (new DateTime(settings.getLoneWorkerJobStartingTime())).toDateTime(DateTimeZone.UTC);
        this.JobStart = dtStart.toString();
        DateTime dtEnd = (new DateTime(settings.getLoneWorkerJobEndingTime())).toDateTime(DateTimeZone.UTC);
        this.JobEnd = dtEnd.toString();
        this.LastResponseDate = (new DateTime(Calendar.getInstance())).toDateTime(DateTimeZone.UTC).toString();

        // DueTime counts from the job start if that lies in the future, otherwise from now. The
        // interval setting is divided by 60 with integer division before minutes are added, so it
        // is read as seconds. For example, 900 gives 15 minutes, while 90 gives 1 and drops the
        // remainder.
        if (dtStart.getMillis() > (new DateTime()).getMillis()) {
            this.DueTime = dtStart.plusMinutes(settings.getSettingsLoneworkerAutomaticRequestInterval() / 60).toDateTime(DateTimeZone.UTC).toString();
        } else {
            this.DueTime = (new DateTime()).plusMinutes(settings.getSettingsLoneworkerAutomaticRequestInterval() / 60).toDateTime(DateTimeZone.UTC).toString();
        }
        this.SiteID = settings.getSite().ID;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
