/*
 * Mutable Gson-mapped request body holding a hard token's serial number, model and public key; the
 * annotated names, not the Java field names, are the JSON keys.
 */
package com.lormelix.dto;

import com.google.gson.annotations.SerializedName;

public class GetHardTokenRequestDTO {

	/**
	 * The key is spelled HardtokenSN with a lowercase t; Gson matches keys case-sensitively, so it
	 * must stay as written.
	 */
	@SerializedName("HardtokenSN")
	String hardTokenSN;

	@SerializedName("HardTokenModel")
	String hardTokenModel;

	@SerializedName("PublicKey")
	String publicKey;

	public GetHardTokenRequestDTO() {

	}

	public String getHardTokenSN() {
		return hardTokenSN;
	}

	public void setHardTokenSN(String hardTokenSN) {
		this.hardTokenSN = hardTokenSN;
	}

	public String getHardTokenModel() {
		return hardTokenModel;
	}

	public void setHardTokenModel(String hardTokenModel) {
		this.hardTokenModel = hardTokenModel;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

}
