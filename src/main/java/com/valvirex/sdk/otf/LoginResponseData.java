package com.valvirex.sdk.otf;

/**
 * The video service's answer to a login: the call number it assigned to the account.
 */
public class LoginResponseData {
    private final String callNumber;

    public LoginResponseData(String callNumber) {
        this.callNumber = callNumber;
    }

    /**
     * NemoSDK stores this as the device's call number after login.
     */
    public String getCallNumber() {
        return callNumber;
    }
}
