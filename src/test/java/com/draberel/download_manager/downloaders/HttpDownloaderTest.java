/*
 * Runs HttpDownloader against a TestServer on loopback to check resuming, rewriting, error reports
 * and stopping. Each test starts its own server and temp file. start() blocks until the transfer
 * ends and returns its result, after which getDownloadedSize and getLastError describe the
 * outcome.
 */
package com.draberel.download_manager.downloaders;

import static org.junit.Assert.*;

import com.brinerix.avdownloader.TestServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** One file's transfer: resume with Range, rewrite on 200, errors, stop. */
public class HttpDownloaderTest {
    private static final byte[] DATA = new byte[100_000];

    static {
        // Fills the array with a pattern that varies with position, so a byte written at the wrong
        // offset changes the content that assertArrayEquals compares.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 + i / 256);
    }

    private static File partFile() throws Exception {
        File f = File.createTempFile("part", ".bin");
        // Each part file holds the first 30000 bytes, so a resume has to ask for bytes=30000-.
        Files.write(f.toPath(), Arrays.copyOf(DATA, 30_000));
        return f;
    }

    // Resume: a partly written file is continued with Range on 206, written anew on a plain 200.
    @Test
    public void resumeAndRewrite() throws Exception {
        TestServer s = new TestServer().put("/f", DATA);
        File f = partFile();
        HttpDownloader d = new HttpDownloader(s.url("/f"), f.getPath());
        assertTrue(d.start());
        // The very first request already carries a Range header built from the file's existing
        // length.
        assertEquals("/f bytes=30000-", s.requests.get(0));
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        assertEquals(DATA.length, d.getDownloadedSize());
        // With ranges off, the server ignores the header and sends all 100000 bytes with 200. The
        // full expected content shows the file was written from the start, not appended after its
        // 30000 bytes.
        s.ranges = false;
        f = partFile();
        assertTrue(new HttpDownloader(s.url("/f"), f.getPath()).start());
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        s.stop();
    }

    // Errors: a 404 and a closed port give false with a message; stop() mid-transfer keeps a partial file.
    @Test
    public void errorsAndStop() throws Exception {
        TestServer s = new TestServer().put("/f", DATA);
        File f = File.createTempFile("dl_", ".bin");
        HttpDownloader d = new HttpDownloader(s.url("/none"), f.getPath());
        assertFalse(d.start());
        assertTrue(d.getLastError(), d.getLastError().startsWith("HTTP 404"));
        int port;
        // Binds a socket only to read a port number, then closes it, so nothing is left listening
        // and the connection is refused.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        d = new HttpDownloader("http://127.0.0.1:" + port + "/f", f.getPath());
        assertFalse(d.start());
        assertNotNull(d.getLastError());
        // At 200 ms per 16 KiB chunk the 100000-byte body takes over a second, which leaves time
        // to stop the transfer midway.
        s.delayPerChunkMs = 200;
        HttpDownloader slow = new HttpDownloader(s.url("/f"), f.getPath());
        boolean[] res = new boolean[1];
        Thread th = new Thread(() -> res[0] = slow.start());
        th.start();
        // Polls for up to 2 s until the first bytes arrive before calling stop.
        for (int i = 0; i < 100 && slow.getDownloadedSize() == 0; i++) Thread.sleep(20);
        slow.stop();
        th.join(3000);
        // A stop is expected to make start() return true and leave a file longer than 0 and
        // shorter than the full length.
        assertTrue(res[0]);
        assertTrue(f.length() > 0 && f.length() < DATA.length);
        s.stop();
    }
}
