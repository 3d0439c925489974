package com.syronor.minder.Login.UI.Callbacks;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.syronor.minder.Login.UI.Interfaces.IProfileQuery;
import com.syronor.minder.Login.UI.LoginMainUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the e-mail addresses of the device owner's profile and offers them as suggestions in the
 * login e-mail field. Reading the profile requires the READ_CONTACTS permission.
 */
public class LoginLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private final LoginMainUI UI;
    private final AutoCompleteTextView EmailView;

    public LoginLoaderCallbacks(LoginMainUI ui, AutoCompleteTextView emailView) {
        UI = ui;
        EmailView = emailView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the profile's e-mail rows, primary address first.
        return new CursorLoader(UI,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                IProfileQuery.PROJECTION,
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // The cursor is null when no contacts provider answered the query.
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                emails.add(cursor.getString(IProfileQuery.ADDRESS));
            }
        }

        EmailView.setAdapter(new ArrayAdapter<>(UI, android.R.layout.simple_dropdown_item_1line, emails));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader owns the cursor, and the adapter holds copies of the addresses, so there is
        // nothing to release.
    }
}
