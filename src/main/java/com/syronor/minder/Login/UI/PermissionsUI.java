/*
 * Shows a location disclosure layout with two buttons. "Yes" works out which requested permissions
 * are missing and asks the system for them; "no" ends the activity stack through finishAffinity.
 * LoginMainUI opens when nothing is missing, or when onRequestPermissionsResult finds no denial.
 * The skip rules match LoginMainUI's own check, so both screens agree on what counts as missing.
 */
package com.syronor.minder.Login.UI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syronor.minder.R;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class PermissionsUI extends AppCompatActivity {
    /**
     * Same value as LoginMainUI's code; onRequestPermissionsResult only checks results that carry
     * it.
     */
    private static final int PERMISSION_RESULT_REQUEST_CODE = 158;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetupUI();
    }

    private void SetupUI() {
        setContentView(R.layout.dialog_gps_disclosure);

        Button gps_disclosure_yes, gps_disclosure_no;

        gps_disclosure_yes = findViewById(R.id.gps_disclosure_yes);
        gps_disclosure_no = findViewById(R.id.gps_disclosure_no);

        gps_disclosure_yes.setOnClickListener(v -> {
            CheckAppPermissions();
        });

        gps_disclosure_no.setOnClickListener(v -> {
            // Finishes this activity and the activities below it in the task that share its
            // affinity, so the LoginMainUI that started it closes too.
            finishAffinity();
        });
    }

    private void CheckAppPermissions() {
        // Local and recomputed on every tap of the yes button.
        boolean PermissionsGranted = true;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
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

                    //SYSTEM_ALERT_WINDOW, MANAGE_EXTERNAL_STORAGE and READ_PRIVILEGED_PHONE_STATE are not requested here.

                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
                            && !permission.contentEquals(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            && !permission.contentEquals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                            && !permission.contains("READ_PRIVILEGED_PHONE_STATE")) {
                        PermissionsNotGranted.add(permission);
                        PermissionsGranted = false;
                    }
                }

                if (!PermissionsGranted) {
                    // On Android 11 and later, with two or more missing, background location is
                    // left out because it has to be requested on its own after the other location
                    // permissions. The set drops duplicates and loses order: missing [fine
                    // location, background location, camera] requests {fine location, camera}. A
                    // lone missing permission, even background location, goes through the else
                    // branch.
                    if (PermissionsNotGranted.toArray().length > 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        //BACKGROUND LOCATION ACCESS should be asked later.
                        ActivityCompat.requestPermissions
                                (
                                        this,
                                        PermissionsNotGranted.stream().filter
                                                (
                                                        p ->
                                                                !p.contentEquals
                                                                        (
                                                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                                                        )
                                                )
                                                .collect(Collectors.toSet()).toArray(new String[0]),
                                        PERMISSION_RESULT_REQUEST_CODE
                                );
                    } else
                        ActivityCompat.requestPermissions
                                (
                                        this,
                                        PermissionsNotGranted.toArray(new String[0]),
                                        PERMISSION_RESULT_REQUEST_CODE
                                );
                }
            }

            // The request is asynchronous, so on the request path this toast shows at once while
            // the system dialog is up; the answer arrives in onRequestPermissionsResult.
            if (PermissionsGranted)
                startActivity(new Intent(this, LoginMainUI.class));
            else
                Toast.makeText(this, "Some Permissions were denied.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure is only printed; neither a request nor LoginMainUI follows.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isPermissionGranted = true;

        // Only code 158 is checked; another code, or an empty grantResults, leaves the flag true
        // and opens LoginMainUI.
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
            // LoginMainUI is started on top without finishing this screen, so it stays below in
            // the task.
            startActivity(new Intent(this, LoginMainUI.class));
        } else {
            Toast.makeText(this
                    , "Application is disabled. Please allow all permissions in Android Settings. Make sure Location is set to 'ALLOW ALL THE TIME'."
                    , Toast.LENGTH_LONG)
                    .show();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
