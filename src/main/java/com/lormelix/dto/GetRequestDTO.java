/*
 * Gson-mapped request body carrying an issue code, the token's serial and model, a CSR string and
 * a renewal key; every field starts null and is filled through its setter.
 */
package com.lormelix.dto;

import com.google.gson.annotations.SerializedName;

public class GetRequestDTO {

	@SerializedName("IssueCode")
	String issueCode;

	@SerializedName("HardtokenSN")
	String hardTokenSN;

	@SerializedName("HardTokenModel")
	String hardTokenModel;

	@SerializedName("CSR")
	String csr;

	/**
	 * Bound to the RenewCAKey JSON key even though the accessors are named CaKey;
	 * SendPukRequestDTO maps its key to the plain CAKey name.
	 */
	@SerializedName("RenewCAKey")
	String caKey;

	public String getCaKey() {
		return caKey;
	}

	public void setCaKey(String caKey) {
		this.caKey = caKey;
	}

	public String getIssueCode() {
		return issueCode;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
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

	public String getCsr() {
		return csr;
	}

	public void setCsr(String csr) {
		this.csr = csr;
	}

}
