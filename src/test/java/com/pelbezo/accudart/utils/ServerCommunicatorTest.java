/*
 * Calls ServerCommunicator against a local HTTP server whose reply status and body each test sets
 * through the status and answer fields. setUp initializes AppState and Settings, starts the
 * server, and points the cached service address and terminal id at it; tearDown stops it. Expected
 * error texts are built from the same string resources, so the tests compare whole messages.
 */
package com.pelbezo.accudart.utils;

import android.util.Pair;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import com.pelbezo.accudart.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicatorTest extends Jobs {

    private HttpServer http;
    private int status;
    private String answer;

    @Before
    public void setUp() throws Exception {
        AppState.init(RuntimeEnvironment.getApplication());
        Settings.init(RuntimeEnvironment.getApplication());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/WService.asmx", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body, so an empty answer gives a reply with no content.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        Settings.get().serviceUrlCached = "127.0.0.1:" + http.getAddress().getPort();
        Settings.get().terminalIdCached = "T1";
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private static String string(int resId, Object... args) {
        return AppState.get().getString(resId, args);
    }

    @Test
    public void aStatusOtherThan200IsAnError() {
        // A 500 status with an empty body must yield a null message and the network status error
        // naming GetMessage.
        status = 500;
        answer = "";

        Pair<String, String> result = ServerCommunicator.getMessage();

        assertNull(result.first);
        assertEquals(string(R.string.error_network_status, "GetMessage", 500), result.second);
    }

    @Test
    public void noAnswerIsAnError() {
        // With the server stopped the connection fails, so the call gets no answer at all.
        http.stop(0);

        Pair<Boolean, String> result = ServerCommunicator.signIn();

        assertFalse(result.first);
        // The exception detail is passed as empty and only the prefix is compared, since the real
        // exception text varies.
        assertTrue(result.second.startsWith(string(R.string.error_network_exception, "SignIn", "")));
    }

    @Test
    public void anAnswerWithoutTheResultElementIsAnError() {
        status = 200;
        // The status is 200 and the envelope is well formed, but it lacks a SendMessageResult
        // element.
        answer = "<Envelope><Header><Id>1</Id></Header><Body><SendMessageResponse><Other>true</Other></SendMessageResponse></Body></Envelope>";
        assertEquals(string(R.string.error_network_result), ServerCommunicator.sendMessage("1").second);

        answer = "";
        assertEquals(string(R.string.error_network_result), ServerCommunicator.getMessage().second);
    }
}
