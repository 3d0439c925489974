/*
 * Runs the sign-in screen. On creation it builds the views, checks the app's requested
 * permissions, and goes straight to the main screen when there is a stored token, a device ID of
 * zero or more and full permissions. Otherwise the user opens the email/password form or scans a
 * fingerprint. A successful scan starts an AuthenticationTask with the stored credentials, or
 * opens the form when none are stored. Fingerprint listening lives in cancellationSignal: onPause
 * cancels it and remembers it, onResume restarts it, and back from the form listens again.
 */
package com.syronor.minder.Login.UI;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syronor.minder.Login.Helpers.Tasks.AuthenticationTask;
import com.syronor.minder.Login.UI.Callbacks.LoginLoaderCallbacks;
import com.syronor.minder.Login.UI.Listeners.AcceptInviteOnClickListener;
import com.syronor.minder.Login.UI.Listeners.EmailSignInOnClickListener;
import com.syronor.minder.Login.UI.Listeners.PasswordOnEditorActionListener;
import com.syronor.minder.Login.UI.Listeners.RememberMeOnCheckChangeListener;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A login screen that offers login via email/password.
 */
public class LoginMainUI extends AppCompatActivity {

    /**
     * Request code for permission requests.
     */
    private final static int PERMISSION_RESULT_REQUEST_CODE = 158;
    /**
     * Static, so it holds the instance made by the most recent onCreate; it must be assigned
     * before SetupUI runs, because SetupUI reads it and hands it to the remember-me listener.
     */
    public static Settings settings;
    /**
     * UI references.
     */
    public AutoCompleteTextView EmailView;
    public TextView PasswordView, ServerView;
    public CheckBox rememberMe;
    /**
     * PermissionsGranted is set by CheckAppPermissions; isLoginScreenActive is true while the
     * email/password form is showing and decides what a back press does.
     */
    private boolean PermissionsGranted = false, isLoginScreenActive = false;
    private View LoginFormView, ProgressView, UsernamePasswordForm;
    private Button mEmailSignInButton;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Non-null from each AuthenticateFingerprint call until CancelFingerPrintSensor; onPause reads
     * it to tell whether listening was active.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set when onPause stopped fingerprint listening, so that onResume starts it again.
     */
    private boolean isFingerprintPaused = false;
    private View fingerprintPanel;
    private TextView OpenSignInFormButton;
    /**
     * Counts taps on the logo; the seventh tap shows the server box and resets the count, so a
     * further seven taps are needed to fire again.
     */
    private int hiddenLogoCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(this);

        // Must come before CheckAppPermissions, which uses mEmailSignInButton on its denied path;
        // that field is only looked up in SetupUI, so the reverse order would throw a
        // NullPointerException.
        SetupUI();

