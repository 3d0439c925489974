package com.syronor.minder.Utilities.Connection.Model.EventModel;

import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Helpers.EventData;

import java.util.ArrayList;
import java.util.List;

/**
 * Event payload. Attachments reach the serialized form only through dataXML, because mData is
 * transient.
 */
public class EventModel {
    private final int siteID;
    private final int deviceID;
    private final String name;
    private final String description;
    private final String EventType;
    private final NotificationSeverity severity;
    private final String gpsLocation;
    private String dataXML;
    /**
     * Transient, so Gson skips it. dataXML is rebuilt from it after every add, which keeps the two
     * in step.
     */
    private transient List<EventData> mData = null;
    /**
     * ID of the Event
     */
    @SuppressWarnings("unused")
    public int id;

    /**
     * Constructor
     *
     * @param siteID      Site ID
     * @param deviceID    Device ID
     * @param name        Event Name
     * @param description Event Description
     * @param type        Event Type
     * @param severity    Event Severity
     * @param gpsLocation GPS Location
     */
    public EventModel(int siteID, int deviceID, String name, String description, String type, NotificationSeverity severity, String gpsLocation) {
        this.siteID = siteID;
        this.deviceID = deviceID;
        this.name = name;
        this.description = description;
        // Exact, case-sensitive match on the display text, including the trailing period in "Safe
        // and Well.". Any unlisted type falls back to PanicAlarm. A null type throws
        // NullPointerException.
        switch (type) {
            case "Panic Alarm":
                this.EventType = "Response.Notifications.PanicAlarm";
                break;
            case "Audio Alarm":
                this.EventType = "Response.Notifications.AudioAlarm";
                break;
            case "Video Alarm":
                this.EventType = "Response.Notifications.VideoAlarm";
                break;
            case "Photo Alarm":
                this.EventType = "Response.Notifications.PhotoAlarm";
                break;
            case "Custom Alarm":
                this.EventType = "Response.Notifications.CustomLocationAlarm";
                break;
            case "Safe and Well.":
                this.EventType = "Response.Notifications.SafeWell";
                break;
            case "Diagnostic":
                this.EventType = "Response.Notifications.Diagnostic";
                break;
            case "LoneWorker: Man-Down!":
                this.EventType = "Response.Notifications.LoneWorker.ManDown";
                break;
            case "LoneWorker: Possible Man-Down!":
                this.EventType = "Response.Notifications.LoneWorker.PossibleManDown";
                break;
            case "LoneWorker: Missed Check Call!":
                this.EventType = "Response.Notifications.LoneWorker.MissedCheckCall";
                break;
            case "LoneWorker: User started a new job.":
                this.EventType = "Response.Notifications.LoneWorker.UserStartedJob";
                break;
            case "LoneWorker: User finished a job.":
                this.EventType = "Response.Notifications.LoneWorker.UserFinishedJob";
                break;
            case "LoneWorker: User updated a job.":
                this.EventType = "Response.Notifications.LoneWorker.UserUpdatedJob";
                break;
            case "Panic Button: Man-Down!":
                this.EventType = "Response.Notifications.PanicButton.ManDown";
                break;
            default:
                this.EventType = "Response.Notifications.PanicAlarm";
                break;
        }
        this.severity = severity;

        // The exact all-zero triple is sent as empty. A null gpsLocation throws.
        if (gpsLocation.contentEquals("0.0,0.0,0.0")) {
            this.gpsLocation = "";
        } else {
            this.gpsLocation = gpsLocation;
        }
    }

    /**
     * Adds a recorded Video to the Event Model
     *
     * @param item Video Path
     */
    public void addVideoData(String item) {
        // The type tags "video", "image" and "audio" appear as the type attribute in dataXML.
        addData("video", item);
    }

    /**
     * Add a Data Entity to the Event Model
     *
     * @param type     Type of the data
     * @param newData_ Data to add to the model
     */
    private void addData(String type, String newData_) {

        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(new EventData(type, newData_));
        // The whole list is regenerated on each add, so dataXML always holds every entry in
        // insertion order.
        this.dataXML = GetDataXML();
    }

    /**
     * @return A XML String for all the data entries.
     */
    private String GetDataXML() {
        // dataXML stays null until the first add.
        if (mData == null) {
            return null;
        }

        StringBuilder dataXML = new StringBuilder();
        dataXML.append("<datalist>");
        for (EventData aData : mData) {
            // Example: an image "a.jpg" followed by audio "b.m4a" gives <datalist><data
            // type="image">a.jpg</data><data type="audio">b.m4a</data></datalist>. Values are
            // inserted verbatim.
            dataXML.append(String.format("<data type=\"%s\">%s</data>", aData.dataType, aData.link));
        }
        dataXML.append("</datalist>");

        return dataXML.toString();
    }

    /**
     * Adds a recorded Image to the Event Model
     *
     * @param filePath File Path
     */
    public void addImageData(String filePath) {
        addData("image", filePath);
    }

    /**
     * Adds a recorded Audio to the Event Model
     *
     * @param filePath File Path
     */
    public void addAudioData(String filePath) {
        addData("audio", filePath);
    }


}
