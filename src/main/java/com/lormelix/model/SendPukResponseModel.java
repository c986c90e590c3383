/*
 * Holds one web service JSON reply with an encrypted PUK string and a numeric result code, filled
 * by Gson.
 */
package com.lormelix.model;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * This model denotes web service json response model
 * 
 */
public class SendPukResponseModel {

    public String getEncryptedPUK() {
        return encryptedPUK;
    }

    public void setEncryptedPUK(String encryptedPUK) {
        this.encryptedPUK = encryptedPUK;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Gson matches this key exactly as written in the annotation; if the reply uses another
     * spelling, the field stays null.
     */
    @SerializedName(value = "EncrypedPUK")
    String encryptedPUK;

    @SerializedName(value = "ResultCode")
    int resultCode;

}
