package com.pelbezo.accudart.utils;

import android.os.Build;
import android.util.Pair;
import android.util.Xml;

import com.pelbezo.accudart.R;
import com.pelbezo.accudart.settings.Settings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class ServerCommunicator {

    /**
     * This method sends a SignIn request to web service
     *
     * @return Pair: first - if server call succeed (true) or failed (false), second - error message
     */
    public static Pair<Boolean, String> signIn() {
        Pair<String, String> result = makeServiceCall("SignIn", null);
        String serverStatus = result.first;
        // Succeeds only when there is no error message and the result text is "true" in any letter
        // case; "false", "" or any other value counts as failure with a null message.
        Boolean callSucceed = result.second == null && serverStatus != null && serverStatus.equalsIgnoreCase("true");
        return new Pair<>(callSucceed, result.second);
    }

    /**
     * This method sends a SignOff request to web service
     *
     * @return Pair: first - if server call succeed (true) or failed (false), second - error message
     */
    public static Pair<Boolean, String> signOff() {
        Pair<String, String> result = makeServiceCall("SignOff", null);
        String serverStatus = result.first;
        Boolean callSucceed = result.second == null && serverStatus != null && serverStatus.equalsIgnoreCase("true");
        return new Pair<>(callSucceed, result.second);
    }

    /**
     * This method sends a GetMessage request to web service and returns a retrieved message if any
     *
     * @return Pair: first - server response (retrieved message), second - error message
     */
    public static Pair<String, String> getMessage() {
        // Returns the raw result text; an empty string means the server answered with no message.
        return makeServiceCall("GetMessage", null);
    }

    /**
     * This method sends a SendMessage request with message data to web service
     *
     * @param data message to send
     * @return Pair: first - if server call succeed (true) or failed (false), second - error message
     */
    public static Pair<Boolean, String> sendMessage(String data) {
        Pair<String, String> result = makeServiceCall("SendMessage", data);
        String serverStatus = result.first;
        Boolean callSucceed = result.second == null && serverStatus != null && serverStatus.equalsIgnoreCase("true");
        return new Pair<>(callSucceed, result.second);
    }

    /**
     * This method sends a ConsumeMessage request to web service
     *
     * @return Pair: first - if server call succeed (true) or failed (false), second - error message
     */
    public static Pair<Boolean, String> consumeMessage() {
        Pair<String, String> result = makeServiceCall("ConsumeMessage", null);
        String serverStatus = result.first;
        Boolean callSucceed = result.second == null && serverStatus != null && serverStatus.equalsIgnoreCase("true");
        return new Pair<>(callSucceed, result.second);
    }

    /**
     * This method actually makes HTTP call to web service with provided parameters (function name and
     * message data). It will always use cached values of service URL and terminal ID.
     * The call itself is synchronous and executed on current thread.
     *
     * @param functionName       name of the function (will be inserted to SOAPAction, body, tags)
     * @param messageData        message data string (will be inserted if not null)
     * @return Pair: first - server response value (string), second - error message string (if failed)
     */
    private static Pair<String, String> makeServiceCall(String functionName, String messageData) {
        // Always plain HTTP, built from cached settings, so a changed server address takes effect
        // only once the cache is updated.
        String url = "http://" + Settings.get().serviceUrlCached + "/WService.asmx";
        String terminalId = Settings.get().terminalIdCached;

        // remove whitespace characters other than plain space from data
        if (messageData == null) {
            Timber.d("make service call t=" + terminalId + " f=" + functionName + " data=null");
        } else {
            Timber.d("make service call t=" + terminalId + " f=" + functionName + " data=[" + messageData + "] chars count = " + messageData.length());
            char[] ch = messageData.toCharArray(); // get characters
            StringBuilder sb = new StringBuilder(messageData); // to build a new string
            if (ch.length != messageData.length())
                Timber.i("length of data as string " + messageData.length() + " is not equal to chars count " + ch.length);
            boolean hasIllegalSymbols = false;
            // Walks backwards so that deleteCharAt(i) on the builder never shifts characters not
            // yet visited; a forward walk would skip or misplace them.
            for (int i = ch.length - 1; i >= 0; i--) {
                char c = ch[i];
                if (!Character.isLetterOrDigit(c)) {
                    Timber.i("not letter or digit at position " + (i + 1) + ": " + c + " " + String.valueOf(c));
                }
                // Only whitespace other than a plain space is dropped, e.g. "A\tB C\n" becomes "AB
                // C"; letters, digits, punctuation and spaces are kept.
                if (Character.isWhitespace(c) && c != ' ') {
                    Timber.i("character is unsupported whitespace! will be removed from message at position " + (i + 1) + ": " + c);
                    sb.deleteCharAt(i);
                    hasIllegalSymbols = true;
                }
            }
            if (hasIllegalSymbols) {
                messageData = sb.toString();
                Timber.i("fixed data = [" + messageData + "]");
            }
        }

        try {
            // create HTTP connection object
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {

                // configure POST method and connection
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setConnectTimeout(15 * 1000); // 15 seconds
                connection.setReadTimeout(15 * 1000); // 15 seconds

                // configure SOAP query string and get its length
                String xmlContent =
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                                "<soap:Body>\n" +
                                "<" + functionName + " xmlns=\"http://tempuri.org/\">\n" +
                                "<message>\n" +
                                "<sMessageType></sMessageType>\n" +
                                "<sData>" + (messageData == null ? "" : escapeXml(messageData)) + "</sData>\n" +
                                "<sTerminalId>" + (terminalId == null ? "null" : escapeXml(terminalId)) + "</sTerminalId>\n" +
                                "<sKey>ACCUDART_KEY</sKey>\n" +
                                "</message>\n" +
                                "</" + functionName + ">\n" +
                                "</soap:Body>\n" +
                                "</soap:Envelope>";
                // Counts UTF-8 bytes, not chars, since this is what the writer below sends: "é" is
                // 1 char but 2 bytes. Using xmlContent.length() would understate the body.
                long xmlContentLength = xmlContent.getBytes("UTF-8").length;

                // append request headers
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("SOAPAction", "http://tempuri.org/" + functionName);
                connection.setRequestProperty("Content-Length", String.valueOf(xmlContentLength));

                // The long overload of setFixedLengthStreamingMode exists from API 19; older
                // devices send the body without fixed-length streaming.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    connection.setFixedLengthStreamingMode(xmlContentLength); // length of request content (data)

                // write SOAP query string to output stream
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(xmlContent);
                writer.flush();
                // The body must be fully written and closed before getResponseCode(), which
                // completes the request.
                writer.close();
                outputStream.close();

                // prepare to read response data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // read connection response
                int respCode = connection.getResponseCode();
                // Any status other than 200 is an error, and the response body is not read.
                if (respCode == HttpURLConnection.HTTP_OK) {

                    // copy input stream to byte array and leave
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = is.read(buffer)) > 0)
                        baos.write(buffer, 0, read);
                    baos.close();

                } else {
                    // connection failed, leave with null data
                    Timber.e("Call " + functionName + " failed with http status " + respCode);
                    return new Pair<>(null, AppState.get().getString(R.string.error_network_status, functionName, respCode)); // signal error
                }

                // read server response XML (tag value)
                String parsed = parseXmlResult(new String(baos.toByteArray()), functionName);
                Timber.d("service call f=" + functionName + " parsed result=[" + (parsed == null ? "<NULL>" : parsed) + "]");
                // An empty string is a valid result; only a missing or unparsable result tag
                // becomes an error.
                return new Pair<>(parsed, parsed == null ? AppState.get().getString(R.string.error_network_result) : null); // null is error

            }
            finally {
                // Runs on every exit, including the early return for a non-200 status and any
                // IOException.
                connection.disconnect();
            }
        } catch (final IOException e) {
            Timber.e("Call " + functionName + " failed with exception: " + e.toString());
            Timber.e(e);
            return new Pair<>(null, AppState.get().getString(R.string.error_network_exception, functionName, e.getMessage())); // signal error
        }
    }

    /**
     * Escapes the five predefined XML entities one character at a time, so an existing "&amp;"
     * becomes "&amp;amp;".
     */
    private static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This method parses server response and extracts response value from specific tag. Example:
     * SignInResult tag value is parsed for "SignIn" response, SendMessageResult tag value is parsed
     * for "SendMessage" response, and so on. If parsing fails, this method returns null (which should
     * be treated as general error)
     *
     * @param xml     server response XML (the whole XML)
     * @param tagName tag for which value will be returned
     * @return tag value or null (on error)
     */
    private static String parseXmlResult(String xml, String tagName) {
        // find tag with given name and extract value
        tagName = tagName + "Result";
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, names are matched as written, so the result element must be
            // unprefixed to be found.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) { // while the end of the answer is not reached
                if (parser.getEventType() == XmlPullParser.START_TAG) { // if start of a tag
                    String name = parser.getName(); // get tag name
                    // The first element with the matching name wins; later ones are ignored.
                    if (name.equals(tagName)) {
                        parser.require(XmlPullParser.START_TAG, null, tagName);
                        // Moves past the start tag. For an empty element such as <SignInResult/>,
                        // the next event is the end tag and getText() is null, so "" is returned
                        // rather than null.
                        parser.next();
                        return parser.getText() == null ? "" : parser.getText(); // return tag value
                    }
                }
            }
        } catch (final XmlPullParserException | IOException ignored) {
        }
        return null;
    }
}
