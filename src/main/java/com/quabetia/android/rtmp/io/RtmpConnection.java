package com.quabetia.android.rtmp.io;

import java.io.IOException;
import java.net.SocketException;

/**
 * RTMP client connection.
 */
public class RtmpConnection {

    public interface Listener {
        void onSocketException(SocketException e);

        void onIOException(IOException e);
    }
}
