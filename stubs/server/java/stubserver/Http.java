/*
 * Event server stand-in (stubs/server): HTTP helpers shared by its handlers. Raw query parsing
 * (flags such as "_full" and "sort(+title)" are kept as written, values are URL-decoded), request
 * bodies in the charset the client used, Basic credentials, JSON replies and the wire date format
 * yyyy-MM-dd'T'HH:mm:ss'Z' (UTC).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    /** The date form of the protocol, always UTC. */
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /** An answer other than 200, with the status the client gets. */
    static final class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One part of a query string: a bare flag has a null value. */
    static final class Param {
        final String name;
        final String value;

        Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private Http() {
    }

    static String format(Instant time) {
        return WIRE.format(time);
    }

    /** The current time in wire form, to the second. */
    static String now() {
        return format(Instant.now());
    }

    /**
     * Reads a date in wire form, also accepting fractions of a second and the database form
     * "yyyy-MM-dd HH:mm:ss"; null when the text is no date.
     */
    static Instant parseDate(String text) {
        if (text == null || text.length() < 19) {
            return null;
        }
        String s = text.trim().replace(' ', 'T');
        if (!s.endsWith("Z")) {
            s = s + "Z";
        }
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Splits the raw query on "&". Parts with "=" become name/value pairs with both sides decoded;
     * other parts are flags kept as written, except that free text (a system-search query sent
     * as it is) is decoded too.
     */
    static List<Param> parseQuery(String rawQuery) {
        List<Param> params = new ArrayList<Param>();
        if (rawQuery == null) {
            return params;
        }
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 0) {
                boolean flag = part.startsWith("_") || part.startsWith("sort(");
                params.add(new Param(flag ? part : decode(part), null));
            } else {
                params.add(new Param(decode(part.substring(0, eq)), decode(part.substring(eq + 1))));
            }
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Turns body bytes into text: the charset named by Content-Type when there is one, else UTF-8
     * when the bytes are valid UTF-8, else ISO-8859-1 (what the HTTP client's string and form
     * entities use when no charset is given). A Content-Encoding header is not read: the app
     * sends "UTF-8" there, which is no coding.
     */
    static String text(byte[] body, String contentType) {
        Charset declared = charsetOf(contentType);
        if (declared != null) {
            return new String(body, declared);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    return Charset.forName(p.substring(8).replace("\"", "").trim());
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    static String bodyText(HttpExchange ex) throws IOException {
        return text(readBody(ex), ex.getRequestHeaders().getFirst("Content-Type"));
    }

    /** Reads an application/x-www-form-urlencoded body; later fields of the same name win. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String raw = new String(readBody(ex), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            fields.put(text(percentBytes(name), contentType), text(percentBytes(value), contentType));
        }
        return fields;
    }

    /** Undoes form encoding down to bytes: "+" is a space, "%XX" a byte. */
    private static byte[] percentBytes(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /** The user name and password of a Basic Authorization header, or null. */
    static String[] basicCredentials(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * JSON text with every character above 0x7E written as a \\u escape, so the reply reads the
     * same whether the client decodes it as UTF-8 or as ISO-8859-1. Such characters occur only
     * inside JSON strings, where the escape means the same character.
     */
    static String ascii(String json) {
        StringBuilder sb = null;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c > 0x7e) {
                if (sb == null) {
                    sb = new StringBuilder(json.length() + 16).append(json, 0, i);
                }
                sb.append(String.format("\\u%04x", (int) c));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? json : sb.toString();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    /** Sends a JSON value (object or array text); range, when not null, goes in x-jrs-range. */
    static void sendJson(HttpExchange ex, int status, String json, String range) throws IOException {
        if (range != null) {
            ex.getResponseHeaders().set("x-jrs-range", range);
        }
        send(ex, status, "application/json; charset=UTF-8", ascii(json).getBytes(StandardCharsets.UTF_8));
    }

    static void sendError(HttpExchange ex, int status, String message) throws IOException {
        String json = "{\"status\":" + status + ",\"error\":" + org.json.JSONObject.quote(message) + "}";
        sendJson(ex, status, json, null);
    }

    static void sendText(HttpExchange ex, int status, String contentType, String text) throws IOException {
        send(ex, status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
