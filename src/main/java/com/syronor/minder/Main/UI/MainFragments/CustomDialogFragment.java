package com.syronor.minder.Main.UI.MainFragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syronor.minder.Main.UI.Listeners.CloseFragmentOnClickListener;
import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.Converters;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;

/**
 * A custom alert {@link Fragment} subclass.
 */
public class CustomDialogFragment extends Fragment {

    /**
     * Empty constructor for the CustomDialogFragment.
     */
    public CustomDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Adds the listeners to the buttons and inflate the layout.
     * When the send Button is clicked an Intent containing the custom message,
     * severity and the device module type (always custom) is launched.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View _FragmentView = inflater.inflate(R.layout.fragment_custom_dialog, container, false);


        // Captured once and reused by the send listener, so the intent is built from the activity
        // that was attached when the view was created.
        final Activity _CurrentActivity = getActivity();

        // With no activity attached, no listeners are set, but the inflated view is still
        // returned, so the buttons do nothing.
        if (_CurrentActivity != null) {
            Button _CloseFragmentButton = _FragmentView.findViewById(R.id.fragment_custom_alert_close_button);
            _CloseFragmentButton.setOnClickListener(new CloseFragmentOnClickListener(getActivity()));

            final RadioGroup _RadioGroup = _FragmentView.findViewById(R.id.custom_radio_group_severity);
            ImageButton _SendImageButton = _FragmentView.findViewById(R.id.send_custom_alert_imagebutton);
            final TextView _CustomMessage = _FragmentView.findViewById(R.id.customMessage);

            _SendImageButton.setOnClickListener(view -> {
                // An empty message sends nothing. Only the exact empty string is rejected, so
                // whitespace-only text is still sent.
                if (!_CustomMessage.getText().toString().contentEquals("")) {
                    // Severity is the checked button's position among the group's children, not
                    // its id, so reordering the layout changes the severity. With nothing checked,
                    // the lookup finds no view and the index is -1.
                    int _SeverityIndex = _RadioGroup.indexOfChild(_RadioGroup.findViewById(_RadioGroup.getCheckedRadioButtonId()));
                    int RealSeverity = Converters.ConvertSeverity(_SeverityIndex);

                    Intent _Intent = new Intent(_CurrentActivity, SplashCountdownActivity.class);
                    _Intent.putExtra("type", "Custom Alarm");
                    _Intent.putExtra("message", _CustomMessage.getText().toString());
                    _Intent.putExtra("severity", RealSeverity);
                    _CurrentActivity.startActivity(_Intent);
                }
            });
        }

        return _FragmentView;
    }
}
