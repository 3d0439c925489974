/*
 * Holds a site's numeric ID and its name; Settings stores it as Gson JSON, and toString shows only
 * the name.
 */
package com.syronor.minder.Utilities;

public class SiteModel {
    public int ID;
    private String Name;

    @Override
    public String toString() {
        return this.Name;
    }

    public SiteModel() {
    }

    public SiteModel(final int id, final String name) {
        this.ID = id;
        this.Name = name;
    }
}
