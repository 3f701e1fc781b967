/*
 * Turns each notify call into a Message whose what code names the event and whose obj carries any
 * exception, then calls the matching EncodeListener method when the main looper handles it. The
 * listener is held only weakly, so once it is collected every pending and later event is dropped.
 */
package com.quabetia.android.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Passes encoder events from any thread to the listener on the main looper.
 */
public class EncoderHandler extends Handler {

    private static final int MSG_NETWORK_WEAK = 0;
    private static final int MSG_NETWORK_RESUME = 1;
    private static final int MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION = 2;

    /**
     * Weak so that queued messages do not keep the listener alive after its owner is gone.
     */
    private WeakReference<EncodeListener> mWeakListener;

    public EncoderHandler(EncodeListener listener) {
        super(Looper.getMainLooper());
        mWeakListener = new WeakReference<>(listener);
    }

    public void notifyNetworkWeak() {
        sendEmptyMessage(MSG_NETWORK_WEAK);
    }

    public void notifyNetworkResume() {
        sendEmptyMessage(MSG_NETWORK_RESUME);
    }

    public void notifyEncodeIllegalArgumentException(IllegalArgumentException e) {
        obtainMessage(MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Looked up for each message; null means the listener was collected and the event is
        // ignored.
        EncodeListener listener = mWeakListener.get();
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case MSG_NETWORK_WEAK:
                listener.onNetworkWeak();
                break;
            case MSG_NETWORK_RESUME:
                listener.onNetworkResume();
                break;
            case MSG_ENCODE_ILLEGAL_ARGUMENT_EXCEPTION:
                listener.onEncodeIllegalArgumentException((IllegalArgumentException) msg.obj);
                break;
        }
    }

    public interface EncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
