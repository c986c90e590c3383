/*
 * Holds one web service JSON reply with a default PIN and a numeric result code, which Gson fills
 * by the annotated key names.
 */
package com.lormelix.model;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * This model denotes web service json response model
 * 
 */
public class GetHardTokenResponseModel {

    @SerializedName(value = "DefaultPIN")
    String defaultPIN;

    public String getDefaultPIN() {
        return defaultPIN;
    }

    public void setDefaultPIN(String defaultPIN) {
        this.defaultPIN = defaultPIN;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Declared after its accessors, but Gson maps fields by annotation, so declaration order has
     * no effect.
     */
    @SerializedName(value = "ResultCode")
    int resultCode;

}
