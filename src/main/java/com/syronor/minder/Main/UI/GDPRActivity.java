/*
 * A consent screen that is left by pressing continue. The terms text in the layout is parsed as
 * HTML, and the action bar gets a custom logo view. The continue button is enabled only while both
 * the privacy policy and GPS location checkboxes are ticked. Pressing it calls
 * WebConnect.UpdateGDPR on a background thread and then finishes the activity. Back presses are
 * ignored, so continue is the only way out.
 */
package com.syronor.minder.Main.UI;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GDPRActivity extends AppCompatActivity
{
    /**
     * Each flag mirrors its checkbox. Each listener reads the other box's flag so the button
     * reflects both.
     */
    private boolean GDPRPrivacyPolicy;
    private boolean GDPRGPSLocation;

    public GDPRActivity()
    {
        GDPRPrivacyPolicy = false;
        GDPRGPSLocation = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gdpr);

        SetupUI();
    }

    private void SetupUI()
    {
        TextView TermsView = findViewById(R.id.GDPR_TextTerms);

        // The layout's terms string holds HTML markup, which is converted here into styled text.
        Spanned TermsText = Html.fromHtml(TermsView.getText().toString(), Html.FROM_HTML_MODE_LEGACY);

        TermsView.setText(TermsText);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);

            View customView = getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false);

            ImageView actionBarLogo = customView.findViewById(R.id.ActionBarLogo);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionBarLogo.getLayoutParams();

            float density = getResources().getDisplayMetrics().density;

            // 20 dp in pixels for the logo's left margin; for example, density 3.0 gives 60 px.
            int margin = (int)(20 * density);

            params.setMargins(margin, 0, 0, 0);

            actionBarLogo.setLayoutParams(params);

            actionBar.setCustomView(customView);
        }

        Button continueButton = findViewById(R.id.GDPR_ContinueButton);

        continueButton.setOnClickListener(v ->
        {
            // Each click gets its own single-thread executor. shutdown right after submit lets the
            // queued task finish and the thread then end.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();

            threadPool.submit(() ->
            {
                Settings settings = new Settings(this);

                WebConnect connect = new WebConnect(this, settings.getServerAddress());

                connect.UpdateGDPR();

                // Called only after UpdateGDPR returns, so the screen stays open while the call
                // runs.
                finish();
            });
            threadPool.shutdown();
        });

        CheckBox privacy = findViewById(R.id.GDPRPrivacyPolicy);

        privacy.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            GDPRPrivacyPolicy = isChecked;

            // Uses isChecked for its own box and the stored flag for the other, so the button is
            // enabled only when both are ticked.
            continueButton.setEnabled(GDPRGPSLocation && isChecked);
        });

        CheckBox gps = findViewById(R.id.GDPRGPSLocation);

        gps.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            GDPRGPSLocation = isChecked;

            continueButton.setEnabled(isChecked && GDPRPrivacyPolicy);
        });
    }

    /**
     * Ignoring back leaves continue as the only way to close the screen.
     */
    @Override
    public void onBackPressed()
    {
        //Override back press to do nothing
    }
}
