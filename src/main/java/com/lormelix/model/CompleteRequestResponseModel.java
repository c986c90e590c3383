package com.lormelix.model;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * This model denotes web service json response model
 * 
 */
public class CompleteRequestResponseModel {

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The JSON name is capitalized; when it is absent, resultCode stays 0, which the tests read as
     * success.
     */
    @SerializedName(value = "ResultCode")
    int resultCode;

}
