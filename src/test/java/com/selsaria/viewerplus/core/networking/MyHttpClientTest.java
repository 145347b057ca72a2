/*
 * Runs MyHttpClient against real sockets on the loopback address. Before each test a JDK
 * HttpServer starts, and it is stopped after. Its /echo handler answers with what the request
 * carried. A bare ServerSocket sends a truncated answer. The echo test checks that a POST puts
 * query parameters in the URL, post parameters in the body and header parameters in the headers,
 * and that status, headers and body come back in the response. The other two tests expect
 * executeRequest to return null when no server listens or when the body ends early.
 */
package com.selsaria.viewerplus.core.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A form POST built by MyHttpRequest and run by MyHttpClient against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class MyHttpClientTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads the request body to its end, so the echoed form is complete whatever its
            // length.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            // Joins method, raw query, body and the X-Token header with single spaces, so the echo
            // test expects exactly "POST q=1 user=anna t0".
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + body.toString("UTF-8") + " " + exchange.getRequestHeaders().getFirst("X-Token");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            // Passing the byte count fixes the answer's Content-Length to its exact length.
            exchange.sendResponseHeaders(201, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsParamsAndHeadersAndReadsTheAnswer() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        MyHttpRequest request = MyHttpRequest.getNewInstance(url, MyHttpRequest.MyHttpRequestType.POST)
                .addQueryStringParam("q", "1")
                .addPostParam("user", "anna")
                .addHeaderParam("X-Token", "t0");

        MyHttpResponse response = new MyHttpClient().executeRequest(request);

        assertEquals(201, response.getStatusLine().getStatusCode());
        assertEquals("yes", response.getFirstHeader("X-Answer").getValue());
        assertEquals("POST q=1 user=anna t0", response.getResponseBodyToString());
    }

    @Test
    public void unreachableServerGivesNoResponse() {
        int port = server.getAddress().getPort();
        // Stopping the server frees the port, so the request to it cannot connect.
        server.stop(0);
        MyHttpRequest request = MyHttpRequest.getNewInstance("http://127.0.0.1:" + port + "/echo",
                MyHttpRequest.MyHttpRequestType.GET);

        assertNull(new MyHttpClient().executeRequest(request));
    }

    @Test
    public void aBodyCutShortGivesNoResponse() throws Exception {
        // A backlog of 1 is enough for the single connection this test makes.
        try (ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // the connection drops after 10 of the 100 bytes the answer announces
                try (Socket s = cutting.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Skips the request line and headers up to the blank line that ends them, then
                    // answers without reading further.
                    while (!request.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            MyHttpRequest request = MyHttpRequest.getNewInstance("http://127.0.0.1:" + cutting.getLocalPort() + "/cut",
                    MyHttpRequest.MyHttpRequestType.GET);

            // Null is expected because only 10 of the 100 announced bytes arrive before the socket
            // closes.
            assertNull(new MyHttpClient().executeRequest(request));
        }
    }
}
