/*
 * Shows access credentials in a RecyclerView, one row per model. onCreateViewHolder inflates a
 * row, and its holder looks up the row's views once. onBindViewHolder then fills those views from
 * the model at that position. Each row gets a label built from the name, facility code and card
 * number, and the expiry converted from UTC to device-local time. It also gets the state text,
 * plus a glow style and icon chosen by whether the state is Active. updateAdapter swaps in a new
 * list and redraws every row.
 */
package com.syronor.minder.Main.UI.AccessCredential;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syronor.minder.R;
import com.syronor.utilities.loggerUtility.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AccessCredentialAdapter extends RecyclerView.Adapter<AccessCredentialAdapter.AccessCredentialViewHolder> {

	private List<AccessCredentialModel> accessCredentials;

	/**
	 * Keeps the caller's list reference, so the list must be non-null before the first
	 * getItemCount or bind.
	 */
	public AccessCredentialAdapter(List<AccessCredentialModel> accessCredentials) {
		this.accessCredentials = accessCredentials;
	}

	@NonNull
	@Override
	public AccessCredentialAdapter.AccessCredentialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The row is not attached here because RecyclerView attaches it itself; passing the parent
		// still lets the row XML's layout params apply.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.access_credential_row_item, parent, false);
		return new AccessCredentialViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull AccessCredentialAdapter.AccessCredentialViewHolder holder, int position) {
		AccessCredentialModel credential = accessCredentials.get(position);
		// A name that is null or only whitespace is skipped. For example, name "Main door",
		// facility 12 and card "3456" show as "Main door [12-3456]"; with a blank name they show
		// as "12-3456".
		holder.accessCredentialTextView.setText((credential.Name != null && !credential.Name.trim().isEmpty()) ?
				credential.Name + " [" + credential.FacilityCode + "-" + credential.CardNumber + "]" :
				credential.FacilityCode + "-" + credential.CardNumber);
		holder.accessValidityTextView.setText(convertUtcToLocal(credential.ValidTo));
		holder.accessCredentialStatusTextView.setText(credential.State);
		ImageView statusImageView = holder.accessCredentialStatusImageView;
		LinearLayout linearLayout = holder.accessCredentialLinearLayoutView;

		// State is compared as text with the constant's name "Active". Any other text, such as
		// "Expired", gets the panic background and the alert icon.
		if (credential.State.contentEquals(AccessCredentialModel.CredentialState.Active.name())) {
			linearLayout.setBackground(ContextCompat.getDrawable(holder.accessCredentialLinearLayoutView.getContext(),
					R.drawable.rounded_primary_glow_style));
			statusImageView.setImageResource(R.drawable.ic_checkmark_circle);
		} else {
			linearLayout.setBackground(ContextCompat.getDrawable(holder.accessCredentialLinearLayoutView.getContext(),
					R.drawable.rounded_panic_glow_style));
			statusImageView.setImageResource(R.drawable.ic_alert_fail);
		}
	}

	/**
	 * Reads "yyyy-MM-dd'T'HH:mm:ss" as UTC and prints it in the device zone. For example, 10:00:00
	 * UTC shows as 12:00:00 on a UTC+2 device. Text after the seconds is ignored. If parsing
	 * fails, or there is no value, the input is returned unchanged.
	 */
	private String convertUtcToLocal(String utcDateTime) {
		String localDateTime = utcDateTime;
		if (utcDateTime == null) {
			return localDateTime;
		}
		try {
			// Create a SimpleDateFormat object to parse the UTC date time string
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			// Set the time zone to UTC (Coordinated Universal Time)
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Parse the UTC date time string into a Date object
			Date utcDate = utcFormat.parse(utcDateTime);
			// The output drops the 'T' separator and uses a space, so a converted value reads
			// differently from an unconverted fallback.
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			localFormat.setTimeZone(TimeZone.getDefault());
			// Get the local date time string
			localDateTime = localFormat.format(utcDate.getTime());
		} catch (ParseException ex) {
			Logger.LogError("Failed to parse date time.", ex);
		}

		return localDateTime;
	}

	@Override
	public int getItemCount() {
		return accessCredentials.size();
	}

	/**
	 * The whole list is replaced, so only a full refresh can tell RecyclerView what changed; every
	 * visible row is rebound.
	 */
	public void updateAdapter(List<AccessCredentialModel> accessCredentials) {
		this.accessCredentials = accessCredentials;
		notifyDataSetChanged(); // Notify the adapter that data has changed
	}

	/**
	 * Each view is looked up once when the row is created, so rebinding a recycled row skips
	 * findViewById.
	 */
	public static class AccessCredentialViewHolder extends RecyclerView.ViewHolder {
		public final TextView accessCredentialTextView;
		public final TextView accessValidityTextView;
		public final TextView accessCredentialStatusTextView;
		public final ImageView accessCredentialStatusImageView;
		public final LinearLayout accessCredentialLinearLayoutView;

		public AccessCredentialViewHolder(@NonNull View itemView) {
			super(itemView);
			accessCredentialLinearLayoutView = itemView.findViewById(R.id.AccessCredentialLinearLayoutView);
			accessCredentialTextView = itemView.findViewById(R.id.AccessCredentialTextView);
			accessValidityTextView = itemView.findViewById(R.id.AccessValidityTextView);
			accessCredentialStatusTextView = itemView.findViewById(R.id.AccessCredentialStatusTextView);
			accessCredentialStatusImageView = itemView.findViewById(R.id.AccessCredentialStatusImageView);
		}
	}
}
