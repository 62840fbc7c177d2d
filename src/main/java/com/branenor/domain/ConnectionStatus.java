/*
 * The two constants carry a mutable message and code. Each constant exists once, so a message or
 * code set on SUCCESS is seen everywhere SUCCESS is used, until it is set again.
 */
package com.branenor.domain;

import android.text.TextUtils;

public enum ConnectionStatus {
    FAILURE, SUCCESS;

    private String StatusMsg = "NotSet";
    private int StatusCode = 0;

    public String getStatusMsg() {
        return StatusMsg;
    }

    public void setStatusMsg(String msg) {
        // Null or empty messages are ignored, so the previous text ("NotSet" at first) stays.
        if (!TextUtils.isEmpty(msg)) {
            this.StatusMsg = msg;
        }
    } //end setStatusMsg()

    public int getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.StatusCode = statusCode;
    } //end setStatusCode()
} //end ConnectionStatus()