        //Check if Permissions are granted. If TRUE, initiate Login GetLoaderManager
        CheckAppPermissions();
        // All three must hold: a token that is not blank after trimming, a device ID of at least
        // 0, and every needed permission. When permissions are missing, CheckAppPermissions has
        // already started PermissionsUI and this screen stays.
        if (settings.getAccessToken().trim().length() > 0 && settings.getDeviceID() > -1 && PermissionsGranted) {
            //Skip login screen
            Logger.LogDebug("Already Logged In. Skipping...");

            // SetupUI may already have started fingerprint listening, so it is stopped before
            // leaving; otherwise a later scan could start a sign-in from a finished screen.
            CancelFingerPrintSensor();

            //Open the main screen and close this one.
            startActivity(new Intent(this, MinderMainUI.class));
            finish();
        }
    }

    private void SetupUI() {
        setContentView(R.layout.activity_login_main_ui);

        //Set links on TERMS TextView
        TextView textViewTerms = findViewById(R.id.textViewTerms);
        textViewTerms.setVisibility(View.GONE); // hide the terms text.

        // The layout text is parsed as HTML and given LinkMovementMethod so its links respond to
        // taps, even though the view is hidden above.
        textViewTerms.setText(Html.fromHtml(textViewTerms.getText().toString(), Html.FROM_HTML_MODE_LEGACY));
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());

        //Server address input box, hidden by default
        ServerView = findViewById(R.id.server);
        ServerView.setVisibility(View.GONE);

        //Email Address auto completer
        EmailView = findViewById(R.id.email);
        if (PermissionsGranted)
            getLoaderManager().initLoader(0, null, new LoginLoaderCallbacks(this, EmailView));


        //Password input box
        PasswordView = findViewById(R.id.password);
        PasswordView.setOnEditorActionListener(new PasswordOnEditorActionListener(this));

        //Sign In button event listener
        mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new EmailSignInOnClickListener(this));

        //Accept Invite TextView event listener
        TextView AcceptInviteTextView = findViewById(R.id.accept_invite_bt_texview);
        AcceptInviteTextView.setOnClickListener(new AcceptInviteOnClickListener(this));

        LoginFormView = findViewById(R.id.login_form);
        ProgressView = findViewById(R.id.login_progress);

        //Find Panel with User/Email TextBoxes
        UsernamePasswordForm = findViewById(R.id.user_pass_container);
        // The form starts hidden. It appears through the open button, through SetupFingerprint
        // when no fingerprint hardware is found, or through ShowLoginScreen.
        UsernamePasswordForm.setVisibility(View.GONE);

        //Set default state of RememberMe CheckBox
        rememberMe = findViewById(R.id.remember_me_checkbox);
        rememberMe.setOnCheckedChangeListener(new RememberMeOnCheckChangeListener(settings));

        //Fingerprint
        ImageView fingerprintImageView = findViewById(R.id.fingerprint_sign_in_imageView);

        //Find App Logo
        ImageView AppLogo = findViewById(R.id.login_logo_imageview);

        fingerprintPanel = findViewById(R.id.fingerprint_sing_in_layout);
        fingerprintPanel.setVisibility(View.GONE);

        //Button that opens the sign in form.
        OpenSignInFormButton = findViewById(R.id.open_sign_in_form_button);
        OpenSignInFormButton.setVisibility(View.VISIBLE);
        // Opening the form stops fingerprint listening, so a scan cannot sign in behind it. The
        // fields are refilled from settings on every open, which overwrites any unsaved edits.
        // With remember-me off, email and password are cleared but the server text is kept.
        OpenSignInFormButton.setOnClickListener(v -> {
            isLoginScreenActive = true;
            UsernamePasswordForm.setVisibility(View.VISIBLE);
            OpenSignInFormButton.setVisibility(View.GONE);
            fingerprintPanel.setVisibility(View.GONE);

            //Play "ROLL" animation
            PlayAnimationLoginPanel(UsernamePasswordForm);

            //Cancel Fingerprint Sensor
            CancelFingerPrintSensor();

            //Set default state of RememberMe CheckBox
            if (settings.getRememberMe()) {
                rememberMe.setChecked(true);
                EmailView.setText(settings.getUsername());
                PasswordView.setText(settings.getPassword());
                ServerView.setText(settings.getServerAddress());
            } else {
                rememberMe.setChecked(false);
                EmailView.setText("");
                PasswordView.setText("");
            }
        });

        //Tapping the logo seven times reveals the server address
        AppLogo.setOnClickListener(v -> {
            hiddenLogoCounter++;
            // Exactly 7, not at least 7, because the counter returns to 0 here.
            if (hiddenLogoCounter == 7) {
                hiddenLogoCounter = 0;
                ServerView.setVisibility(View.VISIBLE);
                PlayAnimationScaleY(ServerView);
            }
        });

        //Fall back to the default server when none is set.
        String serverTxt = ServerView.getText().toString();
        // An empty server box gets the default server string resource. With remember-me on, the
        // block below then replaces it with the stored address, so the stored value wins.
        if (serverTxt.contentEquals("")) serverTxt = getString(R.string.DefaultServer);
        ServerView.setText(serverTxt);

        //Setup Fingerprint sensor
        SetupFingerprint();

        //Rules for RememberMe
        if (settings.getRememberMe()) {
            rememberMe.setChecked(true);
            EmailView.setText(settings.getUsername());
            PasswordView.setText(settings.getPassword());
            ServerView.setText(settings.getServerAddress());
        } else {
            rememberMe.setChecked(false);
            EmailView.setText("");
            PasswordView.setText("");
        }
    }

    /**
     * Starts at true and flips to false for each requested permission that is denied. Permissions
     * that do not exist on the running Android version are skipped first. If any permission is
     * missing, PermissionsUI is started to request them. If reading the package info throws, the
     * stack trace is printed and the flag stays true.
     */
    private void CheckAppPermissions() {
        PermissionsGranted = true;

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // A null array means the manifest requests no permissions, so the flag stays true.
            if (pi.requestedPermissions != null) {

                ArrayList<String> PermissionsNotGranted = new ArrayList<>();

                for (String permission : pi.requestedPermissions) {
                    //Skip ACCESS_BACKGROUND_LOCATION for Android versions < 10 (Q)
                    if (permission.contentEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        continue;

                    //Skip MANAGE_EXTERNAL_STORAGE for Android versions < 11 (R)
                    if (permission.contentEquals(Manifest.permission.MANAGE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        continue;

                    //Skip BLUETOOTH_CONNECTION and BLUETOOTH_SCAN and SCHEDULE_EXACT_ALARM for Android versions < 12 (S)
                    if ((permission.contentEquals(Manifest.permission.BLUETOOTH_CONNECT)
                            || permission.contentEquals(Manifest.permission.BLUETOOTH_SCAN)
                            || permission.contentEquals(Manifest.permission.SCHEDULE_EXACT_ALARM))
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) continue;

                    //SYSTEM_ALERT_WINDOW, MANAGE_EXTERNAL_STORAGE and READ_PRIVILEGED_PHONE_STATE are not required here.

                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
                            && !permission.contentEquals(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            && !permission.contentEquals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                            && !permission.contains("READ_PRIVILEGED_PHONE_STATE")) {
                        PermissionsNotGranted.add(permission);
                        PermissionsGranted = false;
                    }
                }

                if (!PermissionsGranted) {
                    startActivity(new Intent(this, PermissionsUI.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With all permissions granted, loader 0 feeds EmailView's suggestions. Otherwise sign-in
        // is disabled and marked with an error until onRequestPermissionsResult clears it.
        if (PermissionsGranted)
            getLoaderManager().initLoader(0, null, new LoginLoaderCallbacks(this, EmailView));
        else {
            mEmailSignInButton.setEnabled(PermissionsGranted);
            mEmailSignInButton.setError("Some Permissions were denied.");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isPermissionGranted = true;

        // Results are only checked for request code 158; any other code leaves the flag true and
        // enables sign-in. An empty grantResults also leaves it true. For example, results
        // [GRANTED, DENIED] give false and show the toast.
        if (requestCode == PERMISSION_RESULT_REQUEST_CODE) {
            int index = 0;
            for (int result : grantResults) {
                if (permissions[index].contentEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue;

                if (result != PackageManager.PERMISSION_GRANTED) isPermissionGranted = false;
                index++;
            }
        }

        if (isPermissionGranted) {
            getLoaderManager().initLoader(0, null, new LoginLoaderCallbacks(this, EmailView));
            // Undoes the disabled state and error text set by CheckAppPermissions.
            mEmailSignInButton.setEnabled(true);
            mEmailSignInButton.setError(null);
            mEmailSignInButton.requestFocus();
        } else {
            Toast.makeText(this
                    , "Application is disabled. Please allow all permissions in Android Settings. Make sure Location is set to 'ALLOW ALL THE TIME'."
                    , Toast.LENGTH_LONG)
                    .show();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Only visibility changes, with no animation, so repeated calls with the same value leave
        // the same state.
        if (show) {
            LoginFormView.setVisibility(View.GONE);
            ProgressView.setVisibility(View.VISIBLE);
        } else {
            LoginFormView.setVisibility(View.VISIBLE);
            ProgressView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("MissingPermission")
    private void SetupFingerprint() {
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A null manager skips this hardware check; AuthenticateFingerprint then does nothing,
        // because it needs a non-null manager.
        if (fingerprintManager != null) {
            if (!fingerprintManager.isHardwareDetected()) {
                Logger.LogDebug("Fingerprint hardware not detected.");

                //Show the Login Panel
                isLoginScreenActive = true;
                UsernamePasswordForm.setVisibility(View.VISIBLE);
                fingerprintPanel.setVisibility(View.GONE);
                OpenSignInFormButton.setVisibility(View.GONE);

                //Play "ROLL" animation
                PlayAnimationLoginPanel(UsernamePasswordForm);

                // Returns before a cryptoObject is made, so AuthenticateFingerprint never listens
                // on this device and the form is the only way in.
                return;
            }
        }

        if (keyguardManager != null) {
            // Without a secure lock screen, no key is made and the fingerprint panel stays hidden;
            // the open button is the only way to reach the form.
            if (!keyguardManager.isKeyguardSecure()) {
                Logger.LogDebug("Keyguard note enabled.");
                return;
            }
        }

        fingerprintPanel.setVisibility(View.VISIBLE);

        KeyStore keyStore;
        KeyGenerator keyGenerator;

        //Generate Key to Dec and Enc
        try {
            String inst = "AES";
            String KS = "AndroidKeyStore";

            keyStore = KeyStore.getInstance(KS);
            keyGenerator = KeyGenerator.getInstance(inst, KS);

            // The Android keystore must be loaded before keys can be generated or read; load(null)
            // does this without a stream or password.
            keyStore.load(null);
            // AES key with CBC and PKCS7 under the alias "KEY_NAME". It requires user
            // authentication, so the cipher built on it only becomes usable through a successful
            // fingerprint scan. Each SetupFingerprint call generates a key under this same alias.
            keyGenerator.init(new KeyGenParameterSpec.Builder("KEY_NAME",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();
        } catch (Exception e) {
            Logger.LogError("Error trying get or generate key.", e);
            return;
        }

        //Initiates the Cipher object to be passed to FingerprintManager.CryptoObject
        Cipher cipher;
        SecretKey key;
        try {
            // The transformation, "AES/CBC/PKCS7Padding", must match the block mode and padding
            // the key allows, or init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/"
                    + KeyProperties.BLOCK_MODE_CBC
                    + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyStore.load(null);
            key = (SecretKey) keyStore.getKey("KEY_NAME", null);
            // If any step here fails, the method returns with the panel visible but no listening
            // started.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            Logger.LogError("Error trying get or generate secret key.", e);
            return;
        }

        // Wraps the cipher so FingerprintManager ties the scan to this authentication-bound key.
        cryptoObject = new FingerprintManager.CryptoObject(cipher);

        AuthenticateFingerprint();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private void AuthenticateFingerprint() {
        // Does nothing until SetupFingerprint has created both the manager and cryptoObject.
        if (fingerprintManager != null && cryptoObject != null) {
            if (!fingerprintManager.isHardwareDetected()) {
                Logger.LogDebug("Fingerprint hardware not detected.");
                return;
            }
            fingerprintPanel.setVisibility(View.VISIBLE);
            // A new signal for each authenticate call; CancelFingerPrintSensor uses it to stop
            // this call.
            cancellationSignal = new CancellationSignal();
            // Flags are 0, and a null handler makes the callbacks arrive on the main looper, so
            // they can touch views directly.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    // Errors are only logged; listening is not restarted here.
                    Logger.LogError("Auth: Error - " + errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);

                    Logger.LogDebug("Please touch fingerprint sensor to sign in.");
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    Logger.LogDebug("Auth: Succeeded.");

                    //Verify first time signing in
                    VerifyFirstTimeSigning();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A finger that does not match is only logged; the sensor keeps listening for
                    // another try.
                    Logger.LogDebug("Auth: Failed.");
                }
            }, null);
        }
    }

    /**
     * Nulls the signal after cancelling, so a second call does nothing.
     */
    public void CancelFingerPrintSensor() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void VerifyFirstTimeSigning() {
        // The form opens only when both username and password are empty; if just one is empty,
        // auto sign-in still runs with it.
        if (settings.getUsername().isEmpty() && settings.getPassword().isEmpty()) {
            Logger.LogDebug("First time log in...");
            ShowLoginScreen();

            //Play "ROLL" animation
            PlayAnimationLoginPanel(UsernamePasswordForm);
        } else {
            //Try automagically log in
            new AuthenticationTask(this
                    , settings.getServerAddress()
                    , settings.getUsername()
                    , settings.getPassword())
                    .execute();

            //Cancel FingerPrint Sensor
            CancelFingerPrintSensor();
        }

    }

    /**
     * Only switches panels; it neither animates nor stops the sensor, which callers handle
     * themselves.
     */
    public void ShowLoginScreen() {
        isLoginScreenActive = true;
        UsernamePasswordForm.setVisibility(View.VISIBLE);
        fingerprintPanel.setVisibility(View.GONE);
        OpenSignInFormButton.setVisibility(View.GONE);
    }

    private void PlayAnimationLoginPanel(View view) {
        ObjectAnimator rotateAnimator, animX, animY;

        // A full 360-degree turn while growing from 10% to full size on both axes, all over 500
        // ms.
        rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0.0f, 360);
        animX = ObjectAnimator.ofFloat(view, "scaleX", 0.1f, 1.0f);
        animY = ObjectAnimator.ofFloat(view, "scaleY", 0.1f, 1.0f);

        AnimatorSet rotation = new AnimatorSet();
        rotation.playTogether(rotateAnimator, animX, animY);
        rotation.setDuration(500);
        rotation.start();
    }

    private void PlayAnimationScaleY(View view) {
        ObjectAnimator animY;

        // Grows the view vertically from zero to full height over 500 ms.
        animY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.f);

        animY.setDuration(500);
        animY.start();
    }

    @Override
    public void onBackPressed() {
        //Keep listening for Fingerprint
        if (isLoginScreenActive && fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            UsernamePasswordForm.setVisibility(View.GONE);
            ServerView.setVisibility(View.GONE);
            OpenSignInFormButton.setVisibility(View.VISIBLE);
            AuthenticateFingerprint();
        }

        // Cleared on every back press, whether or not the branch above ran.
        isLoginScreenActive = false;
    }

    /**
     * A scan while this screen is hidden must not sign in, so listening stops here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Must be read before cancelling, because CancelFingerPrintSensor nulls the signal this
        // test depends on.
        isFingerprintPaused = cancellationSignal != null;
        CancelFingerPrintSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only listening that onPause stopped; the flag is cleared first so a later
        // resume does not restart it twice.
        if (isFingerprintPaused) {
            isFingerprintPaused = false;
            AuthenticateFingerprint();
        }
    }
}
