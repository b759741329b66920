/*
 * Stand-in for the terminal server, which drives the terminals' screens and can't be had here.
 * It serves the SOAP 1.1 web service POST /WService.asmx the way ServerCommunicator calls it: the
 * function comes from the SOAPAction header, sData and sTerminalId from the body, and the answer
 * is <FunctionResult>value</FunctionResult> in a SOAP envelope. It checks no key.
 *
 * The screens come from a file, one screen a line in the '@'-command protocol; each SendMessage
 * queues the next one, with %s replaced by the data received, and after the last it starts again
 * at the first.
 *
 * Run: java stubs/TerminalServer.java PORT SCREENS_FILE TERMINAL_ID...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalServer {

    private final HttpServer server;
    private final List<String> screens;
    private final Set<String> terminalIds;

    // signed-in terminals and the index of the screen each gets next
    private final Map<String, Integer> nextScreen = new HashMap<>();
    // the screen each terminal has not consumed yet
    private final Map<String, String> pending = new HashMap<>();

    public TerminalServer(int port, List<String> screens, Collection<String> terminalIds) throws IOException {
        this.screens = new ArrayList<>(screens);
        this.terminalIds = new HashSet<>(terminalIds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WService.asmx", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers one call of the web service; null for a function that it does not serve.
     */
    public synchronized String call(String function, String terminalId, String data) {
        switch (function) {
            case "SignIn":
                if (!terminalIds.contains(terminalId)) {
                    return "false";
                }
                nextScreen.put(terminalId, 0);
                queueNextScreen(terminalId, "");
                return "true";
            case "GetMessage":
                String screen = pending.get(terminalId);
                return screen == null ? "" : screen;
            case "ConsumeMessage":
                pending.remove(terminalId);
                return "true";
            case "SendMessage":
                if (!nextScreen.containsKey(terminalId)) {
                    return "false";
                }
                System.out.println(terminalId + ": " + data);
                queueNextScreen(terminalId, data);
                return "true";
            case "SignOff":
                nextScreen.remove(terminalId);
                pending.remove(terminalId);
                return "true";
            default:
                return null;
        }
    }

    private void queueNextScreen(String terminalId, String data) {
        int index = nextScreen.get(terminalId);
        pending.put(terminalId, screens.get(index).replace("%s", data));
        nextScreen.put(terminalId, (index + 1) % screens.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String function = action.substring(action.lastIndexOf('/') + 1);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String result = "POST".equals(exchange.getRequestMethod())
                    ? call(function, element(body, "sTerminalId"), element(body, "sData")) : null;
            if (result == null) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><" + function + "Response xmlns=\"http://tempuri.org/\">"
                    + "<" + function + "Result>" + escape(result) + "</" + function + "Result>"
                    + "</" + function + "Response></soap:Body></soap:Envelope>";
            byte[] answer = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/TerminalServer.java PORT SCREENS_FILE TERMINAL_ID...");
            System.exit(2);
        }
        List<String> screens = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                screens.add(line);
            }
        }
        TerminalServer server = new TerminalServer(Integer.parseInt(args[0]), screens,
                Arrays.asList(args).subList(2, args.length));
        System.out.println("terminal server on 127.0.0.1:" + server.getPort() + ", " + screens.size() + " screens");
    }
}
