package com.syronor.minder.Utilities.Connection.Polling.Model;

import com.google.gson.annotations.SerializedName;

/**
 * CommsModel - model fetched from Minder Web API that encapsulates any communications received.
 */

public class CommsModel {
	// region enums
	public enum CommunicationType {
		/**
		 * Gson maps the server's numeric codes through these names. An unknown code gives a null
		 * commsType, and the notification then gets the event title.
		 */
		@SerializedName("0")
		StringData,
		@SerializedName("1")
		EventForwarding,
		@SerializedName("2")
		POIForward
	}
	// endregion

	// region properties
	public final int commsID;
	public final int siteID;
	public final String data;
	public final CommunicationType commsType;
	public final String sentAt;
	public final String fromUser;
	// endregion

	// region model construction
	public CommsModel(int commsID, int siteID, String data, CommunicationType commsType, String sentAt, String fromUser) {
		// Gson does not call this constructor when parsing. Parsed fields missing from the JSON
		// stay null or 0.
		this.commsID = commsID;
		this.siteID = siteID;
		this.data = data;
		this.commsType = commsType;
		this.sentAt = sentAt;
		this.fromUser = fromUser;
	}
	// endregion

	// region extra models
	// TODO: move to new class
	public class POIForwardModel {
		//// POI Model data - must mimic Minder Web Model for deserialization.
		public String Name;
		public String Category;
		public String Email;
		public String PhoneNumber;
		public String Contact;
		public double Latitude;
		public double Longitude;
		public int Radius;

		public location location;
	}

	// TODO: move to new class
	public static class location {
		public double Latitude;
		public double Longitude;
		public double Radius;
		public double HighPolling;
		public double LowPolling;
	}
	// endregion
}
