/*
 * connect opens the socket with a 10-second timeout and performs the handshake on the caller's
 * thread. It then starts a daemon reader thread before sending any command, because server answers
 * reach the sender only through the answers queue that the reader fills. Commands go out on the
 * sending thread and expectResult or nextAnswer poll that queue, while the reader writes
 * acknowledgements, window sizes and ping responses itself, so every message write synchronizes on
 * the output stream. Reader failures are parked in readError and surface through checkReader on
 * the next send or wait. close sets closed first, so failures that closing causes are not
 * reported.
 */
package com.quabetia.android.rtmp.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTMP client connection for publishing one stream: plain handshake (version 3, no digest),
 * chunked messages, AMF0 commands (connect, releaseStream, FCPublish, createStream, publish) and
 * the server's answers. Media messages are sent as FLV tag bodies.
 * <p>
 * {@link #connect()} and the send methods are called on one sending thread; a reader thread
 * handles what the server sends (chunk size, window acknowledgement, pings and command answers).
 */
public class RtmpConnection {

    private static final String TAG = "RtmpConnection";

    /** Told about network failures so that the streamer stops. */
    public interface Listener {
        void onSocketException(SocketException e);

        void onIOException(IOException e);
    }

    /**
     * Message type ids; MSG_AUDIO and MSG_VIDEO are public because callers pass them to sendMedia.
     */
    public static final int MSG_AUDIO = 8;
    public static final int MSG_VIDEO = 9;
    private static final int MSG_SET_CHUNK_SIZE = 1;
    private static final int MSG_ACK = 3;
    private static final int MSG_USER_CONTROL = 4;
    private static final int MSG_WINDOW_ACK_SIZE = 5;
    private static final int MSG_SET_PEER_BANDWIDTH = 6;
    private static final int MSG_DATA_AMF0 = 18;
    private static final int MSG_COMMAND_AMF0 = 20;

    /**
     * Outgoing chunk stream ids; all stay below 64 so writeMessage can emit a one-byte basic
     * header.
     */
    private static final int CS_CONTROL = 2;
    private static final int CS_COMMAND = 3;
    private static final int CS_AUDIO = 4;
    private static final int CS_VIDEO = 5;

    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Chunk size announced to the server at connect and used to split every outgoing message.
     */
    private static final int OUT_CHUNK_SIZE = 4096;
    /**
     * Bounds the TCP connect, the handshake reads and each wait for a command answer.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Groups: 1 user, 2 password, 3 host, 4 port of one to five digits, 5 app as a single path
     * segment, 6 stream name as the rest, which may hold more slashes or a query.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^rtmp://(?:([^:@/]+)(?::([^@/]*))?@)?([^:@/?#]+)(?::(\\d{1,5}))?/([^/?#]+)/(.+)$");

    private final String host;
    private final int port;
    private final String app;
    private final String streamName;
    private final String user;
    private final String password;

    private Socket socket;
    /**
     * Set only in connect; writeMessage reads it once and synchronizes on that instance, so the
     * sending and reader threads never interleave chunks.
     */
    private volatile OutputStream out;
    private DataInputStream in;
    private Thread readerThread;
    /**
     * Decoded AMF command and data messages in arrival order; filled by the reader and drained by
     * nextAnswer on the sending thread.
     */
    private final BlockingQueue<List<Object>> answers = new LinkedBlockingQueue<>();
    /**
     * True only once the TCP connect has succeeded; close returns it.
     */
    private volatile boolean opened;
    /**
     * Set by the reader thread when it stops on a failure while the connection is not closed.
     */
    private volatile IOException readError;
    private volatile boolean closed;
    private volatile boolean publishing;
    private int streamId;
    private int transactionId;

    // Reader thread state.
    private int inChunkSize = 128;
    /**
     * Counts every byte read after the handshake, headers and payloads alike; readChunk sends only
     * its low 32 bits in acknowledgements.
     */
    private long bytesRead;
    private long lastAck;
    /**
     * No acknowledgement is sent until the server sets a window, since the count cannot reach
     * Long.MAX_VALUE.
     */
    private long windowAckSize = Long.MAX_VALUE;
    /**
     * Keyed by incoming chunk stream id; entries persist so later chunks can reuse the previous
     * header fields.
     */
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();

    /**
     * Parses {@code rtmp://[user:password@]host[:port]/app/stream}.
     *
     * @throws IllegalArgumentException when the URL is not of that form
     */
    public RtmpConnection(String url) {
        // A null URL is matched as empty text and so fails like any malformed one; surrounding
        // whitespace is ignored.
        Matcher m = URL_PATTERN.matcher(url == null ? "" : url.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid RTMP URL: " + url);
        }
        user = m.group(1);
        // A user without a colon gets an empty password, so hasCredentials depends only on the
        // user.
        password = m.group(2) == null ? "" : m.group(2);
        host = m.group(3);
        // Without a port the RTMP default 1935 is used; the pattern allows up to five digits, so
        // text such as 99999 passes it and is rejected just below.
        port = m.group(4) == null ? 1935 : Integer.parseInt(m.group(4));
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid RTMP port: " + url);
        }
        app = m.group(5);
        streamName = m.group(6);
    }

    /** True when the URL carries a user name and password for the server. */
    public boolean hasCredentials() {
        return user != null;
    }

    /** The URL without the credentials, as sent in the connect command's tcUrl plus the stream. */
    public String getPublicUrl() {
        return getTcUrl() + "/" + streamName;
    }

    private String getTcUrl() {
        // Always spells out the port, the default included, and never includes the credentials.
        return "rtmp://" + host + ":" + port + "/" + app;
    }

    public boolean isPublishing() {
        return publishing;
    }

    /**
     * Opens the socket, does the handshake, connects to the application and starts publishing
     * the stream. Returns when the server has answered NetStream.Publish.Start.
     *
     * @throws IOException on a network failure or when the server refuses
     */
    public void connect() throws IOException {
        Socket s = new Socket();
        // Publishing the socket under the lock lets a concurrent close see and close it, which
        // aborts the blocking connect below; a close that came first makes this call fail at once.
        synchronized (this) {
            if (closed) {
                throw new SocketException("Connection closed");
            }
            socket = s;
        }
        s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        // Set before any later step can fail, so close reports the connection as having been
        // opened.
        opened = true;
        s.setTcpNoDelay(true);
        s.setSoTimeout(TIMEOUT_MS);
        out = new BufferedOutputStream(s.getOutputStream(), OUT_CHUNK_SIZE + 64);
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        handshake();
        // No read timeout from here on: the reader thread may wait for server data indefinitely,
        // and waits for answers are bounded by nextAnswer instead.
        s.setSoTimeout(0);

        // The reader must run before the first command, because answers arrive only through the
        // queue it fills.
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "RtmpReader");
        // Daemon, so an unclosed connection does not keep the process alive.
        readerThread.setDaemon(true);
        readerThread.start();

        // Sent first because writeMessage splits every later message at 4096 bytes, which the
        // server can parse only after this.
        writeMessage(CS_CONTROL, MSG_SET_CHUNK_SIZE, 0, 0, int32(OUT_CHUNK_SIZE));

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", app);
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        params.put("tcUrl", getTcUrl());
        List<Object> connectArgs = new ArrayList<>();
        connectArgs.add(params);
        if (user != null) {
            // Extra connect arguments carry the credentials; servers that do not check them
            // ignore them.
            connectArgs.add(user);
            connectArgs.add(password);
        }
        // toArray turns the list into the varargs, so the command object and the optional
        // credentials are written as separate AMF values after the transaction id.
        expectResult(sendCommand(0, "connect", connectArgs.toArray()), "connect");

        // releaseStream and FCPublish are not awaited; their answers stay in the queue and the
        // following waits skip them, since those match on transaction id or command name.
        sendCommand(0, "releaseStream", null, streamName);
        sendCommand(0, "FCPublish", null, streamName);
        // The cast makes args a one-element array, so the command object is written as AMF null.
        List<Object> created = expectResult(sendCommand(0, "createStream", (Object) null),
                "createStream");
        // Expected answer layout: _result, transaction id, command object, then the stream id as a
        // number; for example 1.0 becomes stream id 1.
        if (created.size() < 4 || !(created.get(3) instanceof Double)) {
            throw new IOException("createStream: no stream id");
        }
        streamId = ((Double) created.get(3)).intValue();

        // publish uses transaction 0 and the new stream id; its outcome comes as onStatus rather
        // than _result, hence the separate loop.
        writeCommand(streamId, "publish", 0, null, streamName, "live");
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            List<Object> answer = nextAnswer(deadline, "publish");
            // Other answers, including onStatus with a non-error level and another code, are
            // skipped until Publish.Start arrives or the deadline passes.
            if ("onStatus".equals(answer.get(0))) {
                String code = statusField(answer, "code");
                if ("error".equals(statusField(answer, "level"))) {
                    throw new IOException("publish: " + code + " " + statusField(answer, "description"));
                }
                if ("NetStream.Publish.Start".equals(code)) {
                    break;
                }
            } else if ("_error".equals(answer.get(0))) {
                throw new IOException("publish: " + statusField(answer, "code"));
            }
        }
        publishing = true;
        Log.i(TAG, "Publishing " + getPublicUrl());
    }

    /** Sends {@code @setDataFrame onMetaData} with the given properties. */
    public void sendMetaData(Map<String, Object> meta) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeAmf(b, "@setDataFrame");
        writeAmf(b, "onMetaData");
        b.write(8); // ECMA array
        // The ECMA array count is the map's size; writeProperties then appends each pair and the
        // end marker.
        b.write(int32(meta.size()), 0, 4);
        writeProperties(b, meta);
        // Data messages go on the command chunk stream but carry the published stream id and
        // timestamp 0.
        writeMessage(CS_COMMAND, MSG_DATA_AMF0, streamId, 0, b.toByteArray());
    }

    /**
     * Sends one audio or video message.
     *
     * @param type      {@link #MSG_AUDIO} or {@link #MSG_VIDEO}
     * @param timestamp milliseconds since the start of the stream
     * @param body      the FLV tag body
     */
    public void sendMedia(int type, int timestamp, byte[] body) throws IOException {
        // Reports a failure the reader has seen, even while writes would still succeed.
        checkReader();
        // Any type other than MSG_AUDIO is sent on the video chunk stream.
        writeMessage(type == MSG_AUDIO ? CS_AUDIO : CS_VIDEO, type, streamId, timestamp, body);
    }

    /** Throws the reader thread's failure, if the server closed the connection or sent garbage. */
    public void checkReader() throws IOException {
        IOException e = readError;
        // After close the reader's failure is expected and is not rethrown.
        if (e != null && !closed) {
            throw e;
        }
    }

    /**
     * Ends publishing (FCUnpublish, deleteStream) when it had started and closes the socket. Safe
     * to call from any thread and more than once. Returns true when the socket had been connected.
     */
    public boolean close() {
        Socket s;
        synchronized (this) {
            // A second call changes nothing and returns the same value as the first.
            if (closed) {
                return opened;
            }
            closed = true;
            s = socket;
        }
        // publishing is cleared first so isPublishing turns false before the unpublish commands
        // are written; both use transaction 0 and wait for no answer.
        if (publishing) {
            publishing = false;
            try {
                writeCommand(0, "FCUnpublish", 0, null, streamName);
                // deleteStream takes the stream id as an AMF number, hence the double cast.
                writeCommand(0, "deleteStream", 0, null, (double) streamId);
            } catch (IOException e) {
                Log.w(TAG, "Unpublish failed: " + e.getMessage());
            }
        }
        // close ran before connect created a socket; connect then fails on the closed flag.
        if (s == null) {
            return false;
        }
        try {
            // Closing the socket makes the reader's blocking read fail; since closed is already
            // set, that failure is not recorded.
            s.close();
        } catch (IOException ignored) {
        }
        return opened;
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[HANDSHAKE_SIZE];
        new Random().nextBytes(c1);
        // C1 layout: bytes 0 to 3 hold the time masked to 31 bits, bytes 4 to 7 zero, the rest
        // random.
        int time = (int) (System.currentTimeMillis() & 0x7fffffff);
        System.arraycopy(int32(time), 0, c1, 0, 4);
        System.arraycopy(new byte[4], 0, c1, 4, 4);
        // C0 is the version byte 3, sent together with C1 in one flush.
        out.write(3);
        out.write(c1);
        out.flush();
        int version = in.readUnsignedByte();
        if (version != 3) {
            throw new IOException("Handshake: unsupported RTMP version " + version);
        }
        byte[] s1 = new byte[HANDSHAKE_SIZE];
        in.readFully(s1);
        // C2 echoes S1 with the time it was read.
        System.arraycopy(int32(time), 0, s1, 4, 4);
        out.write(s1);
        out.flush();
        // S2 is read only to consume it; its content is not checked.
        in.readFully(new byte[HANDSHAKE_SIZE]);
    }

    private int sendCommand(int msgStreamId, String name, Object... args) throws IOException {
        // Ids start at 1 and increase with each call; the counter is touched only by the sending
        // thread.
        int id = ++transactionId;
        writeCommand(msgStreamId, name, id, args);
        return id;
    }

    private void writeCommand(int msgStreamId, String name, int id, Object... args)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeAmf(b, name);
        writeAmf(b, (double) id);
        // A null array, as opposed to a null element, still writes one AMF null as the command
        // object, so every command has at least a name, an id and one argument.
        if (args != null) {
            for (Object arg : args) {
                writeAmf(b, arg);
            }
        } else {
            writeAmf(b, null);
        }
        // Commands always use chunk stream 3 and timestamp 0; msgStreamId is 0 for connection
        // commands and the created stream id for publish.
        writeMessage(CS_COMMAND, MSG_COMMAND_AMF0, msgStreamId, 0, b.toByteArray());
    }

    /** Waits for the answer to the transaction; _error and timeouts throw. */
    private List<Object> expectResult(int id, String what) throws IOException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            List<Object> answer = nextAnswer(deadline, what);
            Object name = answer.get(0);
            // An answer belongs to this transaction when its second value is a number equal to id;
            // for example, with id 4 a _result carrying 3.0 is skipped and dropped from the queue.
            boolean mine = answer.size() > 1 && answer.get(1) instanceof Double
                    && ((Double) answer.get(1)).intValue() == id;
            if ("_result".equals(name) && mine) {
                return answer;
            }
            if ("_error".equals(name) && mine) {
                throw new IOException(what + " refused: " + statusField(answer, "code") + " "
                        + statusField(answer, "description"));
            }
        }
    }

    private List<Object> nextAnswer(long deadline, String what) throws IOException {
        while (true) {
            // Checked on each pass, so a reader failure ends the wait within one poll slice.
            checkReader();
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new IOException(what + ": no answer from the server");
            }
            try {
                // Polling in slices of at most 200 ms lets a close or a reader failure end the
                // wait long before the deadline.
                List<Object> answer = answers.poll(Math.min(left, 200), TimeUnit.MILLISECONDS);
                // Empty answers, which come from zero-length AMF messages, are dropped.
                if (answer != null && !answer.isEmpty()) {
                    return answer;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException(what + ": interrupted");
            }
            if (closed) {
                throw new SocketException("Connection closed");
            }
        }
    }

    /** A field of the first object among the answer's arguments (info objects of onStatus). */
    @SuppressWarnings("unchecked")
    private static String statusField(List<Object> answer, String key) {
        // Scans every argument and returns the first non-null value for the key among the maps, so
        // a map without it is passed over; the result is an empty string when no map has it.
        for (Object o : answer) {
            if (o instanceof Map) {
                Object v = ((Map<String, Object>) o).get(key);
                if (v != null) {
                    return String.valueOf(v);
                }
            }
        }
        return "";
    }

    // ---- Chunk writing

    private void writeMessage(int csid, int type, int msgStreamId, int timestamp, byte[] data)
            throws IOException {
        // Read once, so the null check and the lock use the same stream.
        OutputStream o = out;
        if (o == null) {
            throw new SocketException("Not connected");
        }
        // Timestamps of 0xFFFFFF and above go in the 4-byte extended field, with 0xFFFFFF as the
        // marker in the header.
        boolean ext = timestamp >= 0xFFFFFF;
        synchronized (o) {
            // Type 0 basic header: with both format bits 0 the byte is just the chunk stream id,
            // which must be below 64.
            o.write(csid);
            write24(o, ext ? 0xFFFFFF : timestamp);
            write24(o, data.length);
            o.write(type);
            // The message stream id is the one header field written little-endian.
            o.write(msgStreamId & 0xff);
            o.write((msgStreamId >>> 8) & 0xff);
            o.write((msgStreamId >>> 16) & 0xff);
            o.write((msgStreamId >>> 24) & 0xff);
            int pos = 0;
            while (true) {
                // The extended timestamp precedes the data of every chunk, continuation chunks
                // included.
                if (ext) {
                    o.write(int32(timestamp));
                }
                // For example, a 10000-byte body goes out as 4096, 4096 and 1808 bytes, with a
                // one-byte type 3 header (0xC0 | csid) before the second and third.
                int n = Math.min(OUT_CHUNK_SIZE, data.length - pos);
                o.write(data, pos, n);
                pos += n;
                if (pos >= data.length) {
                    break;
                }
                o.write(0xC0 | csid);
            }
            // Flushed per message while still holding the lock, so each message leaves in one
            // piece.
            o.flush();
        }
    }

    private static void write24(OutputStream o, int v) throws IOException {
        // Big-endian low 24 bits; higher bits of v are dropped.
        o.write((v >>> 16) & 0xff);
        o.write((v >>> 8) & 0xff);
        o.write(v & 0xff);
    }

    private static byte[] int32(int v) {
        // Big-endian four bytes, the order used for every field here except the message stream id.
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---- Chunk reading (reader thread)

    /** The last header and the message being put together on one chunk stream. */
    private static class ChunkStream {
        /**
         * Length, type and stream id are kept from the last header, so chunks of types 1 to 3 can
         * omit them.
         */
        int length;
        int type;
        int streamId;
        /**
         * Whether the last timestamp field was 0xFFFFFF, in which case type 3 chunks also carry
         * the 4-byte extension.
         */
        boolean ext;
        /**
         * Null between messages; allocated with the header's length when a message's first chunk
         * arrives.
         */
        byte[] payload;
        /**
         * Bytes of the pending payload received so far.
         */
        int filled;
    }

    private void readLoop() {
        try {
            // Runs until close; each pass consumes exactly one chunk.
            while (!closed) {
                readChunk();
            }
        } catch (IOException e) {
            if (!closed) {
                Log.w(TAG, "Read failed: " + e);
                // An end of stream is reported as the server closing the connection.
                readError = e instanceof EOFException
                        ? new SocketException("Connection closed by the server") : e;
            }
        } catch (RuntimeException e) {
            if (!closed) {
                // Malformed input, such as an AMF value running past the end of the payload,
                // surfaces as a runtime exception and is wrapped here.
                readError = new IOException("Bad data from the server", e);
            }
        }
    }

    private int readByte() throws IOException {
        // Every byte read through here counts toward the acknowledgement window.
        bytesRead++;
        return in.readUnsignedByte();
    }

    /**
     * Big-endian, up to four bytes; used for the 3-byte and 4-byte header fields.
     */
    private int readInt(int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | readByte();
        }
        return v;
    }

    private void readChunk() throws IOException {
        int b = readByte();
        // Basic header: the top two bits give the header type (0 full, 1 no stream id, 2 timestamp
        // only, 3 nothing) and the low six bits the chunk stream id.
        int fmt = b >>> 6;
        int csid = b & 0x3f;
        if (csid == 0) {
            // Id 0 means one more byte follows: id = 64 + byte, covering 64 to 319.
            csid = 64 + readByte();
        } else if (csid == 1) {
            // Id 1 means two more bytes, low byte first; for example 0x10 then 0x02 gives 64 + 16
            // + 512 = 592.
            csid = 64 + readByte() + readByte() * 256;
        }
        ChunkStream cs = chunkStreams.get(csid);
        if (cs == null) {
            // Only a type 0 header can open a chunk stream, since the other types rely on earlier
            // fields.
            if (fmt != 0) {
                throw new IOException("Chunk stream " + csid + " starts without a full header");
            }
            cs = new ChunkStream();
            chunkStreams.put(csid, cs);
        }
        if (fmt <= 2) {
            // The timestamp or delta is read but not used; it matters only for detecting the
            // extended field.
            int ts = readInt(3);
            if (fmt <= 1) {
                cs.length = readInt(3);
                cs.type = readByte();
                if (fmt == 0) {
                    int le = readInt(4);
                    // The stream id arrives little-endian, hence reversing the bytes of the
                    // big-endian read.
                    cs.streamId = Integer.reverseBytes(le);
                }
            }
            cs.ext = ts == 0xFFFFFF;
        }
        if (cs.ext) {
            // The extended timestamp is skipped, like the short one.
            readInt(4);
        }
        // A new message starts when no payload is pending; its length comes from the latest
        // header.
        if (cs.payload == null) {
            cs.payload = new byte[cs.length];
            cs.filled = 0;
        }
        // For example, a 300-byte message at the default 128-byte chunk size arrives as 128, 128
        // and 44 bytes.
        int n = Math.min(inChunkSize, cs.payload.length - cs.filled);
        in.readFully(cs.payload, cs.filled, n);
        // readFully bypasses readByte, so the payload bytes are counted here.
        bytesRead += n;
        cs.filled += n;
        if (cs.filled == cs.payload.length) {
            byte[] payload = cs.payload;
            cs.payload = null;
            // The finished payload is detached first, so the next chunk on this stream starts a
            // new message.
            handleMessage(cs.type, payload);
        }
        // Once the bytes since the last acknowledgement reach the server's window, an
        // Acknowledgement with the running total is sent and counting restarts from there.
        if (bytesRead - lastAck >= windowAckSize) {
            lastAck = bytesRead;
            writeMessage(CS_CONTROL, MSG_ACK, 0, 0, int32((int) bytesRead));
        }
    }

    private void handleMessage(int type, byte[] p) throws IOException {
        switch (type) {
            case MSG_SET_CHUNK_SIZE:
                // The top bit is masked off; every later chunk on every stream is read with this
                // size.
                inChunkSize = readInt32(p, 0) & 0x7fffffff;
                break;
            case MSG_WINDOW_ACK_SIZE:
                // Stored unsigned, so a window above 2^31 stays positive.
                windowAckSize = readInt32(p, 0) & 0xffffffffL;
                break;
            case MSG_SET_PEER_BANDWIDTH:
                // Answer with the same window so the server knows it was taken.
                writeMessage(CS_CONTROL, MSG_WINDOW_ACK_SIZE, 0, 0, int32(readInt32(p, 0)));
                break;
            case MSG_USER_CONTROL:
                // The event type is the first two bytes, big-endian; 6 is a ping request with a
                // 4-byte time after it.
                if (p.length >= 6 && ((p[0] << 8) | (p[1] & 0xff)) == 6) {
                    // Ping request: answer with a ping response carrying the same time.
                    byte[] pong = {0, 7, p[2], p[3], p[4], p[5]};
                    writeMessage(CS_CONTROL, MSG_USER_CONTROL, 0, 0, pong);
                }
                break;
            case MSG_COMMAND_AMF0:
            case MSG_DATA_AMF0:
                // Command and data payloads are decoded value by value to the end, then queued
                // whole for the sending thread.
                List<Object> values = new ArrayList<>();
                int[] pos = {0};
                while (pos[0] < p.length) {
                    values.add(readAmf(p, pos));
                }
                Log.d(TAG, "Server: " + values);
                answers.add(values);
                break;
            // Acknowledgements, media and other types are consumed without effect.
            default:
                break;
        }
    }

    /**
     * Big-endian read at off; four bytes must exist there.
     */
    private static int readInt32(byte[] p, int off) {
        return ((p[off] & 0xff) << 24) | ((p[off + 1] & 0xff) << 16)
                | ((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff);
    }

    // ---- AMF0

    @SuppressWarnings("unchecked")
    private static void writeAmf(ByteArrayOutputStream b, Object v) {
        // Markers: 5 null, 0 number, 1 boolean, 2 string, 3 object.
        if (v == null) {
            b.write(5);
        } else if (v instanceof Number) {
            b.write(0);
            // Every Number, an Integer included, is sent as an 8-byte big-endian IEEE double.
            long bits = Double.doubleToLongBits(((Number) v).doubleValue());
            for (int i = 7; i >= 0; i--) {
                b.write((int) (bits >>> (i * 8)));
            }
        } else if (v instanceof Boolean) {
            b.write(1);
            b.write((Boolean) v ? 1 : 0);
        } else if (v instanceof String) {
            b.write(2);
            writeAmfString(b, (String) v);
        } else if (v instanceof Map) {
            b.write(3);
            writeProperties(b, (Map<String, Object>) v);
        } else {
            // Lists and any other types are rejected, so callers may pass only these five kinds.
            throw new IllegalArgumentException("No AMF0 type for " + v.getClass());
        }
    }

    private static void writeAmfString(ByteArrayOutputStream b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Two-byte big-endian length of the UTF-8 bytes, with no type marker; writeAmf adds the
        // marker where one is needed.
        b.write(bytes.length >>> 8);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
    }

    private static void writeProperties(ByteArrayOutputStream b, Map<String, Object> map) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            writeAmfString(b, e.getKey());
            writeAmf(b, e.getValue());
        }
        // Object end: an empty key (0, 0) followed by marker 9.
        b.write(0);
        b.write(0);
        b.write(9);
    }

    /**
     * Reads one value at pos[0] and advances it past the value; the one-element array acts as a
     * cursor shared with the nested calls.
     */
    private static Object readAmf(byte[] p, int[] pos) throws IOException {
        // The marker is read as a signed byte, so markers above 127 fall into the default case.
        int type = p[pos[0]++];
        switch (type) {
            case 0:
                long bits = 0;
                for (int i = 0; i < 8; i++) {
                    bits = (bits << 8) | (p[pos[0]++] & 0xff);
                }
                return Double.longBitsToDouble(bits);
            case 1:
                return p[pos[0]++] != 0;
            case 2:
                return readAmfString(p, pos, 2);
            case 12:
                return readAmfString(p, pos, 4);
            case 3:
                return readProperties(p, pos);
            case 8:
                // ECMA array: the 4-byte count is skipped and the pairs are read up to the end
                // marker, as for an object.
                pos[0] += 4;
                return readProperties(p, pos);
            case 10:
                // Strict array: a 4-byte count, then that many values in order.
                int count = readInt32(p, pos[0]);
                pos[0] += 4;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(readAmf(p, pos));
                }
                return list;
            case 11:
                // Date: an 8-byte double and a 2-byte time zone are skipped, and the value reads
                // as null.
                pos[0] += 10;
                return null;
            case 5:
            // Undefined is read as null too.
            case 6:
                return null;
            default:
                throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    private static String readAmfString(byte[] p, int[] pos, int lengthBytes) {
        // Short strings (marker 2) have a 2-byte length, long strings (marker 12) a 4-byte one.
        int len = lengthBytes == 2 ? ((p[pos[0]] & 0xff) << 8) | (p[pos[0] + 1] & 0xff)
                : readInt32(p, pos[0]);
        pos[0] += lengthBytes;
        String s = new String(p, pos[0], len, StandardCharsets.UTF_8);
        pos[0] += len;
        return s;
    }

    private static Map<String, Object> readProperties(byte[] p, int[] pos) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            String key = readAmfString(p, pos, 2);
            // The end marker is an empty key followed by 9; an empty key before any other marker
            // is kept as an ordinary entry.
            if (key.isEmpty() && p[pos[0]] == 9) {
                pos[0]++;
                return map;
            }
            map.put(key, readAmf(p, pos));
        }
    }
}
