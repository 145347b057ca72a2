/*
 * Runs DownloadUtils.download against a JDK HttpServer on a loopback port picked at start. Two
 * contexts serve the same 10000-byte body: one with a fixed length that requires a ticket header,
 * and one sent in chunks. A new server is started before each test and stopped after it. The tests
 * check three cases. A whole download lands in the target file with no temporary file left behind.
 * A 404 yields FAILED and no file. A callback that reports cancellation once progress has started
 * stops the chunked download with INTERRUPTED and no file.
 */
package com.selsaria.viewerplus.core.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DownloadUtils.download against a loopback server: the file lands only when the body is whole. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * The body that every context serves. startServer fills it with a counting pattern that wraps
     * every 256 bytes, so a lost or reordered byte shows up in the array comparison.
     */
    private final byte[] page = new byte[10000];

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.pdf", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("ticket");
            // Any request whose ticket header is not T1, including one without the header, gets a
            // 404 with no body; a length of -1 means no body.
            if (!"T1".equals(token)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            // Closing the exchange ends the response, so the client sees the end of the body.
            exchange.close();
        });
        // A length of 0 makes the server send the body in chunks, with no Content-Length.
        server.createContext("/chunked.pdf", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) shuts the server down without waiting, so each test gets its own server on a
        // fresh port.
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page.pdf";
    }

    @Test
    public void downloadsTheWholeBodyIntoTheFile() throws Exception {
        File out = new File(folder.getRoot(), "page.pdf");

        // The ticket header makes the server answer 200 with the full fixed-length body.
        DownloadResult result = DownloadUtils.download(url(), out, new int[]{200}, null,
                Collections.singletonMap("ticket", "T1"));

        assertEquals(DownloadResult.SUCCESS, result);
        assertArrayEquals(page, Files.readAllBytes(out.toPath()));
        // No file with the .vptemp suffix may remain beside the result after a successful
        // download.
        assertFalse(new File(out.getPath() + ".vptemp").exists());
    }

    @Test
    public void missingFileFailsAndWritesNothing() {
        File out = new File(folder.getRoot(), "page.pdf");

        // Without the ticket header the server answers 404, which must map to FAILED and leave no
        // file.
        assertEquals(DownloadResult.FAILED, DownloadUtils.download(url(), out, new int[]{200}, null, null));
        assertFalse(out.exists());
    }

    @Test
    public void aCancelledDownloadOfUnknownLengthIsInterruptedAndLeavesNoFile() {
        File out = new File(folder.getRoot(), "page.pdf");
        final List<Integer> progress = new ArrayList<Integer>();

        DownloadResult result = DownloadUtils.download(url().replace("page.pdf", "chunked.pdf"), out, new int[]{200},
                new OnProgressUpdateCallback() {
                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {
                        progress.add(progressPercentage);
                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                    }

                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                    }

                    @Override
                    public boolean isCancelledCallback() {
                        // Reports cancelled as soon as one progress update has arrived, so the
                        // download is stopped at its next cancellation check.
                        return !progress.isEmpty();
                    }
                }, null);

        assertEquals(DownloadResult.INTERRUPTED, result);
        assertFalse(out.exists());
        // At least one progress update arrived, and its percentage is not negative, even though
        // the response had no Content-Length.
        assertTrue(progress.get(0) >= 0);
    }
}
