/*
 * Pairs a license validity flag with the list of component names. The list reference is stored as
 * passed, not copied.
 */
package com.syronor.minder.Utilities.Connection.Model;

import java.util.ArrayList;

public class LicenseComponentsModel {
    @SuppressWarnings("unused")
    public final boolean IsValid;
    @SuppressWarnings("unused")
    public ArrayList<String> Components;

    public LicenseComponentsModel(boolean isValid, ArrayList<String> components) {
        this.IsValid = isValid;
        this.Components = components;
    }
}
