/*
 * Records every call made on the RTMP handler's listener or on the connection listener through one
 * dynamic proxy. Each call is kept as the method name plus its first argument. handler() wraps the
 * proxy in a new RtmpHandler, and listener() hands the same proxy to code that calls the
 * connection listener directly. await() lets tests wait for an event that may arrive from a
 * network thread or from the main looper.
 */
package com.quabetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.rtmp.io.RtmpConnection;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every RtmpListener and RtmpConnection.Listener call, as "method arg". */
public class RtmpEvents {
    /**
     * Network threads add to this list while await iterates over it; a copy-on-write list does not
     * throw on that overlap.
     */
    public final List<String> list = new CopyOnWriteArrayList<>();
    // Held here: RtmpHandler keeps its listener only weakly.
    private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{RtmpHandler.RtmpListener.class, RtmpConnection.Listener.class},
            (proxy, method, args) -> {
                // A call with no arguments is stored as the bare name, for example
                // "onRtmpConnected"; with arguments, only the first one is kept.
                list.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });

    public RtmpHandler handler() {
        return new RtmpHandler((RtmpHandler.RtmpListener) recorder);
    }

    public RtmpConnection.Listener listener() {
        return (RtmpConnection.Listener) recorder;
    }

    /** Idles the main looper until an event matches the regular expression (at its start). */
    public void await(String regex) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Idling on every pass delivers messages posted to the main looper, so events routed
            // through the handler reach the proxy.
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : list) {
                // "(?s)" lets the trailing ".*" run over line breaks in an argument's text, and
                // matches() anchors the pattern at the start of the event.
                if (e.matches("(?s)" + regex + ".*")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        // After 15 seconds the test fails with the full event list, which shows what did arrive.
        throw new AssertionError("No " + regex + " in " + list);
    }
}
