/*
 * Holds a user's display name, username, image data and last known location as plain strings;
 * getUserInfo in Settings fills each one, using empty for absent values.
 */
package com.syronor.minder.Utilities;

// Information about a user.
public class UserInfoModel {
    public String Name;
    public String Username;
    public String ImageData;
    public String LastKnownLocation;

    public UserInfoModel() {
    }

    public UserInfoModel(final String name, final String username,
                         final String imageData, final String lastKnownLocation) {
        this.Name = name;
        this.Username = username;
        this.ImageData = imageData;
        this.LastKnownLocation = lastKnownLocation;
    }
}
