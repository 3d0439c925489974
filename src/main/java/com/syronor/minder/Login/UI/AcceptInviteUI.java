/*
 * Activity that collects an invitation UUID as five hex groups (8-4-4-4-12), typed by the user or
 * prefilled from a deep link carrying "/Register?uid=" and "&url=". Pressing send validates the
 * groups, joins them into InvitationUUID, then submits it on a background thread with the server
 * address from ServerView. On success it reads the returned email and starts RegisterUI with the
 * email, UUID and server, then a result screen; on failure it shows only the result screen.
 * ErrorTextView is the one place every validation and parsing error is shown.
 */
package com.syronor.minder.Login.UI;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.SendAlertResultActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcceptInviteUI extends AppCompatActivity {

    /**
     * Extra keys read by RegisterUI; Send fills all three from the server response, InvitationUUID
     * and ServerView.
     */
    public static final String INVITATION_UID_KEY = "INVITATION_UID_KEY";
    public static final String SERVER_URL_REGISTER_KEY = "SERVER_URL_REGISTER_KEY";
    public static final String EMAIL_REGISTER_KEY = "EMAIL_REGISTER_KEY";

    /**
     * One field per UUID group, in order: 8, 4, 4, 4 and 12 hex characters.
     */
    private EditText UIDEditText1;
    private EditText UIDEditText2;
    private EditText UIDEditText3;
    private EditText UIDEditText4;
    private EditText UIDEditText5;
    /**
     * Holds the server URL passed both to AcceptInvitation and to RegisterUI, so whatever it shows
     * when send is pressed is the server used.
     */
    private EditText ServerView;
    private TextView ErrorTextView;

    /**
     * Set only by ValidateSeparateUUIDs on success; Send reads it, which is why the send button
     * validates first.
     */
    private String InvitationUUID = "";

    /**
     * Counts logo taps toward the seven that reveal ServerView.
     */
    private int hiddenLogoCounter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_invite_ui);

        UIDEditText1 = findViewById(R.id.uid_1_invite_field_edittext);
        UIDEditText2 = findViewById(R.id.uid_2_invite_field_edittext);
        UIDEditText3 = findViewById(R.id.uid_3_invite_field_edittext);
        UIDEditText4 = findViewById(R.id.uid_4_invite_field_edittext);
        UIDEditText5 = findViewById(R.id.uid_5_invite_field_edittext);
        ServerView = findViewById(R.id.invite_server);
        // Hidden, but given the default server so a send without a deep link or a reveal still has
        // an address.
        ServerView.setVisibility(View.GONE);
        ServerView.setText(getString(R.string.DefaultServer));

        ImageButton cancelButton = findViewById(R.id.cancel_invitation_code);
        ImageButton sendButton = findViewById(R.id.send_invitation_code);
        ImageView imgView = findViewById(R.id.invite_logo_imageview);
        ErrorTextView = findViewById(R.id.error_accept_invitation_code_textview);

        cancelButton.setOnClickListener(view -> this.onBackPressed());

        sendButton.setOnClickListener(view -> {
            if(ValidateSeparateUUIDs()){
                Send();
            }
        });

        // Tapping the logo seven times reveals the server address field
        imgView.setOnClickListener(view -> {
            hiddenLogoCounter += 1;

            // Counter resets at seven, so taps 7, 14, 21 each replay the reveal animation.
            if(hiddenLogoCounter == 7){
                hiddenLogoCounter = 0;
                ServerView.setVisibility(View.VISIBLE);
                PlayAnimationScaleY(ServerView);
            }
        });

        // Done on the last field just drops focus; returning false leaves the default action
        // handling in place.
        UIDEditText5.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                View view = this.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
            }

            return false;
        });

        Intent myIntent = getIntent();
        Uri data = myIntent.getData();
        if(data != null){
            String url = data.toString();

            // Both markers are required; a link missing either gets the invalid-URL message and
            // prefills nothing.
            if(url.contains("/Register?uid=") && url.contains("&url=")){
                try {
                    String serverHost = "https://" + url.split("&url=")[1] + "/";

                    // Accepts an optional scheme, then a dotted hostname or an IPv4 address with
                    // each octet limited to 0-255, an optional port of one to five digits, and
                    // optional alphanumeric path segments.
                    String hostUrlRegex = "^(http://|https://)?([A-Za-z0-9.-]{2,}" +
                            ".[A-Za-z]{2,4}|(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" +
                            ".(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" +
                            ".(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" +
                            ".(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))" +
                            "(:[0-9]{1,5})?/?([a-zA-Z0-9]+/?)*$";

                    Pattern pattern =
                            Pattern.compile(hostUrlRegex);
                    Matcher matcherName = pattern.matcher(serverHost);

                    if(matcherName.matches()) {
                        ServerView.setText(serverHost);
                    }
                    else{
                        Logger.LogError("Invalid host url: " + serverHost);
                        ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Host));
                        ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                        // Returning here skips UUID parsing, so a link with a bad host leaves all
                        // five fields empty.
                        return;
                    }
                }
                catch (Exception e){
                    Logger.LogError("Invalid host url.", e);
                    ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Host));
                    ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                    return;
                }

                try {
                    String[] split0 = url.split("&url=");
                    // "?" is escaped because split takes a regex; for
                    // "...Register?uid=1a2b3c4d-...&url=host" split1[1] is "1a2b3c4d-...".
                    String[] split1 = split0[0].split("\\?uid=");
                    if(validateUUIDCode(split1[1])) {
                        String[] splitUid = split1[1].split("-");
                        // A string that passed validateUUIDCode always splits into exactly five
                        // groups; each is lowercased before display.
                        if(splitUid.length > 4) {
                            UIDEditText1.setText(splitUid[0].toLowerCase());
                            UIDEditText2.setText(splitUid[1].toLowerCase());
                            UIDEditText3.setText(splitUid[2].toLowerCase());
                            UIDEditText4.setText(splitUid[3].toLowerCase());
                            UIDEditText5.setText(splitUid[4].toLowerCase());
                        }
                    }
                    else{
                        Logger.LogError(getString(R.string.AcceptInvite_Invalid_UUID) + ": " + split1[1]);
                        ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_UUID) + ": " + split1[1].toLowerCase());
                        ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                    }
                }
                catch (Exception e){
                    Logger.LogError(getString(R.string.AcceptInvite_Invalid_UUID), e);
                    ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_UUID));
                    ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                }
            }
            else{
                Logger.LogError("Invalid url.");
                ErrorTextView.setText(getString(R.string.AcceptInvite_URL));
                ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            }
        }
    }

    /**
     * Returns true only when the whole string is a hyphenated 8-4-4-4-12 hex UUID in either case;
     * null or empty returns false before the regex is compiled.
     */
    private boolean validateUUIDCode(String UUID){
        if(UUID == null || UUID.matches("")){
            Logger.LogError("Invitation UUID is empty.");
            return false;
        }

        String uuidRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
        Pattern pattern = Pattern.compile(uuidRegex);
        Matcher matcherName = pattern.matcher(UUID);

        if (matcherName.matches()) {
            Logger.LogDebug("Valid UUID {" + UUID + "}.");
            return true;
        } else {
            Logger.LogError("Invalid UUID {" + UUID + "}.");
            return false;
        }
    }

    /**
     * Checks the fields in order and stops at the first bad one, showing that field's own message.
     * On success it clears the error and stores the groups joined by hyphens, keeping the case as
     * typed, e.g. "AB12CD34", "0a1b"... becomes "AB12CD34-0a1b-...".
     */
    private boolean ValidateSeparateUUIDs() {
        String uid1 = UIDEditText1.getText().toString();
        String uid2 = UIDEditText2.getText().toString();
        String uid3 = UIDEditText3.getText().toString();
        String uid4 = UIDEditText4.getText().toString();
        String uid5 = UIDEditText5.getText().toString();

        if(!uid1.matches("[a-fA-F0-9]{8}")){
            Logger.LogError("Invalid first field.");
            ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Field_1));
            ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            return false;
        }

        if(!uid2.matches("[a-fA-F0-9]{4}")){
            Logger.LogError("Invalid second field.");
            ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Field_2));
            ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            return false;
        }

        if(!uid3.matches("[a-fA-F0-9]{4}")){
            Logger.LogError("Invalid third field.");
            ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Field_3));
            ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            return false;
        }

        if(!uid4.matches("[a-fA-F0-9]{4}")){
            Logger.LogError("Invalid fourth field.");
            ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Field_4));
            ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            return false;
        }

        if(!uid5.matches("[a-fA-F0-9]{12}")){
            Logger.LogError("Invalid fifth field.");
            ErrorTextView.setText(getString(R.string.AcceptInvite_Invalid_Field_5));
            ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.Panic));
            return false;
        }

        // Clears any earlier error and resets its colour so a later failure starts from a clean
        // state.
        ErrorTextView.setText("");
        ErrorTextView.setTextColor(ContextCompat.getColor(this, R.color.PrimaryButton));

        InvitationUUID = UIDEditText1.getText().toString() +
                "-" + UIDEditText2.getText().toString() +
                "-" + UIDEditText3.getText().toString() +
                "-" + UIDEditText4.getText().toString() +
                "-" + UIDEditText5.getText().toString();

        return true;
    }

    /**
     * Runs the network call on a fresh single-thread executor, off the UI thread, once per press.
     */
    private void Send(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                Logger.LogDebug("Sending invitation uuid to server.");
                WebConnect webConnect = new WebConnect(this, new Settings(this).getServerAddress());
                APIResponse apiResponse = webConnect.AcceptInvitation(ServerView.getText().toString(), InvitationUUID);

                if(apiResponse.Success){
                    JsonParser jsonParser = new JsonParser();
                    // A Data value that is not a JSON object fails this cast and lands in the
                    // catch as a send failure.
                    JsonObject emailData = (JsonObject) jsonParser.parse(apiResponse.Data);

                    // JsonElement.toString gives the JSON form with surrounding quotes, e.g.
                    // "\"name@host\""; the replace strips every quote, leaving name@host. A
                    // missing "Email" key makes get return null, and the resulting exception is
                    // caught below.
                    String Email = emailData.get("Email").toString();
                    Email = Email.replace("\"", "");

                    Intent myIntent = new Intent(this, RegisterUI.class);
                    myIntent.putExtra(EMAIL_REGISTER_KEY, Email); //pass email such that is doesnt need to be input.
                    myIntent.putExtra(INVITATION_UID_KEY, InvitationUUID);
                    myIntent.putExtra(SERVER_URL_REGISTER_KEY, ServerView.getText().toString());
                    startActivity(myIntent);
                    // This activity finishes after starting RegisterUI, and the result screen is
                    // started last, after both.
                    finish();

                    OpenResultActivity(getString(R.string.AcceptInvite_Send_UUID_Successfully), true);
                }
                else{
                    // On a failed response this activity stays open, so the user can edit the
                    // fields and send again.
                    Logger.LogError("Failed to send invitation UUID. Error: " + apiResponse.ResponseMessage);
                    OpenResultActivity(getString(R.string.AcceptInvite_Failed_To_Send_UUID), false);
                }
            } catch (Exception e) {
                Logger.LogError("Failed to send invitation UUID.", e);
                OpenResultActivity(getString(R.string.AcceptInvite_Failed_To_Send_UUID), false);
            }
        });
        // The thread ends once the sending is done, so each press leaves none behind.
        executor.shutdown();
    }

    private void OpenResultActivity(String resultMessage, boolean isSuccessful){
        // The result screen receives the message and the success flag under these two keys.
        Intent myIntent = new Intent(this, SendAlertResultActivity.class);
        myIntent.putExtra("ALERT_MESSAGE_TITLE", resultMessage);
        myIntent.putExtra("IS_RESULT_SUCCESSFUL", isSuccessful);
        startActivity(myIntent);
    }

    private void PlayAnimationScaleY(View view){
        // Scales the revealed field vertically from flat to full height over 500 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view,"scaleY",0f, 1f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LoginMainUI.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }
}
