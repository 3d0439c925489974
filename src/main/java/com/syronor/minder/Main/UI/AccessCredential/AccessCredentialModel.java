/*
 * Holds one access credential as plain public fields, and lists the states a credential can have.
 */
package com.syronor.minder.Main.UI.AccessCredential;

import com.google.gson.annotations.SerializedName;

public class AccessCredentialModel {

	public String ID;
	public int FacilityCode;
	public String CardNumber;
	public String ValidFrom;
	public String ValidTo;
	public String State;
	public String Name;

	public AccessCredentialModel(String id, int facilityCode, String cardNumber, String validTo, String state,
								 String name) {
		ID = id;
		FacilityCode = facilityCode;
		CardNumber = cardNumber;
		ValidTo = validTo;
		State = state;
		Name = name;
	}

	/**
	 * Gson reads and writes each state as its numeric text, for example "1" for Active. The
	 * adapter instead compares the String State with the constant's name.
	 */
	public enum CredentialState {
		@SerializedName("0")
		Inactive,
		@SerializedName("1")
		Active,
		@SerializedName("2")
		Expired,
		@SerializedName("3")
		Lost,
		@SerializedName("4")
		Stolen,
		@SerializedName("5")
		Damaged,
		@SerializedName("6")
		Destroyed
	}
}
