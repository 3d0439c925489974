/*
 * Column projection for contact email queries; ADDRESS is the index of the address column in each
 * returned row.
 */
package com.syronor.minder.Login.UI.Interfaces;

import android.provider.ContactsContract;

/**
 * Profile query interface
 */
public interface IProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }
