/*
 * A stand-in for the study server, not the real one: the app posts its reports to
 * https://api.example/CSHMobile/api/<Name>, a server that can't be had here. Written from the
 * app's callers (Network.java) only: it takes each report the app sends, prints it, and answers.
 *
 * JDK only, run by the single-file launcher: java ApiServer.java KEYSTORE (start it with ./run,
 * which makes the keystore, a self-signed certificate for api.example, when it is missing).
 * HTTPS on 127.0.0.1:443. POST /CSHMobile/api/<Name> with a JSON object body with a non-empty
 * cxId: one line "<Name> <body>" on stdout, 200. A body without one: 400. Another path: 404.
 * Another method: 405.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    static final String PREFIX = "/CSHMobile/api/";
    static final Set<String> NAMES = Set.of("InitCx", "HookQuestions", "MPMotivation", "MPSmokeHist",
            "MPQuitMethod", "Feedback", "AppStatus", "MPQuitDate", "MPTrigger", "MPDeleteTrigger",
            "LogTrigger", "PhoneCall");
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer (stand-in for the study server) on https://api.example" + PREFIX + " = 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ");
        if (!NAMES.contains(name)) {
            answer(ex, 404, "{\"error\":\"no such API\"}");
        } else if (!ex.getRequestMethod().equals("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            answer(ex, 405, "{\"error\":\"POST only\"}");
        } else if (!hasCxId(body)) {
            System.err.println("400 " + name + " " + body);
            answer(ex, 400, "{\"error\":\"the body must be a JSON object with a non-empty cxId\"}");
        } else {
            System.out.println(name + " " + body);
            answer(ex, 200, "{\"received\":\"" + name + "\"}");
        }
    }

    static boolean hasCxId(String body) {
        try {
            Object cxId = new Json(body).object().get("cxId");
            return cxId instanceof String && !((String) cxId).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void answer(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A small JSON reader: object() reads a whole text that must be one object. Throws if it is not JSON. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Map<String, Object> object() {
            if (!(value() instanceof Map<?, ?> map) || skip() < s.length()) throw new IllegalArgumentException("not a JSON object");
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) map;
            return m;
        }

        int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do { skip(); String key = string(); expect(':'); m.put(key, value()); } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do l.add(value()); while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i)); // throws NumberFormatException when there is none
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }
    }
}
