/*
 * Reads the string result of a send-code request: isLocked looks for the substring "already"
 * anywhere in that result, while isSend needs the exact text.
 */
package com.soltanor.driver.model.api;

import xyz.truenight.utils.Utils;

public class SendCodeResponse extends Response<String> {

    public boolean isLocked() {
        return getResult().contains("already");
    }

    public boolean isSend() {
        return Utils.equal(getResult(), "sms tried to send");
    }
}
