/*
 * Shows the user's access credentials in a list and keeps that list current. onCreate builds a
 * custom action bar whose up button shows a white settings icon, binds an AccessCredentialAdapter
 * to the RecyclerView, and then fills it from a JSON extra on the launching intent. A local
 * broadcast receiver is registered at the end of onCreate and removed in onDestroy. It replaces
 * the list whenever a COMMS_CREDENTIALS_ACTION broadcast carries the same JSON extra. Pressing the
 * up button opens SettingsActivity.
 */
package com.syronor.minder.Main.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syronor.minder.Main.UI.AccessCredential.AccessCredentialAdapter;
import com.syronor.minder.Main.UI.AccessCredential.AccessCredentialModel;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.common.communication.controllers.ComController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AccessCredentialActivity extends AppCompatActivity
{
    private AccessCredentialAdapter adapter;
    /**
     * Replaced as a whole by each parsed JSON payload and handed to the adapter through
     * updateAdapter; it is never edited in place.
     */
    private List<AccessCredentialModel> accessCredentials;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver credentialsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_credential);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);

            View mCustomView = getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false);

            ImageView actionBarLogo = mCustomView.findViewById(R.id.ActionBarLogo);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionBarLogo.getLayoutParams();

            float density = getResources().getDisplayMetrics().density;

            // 25 dp converted to pixels for the logo's right margin; for example, density 2.0
            // gives 50 px.
            int margin = (int)(25 * density);

            params.setMargins(0, 0, margin, 0);

            actionBarLogo.setLayoutParams(params);

            // This drawable becomes the up arrow, so the home button shows a settings icon; its
            // press is handled in onOptionsItemSelected.
            Drawable HomeAsUpIndicator = AppCompatResources.getDrawable(this, R.drawable.ic_menu_settings);

            if (HomeAsUpIndicator != null)
            {
                HomeAsUpIndicator = DrawableCompat.wrap(HomeAsUpIndicator);

                DrawableCompat.setTint(HomeAsUpIndicator, Color.WHITE);

                actionBar.setHomeAsUpIndicator(HomeAsUpIndicator);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setCustomView(mCustomView);
        }

        // Starts empty so the adapter always has a list, even when the intent carries no JSON.
        accessCredentials = new ArrayList<>();

        RecyclerView recyclerView = findViewById(R.id.AccessCredentialRecyclerView);
        adapter = new AccessCredentialAdapter(accessCredentials);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Load intent
        if (getIntent() != null)
        {
            String jsonData = getIntent().getStringExtra(ComController.USER_ACCESS_CREDENTIALS);

            if (jsonData != null)
            {
                // The TypeToken keeps the generic element type, so Gson builds
                // AccessCredentialModel objects instead of generic maps.
                Type listType = new TypeToken<List<AccessCredentialModel>>() {}.getType();

                accessCredentials = new Gson().fromJson(jsonData, listType);

                adapter.updateAdapter(accessCredentials);
            }
        }

        //Register Receiver
        credentialsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String jsonData = intent.getStringExtra(ComController.USER_ACCESS_CREDENTIALS);

                // A broadcast without the extra leaves the current list unchanged.
                if (jsonData != null)
                {
                    Type listType = new TypeToken<List<AccessCredentialModel>>() {}.getType();

                    accessCredentials = new Gson().fromJson(jsonData, listType);

                    adapter.updateAdapter(accessCredentials);
                }
            }
        };

        // Only broadcasts sent through LocalBroadcastManager with this action reach the receiver.
        // It stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(credentialsReceiver, new IntentFilter(ComController.COMMS_CREDENTIALS_ACTION));
    }

    /**
     * Unregistering here stops later broadcasts from updating the adapter of a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        //Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(credentialsReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up button set up in onCreate. Here it starts SettingsActivity
        // on top of this screen instead of navigating back.
        if (item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
