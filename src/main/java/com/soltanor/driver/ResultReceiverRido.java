/*
 * Forwards each result sent to this ResultReceiver to a replaceable Receiver callback, delivered
 * through the Handler given to the constructor.
 */
package com.soltanor.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands each result to the Receiver set on it.
 */
public class ResultReceiverRido extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public ResultReceiverRido(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no receiver is set are dropped, not queued.
        if (receiver != null) receiver.onReceiveResult(resultCode, resultData);
    }
}
