package com.quabetia.android;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Debian's nginx with the RTMP module on 127.0.0.1, recording what is published to the
 * application "live" as FLV files in a temporary folder. nginx does not record onMetaData;
 * its debug log shows what it read from it.
 */
public class NginxRtmpServer extends ExternalResource {

    private File dir;
    private int port;
    private Process process;

    /** A loopback port nothing listens on. */
    public static int freePort() throws IOException {
        // Port 0 asks the system for an unused port; the socket is closed on return so nginx can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts nginx on a free port and waits until it accepts connections. */
    @Override
    protected void before() throws Exception {
        port = freePort();
        dir = Files.createTempDirectory("nginx-rtmp").toFile();
        File rec = new File(dir, "rec");
        new File(dir, "logs").mkdirs();
        rec.mkdirs();
        // The worker runs as nobody: it must reach and write the record folder.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        rec.setWritable(true, false);
        rec.setExecutable(true, false);
        String d = dir.getAbsolutePath();
        // daemon off keeps nginx in the foreground so the Process object tracks it. record_unique
        // off names each file after its stream alone, which awaitRecording relies on.
        String conf = "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process on; worker_processes 1;\n"
                + "pid " + d + "/nginx.pid;\nerror_log " + d + "/logs/error.log debug;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { access_log " + d + "/logs/rtmp-access.log;\n"
                + "  server { listen 127.0.0.1:" + port + "; chunk_size 4096;\n"
                + "    application live { live on; record all; record_path " + d + "/rec;"
                + " record_unique off; } } }\n";
        File confFile = new File(dir, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // All paths are under the temporary folder, and nginx's own stdout and stderr go to
        // logs/stdout.log.
        process = new ProcessBuilder("/usr/sbin/nginx", "-p", d, "-c", confFile.getPath(),
                "-e", d + "/logs/error.log")
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "logs/stdout.log"))
                .start();
        // Polls for up to 10 s, stopping early if nginx exits. Each attempt waits at most 500 ms,
        // then 100 ms before the next.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached on timeout or when nginx has exited; the debug log goes into the message.
        throw new IllegalStateException("nginx did not start: " + log());
    }

    @Override
    protected void after() {
        if (process != null) {
            process.destroy();
            try {
                // Waits at most 5 s for nginx to exit. An interrupt is set again rather than
                // dropped.
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The error log, at debug level: it shows what the codec module read from the streams. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "logs/error.log").toPath()),
                StandardCharsets.UTF_8);
    }

    /** The URL of a stream in the given application. */
    public String url(String app, String stream) {
        return "rtmp://127.0.0.1:" + port + "/" + app + "/" + stream;
    }

    /** The FLV file recorded for a stream published to "live", once nginx has closed it. */
    public byte[] awaitRecording(String stream) throws Exception {
        File file = new File(dir, "rec/" + stream + ".flv");
        long deadline = System.currentTimeMillis() + 10000;
        // The file exists while nginx is still writing it. Only the debug line naming its path,
        // expected when nginx closes it, marks it complete.
        while (!log().contains("path: '" + file.getPath() + "'")) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("nginx did not close " + file);
            }
            Thread.sleep(100);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The bodies of an FLV file's tags of a type (8 audio, 9 video); their times go to times. */
    public static List<byte[]> flvTags(byte[] flv, int type, List<Integer> times) {
        List<byte[]> bodies = new ArrayList<>();
        // The FLV header is 9 bytes plus a 4-byte PreviousTagSize0, so the first tag starts at 13.
        // The loop stops when fewer than 11 header bytes remain.
        for (int p = 13; p + 11 <= flv.length; ) {
            int size = int24(flv, p + 1);
            if (flv[p] == type) {
                // If the last body is truncated, copyOfRange pads it with zeros rather than
                // throwing.
                bodies.add(Arrays.copyOfRange(flv, p + 11, p + 11 + size));
                if (times != null) {
                    // The timestamp is 24 low bits at p+4 followed by the high byte at p+7. For
                    // example, bytes 00 00 28 00 give 40 ms.
                    times.add(int24(flv, p + 4) | (flv[p + 7] & 0xff) << 24);
                }
            }
            // Skips the 11-byte header, the body and the 4-byte PreviousTagSize.
            p += 11 + size + 4;
        }
        return bodies;
    }

    /**
     * Big-endian unsigned 24 bits; for example, 00 01 00 gives 256.
     */
    private static int int24(byte[] b, int p) {
        return (b[p] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff);
    }
}
