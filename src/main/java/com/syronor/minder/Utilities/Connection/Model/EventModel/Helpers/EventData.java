package com.syronor.minder.Utilities.Connection.Model.EventModel.Helpers;

/**
 * Model class for any additional data that accompanies the event:
 * its data type and a link to the data.
 */

public class EventData {
	public final String dataType;
	public final String link;

	/**
	 * Both fields are set once here and are never checked for null.
	 */
	public EventData(String dataType, String link) {
		this.dataType = dataType;
		this.link = link;
	}
}
