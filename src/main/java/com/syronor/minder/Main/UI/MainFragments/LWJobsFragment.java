/*
 * Builds the lone-worker job screen in one of four states, chosen in callFromIntent from whether
 * LoneWorkerBackgroundService is running and from the job ending time stored in Settings. The
 * states are a new-job form, an "unavailable" notice, a running-job view, and a running-job view
 * whose time has passed. onCreateView runs SetupUI first to bind the EditText fields that every
 * state method then writes to, and only then runs callFromIntent. Title, location, start and end
 * times and the snoozed flag are read from Settings. Listeners receive either this fragment or the
 * activity.
 */
package com.syronor.minder.Main.UI.MainFragments;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.LoneWorker.UI.Listeners.BeginButtonOnClickListener;
import com.syronor.minder.LoneWorker.UI.Listeners.CompleteButtonOnClickListener;
import com.syronor.minder.LoneWorker.UI.Listeners.EditTextToTimePickerOnClickListener;
import com.syronor.minder.LoneWorker.UI.Listeners.ExtendButtonOnClickListener;
import com.syronor.minder.LoneWorker.UI.Listeners.LoneWorkerJobsLocationUpdateFocusChangeListener;
import com.syronor.minder.LoneWorker.UI.Listeners.LoneWorkerJobsTextChangedListener;
import com.syronor.minder.LoneWorker.UI.Listeners.LoneWorkerJobsTitleUpdateFocusChangeListener;
import com.syronor.minder.LoneWorker.UI.Listeners.SnoozeButtonOnClickListener;
import com.syronor.minder.Main.UI.Listeners.CloseFragmentOnClickListener;
import com.syronor.minder.Main.UI.Listeners.EditTextFocusOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.loggerUtility.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LWJobsFragment extends Fragment {

    public final static String NewLoneWorkerJobKey = "NewLoneWorkerJobKey";

    private ImageButton ExtendButton;
    // These public widget fields are assigned only in CurrentJobSetupUI, so they stay null on the
    // new-job and unavailable paths; listeners built with this fragment can reach them.
    public ImageButton UpdateButton;
    public ImageButton CompleteButton;

    public EditText LoneWorkerJobTitleEditText;
    public EditText LoneWorkerJobLocation;
    public EditText LoneWorkerJobStartingTimeEditText;
    public EditText LoneWorkerJobEndingTimeEditText;
    public LinearLayout SnoozeButtonLayout;
    public LinearLayout CompleteButtonLayout;
    public LinearLayout UpdateButtonLayout;
    public TextView LWJobButtonLabel;
    public ImageButton SnoozeButton;

    public LWJobsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lwjobs, container, false);
        // Order matters: callFromIntent's state methods dereference the EditText fields that
        // SetupUI assigns.
        SetupUI(view);
        callFromIntent(view);
        return view;
    }

    // Binds the views shared by all four states and the close button; state-specific wiring is
    // left to callFromIntent.
    private void SetupUI(@NonNull final View view) {

        Button _CancelButton = view.findViewById(R.id.fragment_LW_jobs_close_button);
        _CancelButton.setOnClickListener(new CloseFragmentOnClickListener(getActivity()));

        LoneWorkerJobTitleEditText = view.findViewById(R.id.LoneWorkerJobTitleEditText);

        LoneWorkerJobStartingTimeEditText = view.findViewById(R.id.LoneWorkerJobStartingTimeEditText);
        // findViewById returns null when the layout lacks the id, so alignment is applied only
        // when the view exists.
        if (LoneWorkerJobStartingTimeEditText != null) {
            LoneWorkerJobStartingTimeEditText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        LoneWorkerJobEndingTimeEditText = view.findViewById(R.id.LoneWorkerJobEndingTimeEditText);
        if (LoneWorkerJobEndingTimeEditText != null) {
            LoneWorkerJobEndingTimeEditText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        LoneWorkerJobLocation = view.findViewById(R.id.LoneWorkerJobLocationEditText);

        LWJobButtonLabel = view.findViewById(R.id.lw_job_button_identifier_TextView);
    }

    // Fills the screen from the stored job while the service runs. It returns early with no
    // activity or when NewJobButtonLayout is missing, leaving every button field unassigned.
    private void CurrentJobSetupUI(@NonNull final View view) {

        final FragmentActivity _activity = getActivity();

        if (_activity == null) {
            return;
        }

        LinearLayout _newJobButtonLayout = view.findViewById(R.id.NewJobButtonLayout);

        if (_newJobButtonLayout == null) {
            return;
        }
        _newJobButtonLayout.setVisibility(View.GONE);

        Settings _settings = new Settings(_activity);

        LoneWorkerJobTitleEditText.setText(_settings.getLoneWorkerJobTitle());
        // Title and location each get a text-changed listener and a focus-change listener; the
        // focus listener also receives the EditText it watches.
        LoneWorkerJobTitleEditText.addTextChangedListener(new LoneWorkerJobsTextChangedListener(this));
        LoneWorkerJobTitleEditText.setOnFocusChangeListener(new LoneWorkerJobsTitleUpdateFocusChangeListener(this, LoneWorkerJobTitleEditText));

        LoneWorkerJobLocation.setText(_settings.getLoneWorkerJobLocation());
        LoneWorkerJobLocation.setOnFocusChangeListener(new LoneWorkerJobsLocationUpdateFocusChangeListener(this, LoneWorkerJobLocation));
        LoneWorkerJobLocation.addTextChangedListener(new LoneWorkerJobsTextChangedListener(this));

        ExtendButton = view.findViewById(R.id.LoneWorkerJobExtendButton);

        if (ExtendButton != null) {
            // Extend stays disabled with the disabled icon while the job is still running; only
            // CurrentJobFinishedUI enables it.
            ExtendButton.setImageDrawable(ContextCompat.getDrawable(_activity, R.drawable.ic_extend_disabled));
            ExtendButton.setEnabled(false);
        }

        SnoozeButtonLayout = view.findViewById(R.id.LoneWorkerJobSnoozeButtonLayout);

        SnoozeButton = view.findViewById(R.id.LoneWorkerJobSnoozeButton);
        if (SnoozeButton != null && SnoozeButtonLayout != null) {
            SnoozeButtonLayout.setVisibility(View.VISIBLE);
            SnoozeButton.setVisibility(View.VISIBLE);
        }

        // When the job is snoozed, the label shows the continue text and the snooze button gets
        // the green play background; the same SnoozeButtonOnClickListener is attached in both
        // cases.
        if (_settings.getLoneWorkerSnoozed()) {
            LWJobButtonLabel.setText(getText(R.string.LoneWorkerJobsJobSnoozeButtonContinue));
            SnoozeButton.setBackground(ContextCompat.getDrawable(_activity, R.drawable.circle_play_empty_green_button));
        }
        SnoozeButton.setOnClickListener(new SnoozeButtonOnClickListener(this));

        Calendar _cal = Calendar.getInstance();
        _cal.setTimeInMillis(_settings.getLoneWorkerJobStartingTime());

        SimpleDateFormat _df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        // A stored time of 0 means not set: the placeholder string is shown and the whole
        // start-time row is hidden. Any other value is formatted as day/month/year hours:minutes
        // in the device locale.
        if (_cal.getTimeInMillis() == 0) {
            LoneWorkerJobStartingTimeEditText.setText(getResources().getText(R.string.LoneWorkerJobsTimeNotSet));
            view.findViewById(R.id.LinearStartTime).setVisibility(View.GONE);
        }
        else {
            String _formattedDate = _df.format(_cal.getTime());
            LoneWorkerJobStartingTimeEditText.setText(_formattedDate);
            view.findViewById(R.id.LinearStartTime).setVisibility(View.VISIBLE);
        }
        // Times are read-only in this view; only NewJobSetupUI attaches time pickers.
        LoneWorkerJobStartingTimeEditText.setEnabled(false);

        // The same Calendar and formatter are reused for the ending time, with the same 0 means
        // not set rule.
        _cal.setTimeInMillis(_settings.getLoneWorkerJobEndingTime());
        if (_cal.getTimeInMillis() == 0) {
            LoneWorkerJobEndingTimeEditText.setText(getResources().getText(R.string.LoneWorkerJobsTimeNotSet));
            view.findViewById(R.id.LinearEndTime).setVisibility(View.GONE);
        }
        else {
            String _formattedDate = _df.format(_cal.getTime());
            LoneWorkerJobEndingTimeEditText.setText(_formattedDate);
            view.findViewById(R.id.LinearEndTime).setVisibility(View.VISIBLE);
        }
        LoneWorkerJobEndingTimeEditText.setEnabled(false);

        CompleteButtonLayout = view.findViewById(R.id.LoneWorkerJobCompleteButtonLayout);

        CompleteButton = view.findViewById(R.id.LoneWorkerJobCompleteButton);
        if (CompleteButton != null && CompleteButtonLayout != null) {
            // Unlike the other buttons, the complete listener receives the activity rather than
            // the fragment.
            CompleteButton.setOnClickListener(new CompleteButtonOnClickListener(getActivity()));
        }

        UpdateButtonLayout = view.findViewById(R.id.LoneWorkerJobUpdateLayout);

        UpdateButton = view.findViewById(R.id.LoneWorkerJobUpdate);
        if (UpdateButton != null) {
            // Update reuses BeginButtonOnClickListener, the same listener the new-job begin button
            // uses.
            UpdateButton.setOnClickListener(new BeginButtonOnClickListener(this));
        }
    }

    // Runs only after CurrentJobSetupUI, when the ending time has passed. It brings the activity
    // over the lock screen, turns the screen on, locks the inputs and swaps snooze for extend.
    private void CurrentJobFinishedUI() {

        final Activity _Activity = getActivity();
        if (_Activity == null) {
            return;
        }

        // Check Permissions and properly set flags on window
        if (android.provider.Settings.canDrawOverlays(_Activity)) {
            // Set flags to make the activity appear on top of lock screen. From API 26 apps may
            // not use the system overlay type; the lock-screen calls and flags below show it.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                _Activity.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
            }
        }
        else {
            Logger.LogWarning("Permission for Overlay is not granted. Loneworker wont be shown above lock screen.");
        }

        // On API 27 and above, the activity-level calls are used and the keyguard is asked to
        // dismiss; the window flags below are added on every API level regardless.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            _Activity.setShowWhenLocked(true);
            _Activity.setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) _Activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(_Activity, null);
            }
        }

        // Set additional flags on window
        _Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        _Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        _Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        _Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Needs CurrentJobSetupUI to have assigned SnoozeButton and SnoozeButtonLayout, since
        // neither is null-checked here.
        SnoozeButton.setVisibility(View.GONE);
        SnoozeButtonLayout.setVisibility(View.GONE);
        LoneWorkerJobTitleEditText.setEnabled(false);
        LoneWorkerJobLocation.setEnabled(false);

        if (ExtendButton != null) {
            ExtendButton.setImageDrawable(ContextCompat.getDrawable(_Activity, R.drawable.ic_extend_enabled));
            ExtendButton.setEnabled(true);
            ExtendButton.setOnClickListener(new ExtendButtonOnClickListener(this));
        }

        // Update is shown with the green play background but stays disabled, so Extend is the only
        // enabled action here.
        if (UpdateButton != null && UpdateButtonLayout != null) {
            UpdateButton.setEnabled(false);
            UpdateButton.setBackground(ContextCompat.getDrawable(_Activity, R.drawable.circle_play_empty_green_button));
            UpdateButton.setVisibility(View.VISIBLE);
            UpdateButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    // Shown when the background service is not running. It hides the running-job buttons and makes
    // the title and location editable on click. The start time is prefilled with the current time
    // and both time fields open pickers.
    private void NewJobSetupUI(@NonNull final View view) {

        LinearLayout _currentJobButtonLayout = view.findViewById(R.id.CurrentJobButtonLayout);
        if (_currentJobButtonLayout != null) {
            _currentJobButtonLayout.setVisibility(View.GONE);
        }

        LoneWorkerJobTitleEditText.setOnClickListener(new EditTextFocusOnClickListener(getContext(), LoneWorkerJobTitleEditText));

        LoneWorkerJobLocation.setOnClickListener(new EditTextFocusOnClickListener(getContext(), LoneWorkerJobLocation));

        LoneWorkerJobStartingTimeEditText.setOnClickListener(new EditTextToTimePickerOnClickListener(this, LoneWorkerJobStartingTimeEditText));
        SimpleDateFormat _df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        String _formattedDate = _df.format(Calendar.getInstance().getTime());
        LoneWorkerJobStartingTimeEditText.setText(_formattedDate);

        LoneWorkerJobEndingTimeEditText.setOnClickListener(new EditTextToTimePickerOnClickListener(this, LoneWorkerJobEndingTimeEditText));

        ImageButton _beginButton = view.findViewById(R.id.LoneWorkerJobBeginButton);
        if (_beginButton != null) {
            _beginButton.setOnClickListener(new BeginButtonOnClickListener(this));
        }
    }

    // Hides every input row and both button rows, then appends a message TextView to the main
    // layout. Each view is null-checked, so a layout missing an id skips only that step.
    private void LWJobUnavailableSetupUI(@NonNull final View view) {

        View _jobTitle = view.findViewById(R.id.LayoutJobTitle);
        if (_jobTitle != null) {
            _jobTitle.setVisibility(View.GONE);
        }
        View _jobLocation = view.findViewById(R.id.LayoutJobLocation);
        if (_jobLocation != null) {
            _jobLocation.setVisibility(View.GONE);
        }
        View _startTime = view.findViewById(R.id.LinearStartTime);
        if (_startTime != null) {
            _startTime.setVisibility(View.GONE);
        }
        View _endTime = view.findViewById(R.id.LinearEndTime);
        if (_endTime != null) {
            _endTime.setVisibility(View.GONE);
        }

        LinearLayout _newJobButtonLayout = view.findViewById(R.id.NewJobButtonLayout);
        if (_newJobButtonLayout != null) {
            _newJobButtonLayout.setVisibility(View.GONE);
        }
        LinearLayout _currentJobButtonLayout = view.findViewById(R.id.CurrentJobButtonLayout);
        if (_currentJobButtonLayout != null) {
            _currentJobButtonLayout.setVisibility(View.GONE);
        }

        LinearLayout _mainLayout = view.findViewById(R.id.MainLoneWorkerLayout);
        if (_mainLayout != null) {
            TextView _jobUnavailableTextview = new TextView(getContext());
            _jobUnavailableTextview.setText(R.string.LoneWorkerJobsUnavailable);
            LinearLayout.LayoutParams _layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins here and the padding below are raw pixels, not density-scaled units.
            _layoutParams.topMargin = 15;
            _layoutParams.bottomMargin = 15;

            _jobUnavailableTextview.setLayoutParams(_layoutParams);
            _jobUnavailableTextview.setTextAppearance(android.R.style.TextAppearance_Medium);
            _jobUnavailableTextview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            _jobUnavailableTextview.setPadding(5, 10, 5, 10);

            // Without a context the text keeps the appearance's default color.
            if (getContext() != null) {
                _jobUnavailableTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.PrimaryButton));
            }

            // The TextView is appended to a freshly inflated view, so each onCreateView adds one
            // message.
            _mainLayout.addView(_jobUnavailableTextview);
        }
    }

    // Decision tree: no activity leaves only the SetupUI bindings; service stopped gives the
    // new-job form. With the service running, an end time of 0 shows unavailable. An end time one
    // minute before now runs the running-job setup plus the finished UI. A future end time runs
    // the running-job setup only.
    protected void callFromIntent(@NonNull final View view) {

        if (getActivity() != null) {
            if (CheckStatus.isMyServiceRunning(getActivity(), LoneWorkerBackgroundService.class)) {
                if (new Settings(getActivity()).getLoneWorkerJobEndingTime() == 0) {
                    LWJobUnavailableSetupUI(view);
                }
                else if (new Settings(getActivity()).getLoneWorkerJobEndingTime() < Calendar.getInstance().getTimeInMillis() &&
                        new Settings(getActivity()).getLoneWorkerJobEndingTime() != 0) {

                    CurrentJobSetupUI(view);
                    CurrentJobFinishedUI();
                }
                else {
                    CurrentJobSetupUI(view);
                }
            }
            else {
                NewJobSetupUI(view);
            }
        }
    }
}
