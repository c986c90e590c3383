/*
 * Gson-mapped request body carrying a key under the JSON name CAKey and a code type string; the
 * no-argument constructor leaves both null.
 */
package com.lormelix.dto;

import com.google.gson.annotations.SerializedName;

public class SendPukRequestDTO {

	@SerializedName("CAKey")
	String caKey;

	@SerializedName("CodeType")
	String codeType;

	public SendPukRequestDTO() {

	}

	public String getCaKey() {
		return caKey;
	}

	public void setCaKey(String caKey) {
		this.caKey = caKey;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

}
