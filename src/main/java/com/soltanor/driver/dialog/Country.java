package com.soltanor.driver.dialog;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of res/raw/countries: name, ISO 3166 alpha-2 code and dial code.
 */
public class Country {

    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;
    @SerializedName("dial_code")
    private String dialCode;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }
}
