/*
 * Wraps a single GDPR status flag for serialization.
 */
package com.syronor.minder.Utilities.Connection.Model;

public class GDPRModel {
    @SuppressWarnings("unused")
    public final boolean Status;

    public GDPRModel(boolean status) {
        this.Status = status;
    }
}
