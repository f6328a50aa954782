/*
 * Builds a SOAP envelope from a method name and ordered parameters, posts it to the configured
 * service URL and pulls one text result out of the answer. Callers chain setMethodName and
 * addProperty on a Builder and then call getResponse, which blocks on network I/O; parse then
 * walks the answer for the method's Response and Result elements, turning a SOAP fault into an
 * IOException.
 */
package com.support.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import base.CommonVariables;

/**
 * Calls a method of the dispatch web service (SOAP 1.1, ASMX style, namespace http://tempuri.org/)
 * at CommonVariables.SERVICE_URL and returns the text of its METHODResult element.
 */
public class SoapHelper {

    public static final String NAMESPACE = "http://tempuri.org/";

    public static class Builder {
        private String methodName;
        private String soapAction;
        /**
         * Each entry is {name, text}; a null text becomes an empty element in the request.
         */
        private final List<String[]> properties = new ArrayList<>();

        /** The callers always pass 2; it does not change the request. */
        public Builder(int version) {
        }

        /** Sets the method; properties already added are kept. The flag is always true (ASMX service). */
        public Builder setMethodName(String methodName, boolean dotNet) {
            return setMethodName(methodName);
        }

        public Builder setMethodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        /** Overrides the SOAPAction header, by default NAMESPACE + method name. */
        public Builder setSoapAction(String soapAction) {
            this.soapAction = soapAction;
            return this;
        }

        /** Adds a parameter, sent as text in the order added. type is a PropertyInfo constant. */
        public Builder addProperty(String name, Object value, Object type) {
            // The value is sent as its String.valueOf text, so 12 and "12" give the same element;
            // the type argument is not used.
            properties.add(new String[]{name, value == null ? null : String.valueOf(value)});
            return this;
        }

        public String getResponse() throws IOException, XmlPullParserException {
            if (methodName == null)
                throw new IOException("No SOAP method name set");
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                    .append('<').append(methodName).append(" xmlns=\"").append(NAMESPACE).append("\">");
            // Parameters go out in the order added, e.g. ("Email", "a&b") becomes
            // <Email>a&amp;b</Email>.
            for (String[] p : properties) {
                if (p[1] == null)
                    body.append('<').append(p[0]).append("/>");
                else
                    body.append('<').append(p[0]).append('>').append(escape(p[1]))
                            .append("</").append(p[0]).append('>');
            }
            body.append("</").append(methodName).append("></soap:Body></soap:Envelope>");
            // Fixed-length streaming needs the byte count rather than the char count, so the
            // length is taken after UTF-8 encoding; non-ASCII text makes the two differ.
            byte[] data = body.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(CommonVariables.SERVICE_URL).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction",
                        "\"" + (soapAction != null ? soapAction : NAMESPACE + methodName) + "\"");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();

                int code = conn.getResponseCode();
                // Status 400 and above answers on the error stream, which may be null; a missing
                // body is read as "".
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String answer = in == null ? "" : readAll(in);
                if (code == HttpURLConnection.HTTP_OK)
                    return parse(answer);
                // A non-200 answer can still carry a fault, which parse throws as IOException with
                // its faultstring; any other parse error is dropped and the generic HTTP error
                // below is thrown instead.
                try {
                    parse(answer); // a SOAP fault is thrown with its faultstring
                } catch (XmlPullParserException ignored) {
                }
                throw new IOException("HTTP " + code + " from " + methodName);
            } finally {
                // Runs on every path, including the exceptions thrown above.
                conn.disconnect();
            }
        }

        /** The text of METHODResult ("" when empty). A fault in a 200 answer is thrown as IOException. */
        private String parse(String answer) throws IOException, XmlPullParserException {
            XmlPullParser parser = newParser(answer);
            String resultName = methodName + "Result";
            boolean inResponse = false;
            // Only start tags matter; namespace processing makes getName return local names, so
            // prefixed SOAP elements match by their bare names.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                // For GetWebAccountDetails this waits for GetWebAccountDetailsResponse, then
                // returns the text of the GetWebAccountDetailsResult that follows it.
                if (name.equals(methodName + "Response")) {
                    inResponse = true;
                } else if (inResponse && name.equals(resultName)) {
                    // nextText throws XmlPullParserException if the result holds child elements
                    // instead of plain text.
                    return parser.nextText();
                } else if (name.equals("faultstring")) {
                    throw new IOException(parser.nextText());
                }
            }
            // A Response without a Result element counts as an empty result.
            if (inResponse)
                return "";
            throw new XmlPullParserException("No " + methodName + "Response in the answer");
        }

        private static XmlPullParser newParser(String answer) throws XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(answer));
            return parser;
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; )
                    buf.write(b, 0, n);
                // The body is always decoded as UTF-8, whatever charset the response headers name.
                return buf.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Replaces the five XML special characters with entities so parameter text cannot break
         * the envelope; every other character passes unchanged.
         */
        private static String escape(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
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
    }
}
