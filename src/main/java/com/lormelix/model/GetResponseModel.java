/*
 * Holds one web service JSON reply with a status, Base64 certificate text, PUK, message and result
 * code, each filled by Gson from the key named in its annotation.
 */
package com.lormelix.model;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * This model denotes web service json response model
 * 
 */
public class GetResponseModel {
   
    @SerializedName(value = "Status")
    String status;
    
     /**
      * The certificate stays as the received Base64 string; nothing in this class decodes it.
      */
     @SerializedName(value = "CertificateB64")
    String certificateB64;
     
    @SerializedName(value = "PUK")
    String puk;
    
    @SerializedName(value = "Message")
    String message;
    
    /**
     * Any string key missing from the JSON leaves its field null, and a missing ResultCode leaves
     * this int at 0.
     */
    @SerializedName(value = "ResultCode")
    int resultCode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCertificateB64() {
        return certificateB64;
    }
   
    public String getPuk() {
        return puk;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    public void setCertificateB64(String certificateB64) {
        this.certificateB64 = certificateB64;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

 

}
