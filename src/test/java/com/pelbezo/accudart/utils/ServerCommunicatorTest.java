package com.pelbezo.accudart.utils;

import android.util.Pair;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicatorTest {

    private HttpServer server;
    private int status;
    private String answer;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] { AppState.class, Settings.class }) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AppState.init(RuntimeEnvironment.getApplication());
        Settings.init(RuntimeEnvironment.getApplication());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/WService.asmx", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Settings.get().serviceUrlCached = "127.0.0.1:" + server.getAddress().getPort();
        Settings.get().terminalIdCached = "T1";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String string(int resId, Object... args) {
        return AppState.get().getString(resId, args);
    }

    @Test
    public void aStatusOtherThan200IsAnError() {
        status = 500;
        answer = "";

        Pair<String, String> result = ServerCommunicator.getMessage();

        assertNull(result.first);
        assertEquals(string(R.string.error_network_status, "GetMessage", 500), result.second);
    }

    @Test
    public void noAnswerIsAnError() {
        server.stop(0);

        Pair<Boolean, String> result = ServerCommunicator.signIn();

        assertFalse(result.first);
        assertTrue(result.second.startsWith(string(R.string.error_network_exception, "SignIn", "")));
    }

    @Test
    public void anAnswerWithoutTheResultElementIsAnError() {
        status = 200;
        answer = "<Envelope><Header><Id>1</Id></Header><Body><SendMessageResponse><Other>true</Other></SendMessageResponse></Body></Envelope>";
        assertEquals(string(R.string.error_network_result), ServerCommunicator.sendMessage("1").second);

        answer = "";
        assertEquals(string(R.string.error_network_result), ServerCommunicator.getMessage().second);
    }
}
