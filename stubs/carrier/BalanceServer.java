/*
 * Reads the subscriber data file once in start and shares that one object with both HTTPS
 * handlers, which run through reply: it parses the request body, calls linkedNumbers or balance,
 * and sends status 400 with "{}" when the body or any required data-file key fails with
 * JSONException. Both answers check the session first. balance then gives responseCode "0" when
 * the requested number is neither the login itself nor in the subscriber's linkedNumbers, and
 * otherwise copies that number's type, product and accounts.
 */
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the carrier's balance and linked-numbers service, which can't be had here: an HTTPS
 * server on 127.0.0.1:443 that answers the app's two requests from a data file of subscribers
 * (stubs/subscribers.json). A request whose appKey is not the session key of its login gets
 * responseCode "2" (session expired).
 */
public class BalanceServer {

    /** The password of the key store that build/android.sh makes. */
    static final String PASSWORD = "changeit";

    interface Answer {
        JSONObject answer(JSONObject subscribers, JSONObject request) throws JSONException;
    }

    /** Usage: BalanceServer DATA_FILE KEY_STORE */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("Balance service stand-in on https://127.0.0.1:443");
    }

    public static HttpsServer start(String dataFile, String keyStoreFile) throws Exception {
        JSONObject subscribers = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/RetrieveLinkedToLinkedByNumbers_PS", exchange -> reply(exchange, subscribers, BalanceServer::linkedNumbers));
        server.createContext("/RetrieveBalanceDetailsMobileApp_PS_1.1", exchange -> reply(exchange, subscribers, BalanceServer::balance));
        server.start();
        return server;
    }

    /** The subscriber whose session key the request's appKey is, or null. */
    static JSONObject session(JSONObject subscribers, String login, JSONObject request) {
        JSONObject subscriber = subscribers.optJSONObject(login);
        boolean valid = subscriber != null && subscriber.optString("sessionKey").equals(request.optString("appKey"));
        return valid ? subscriber : null;
    }

    static JSONObject linkedNumbers(JSONObject subscribers, JSONObject request) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject subscriber = session(subscribers, request.optString("login"), request);
        if (subscriber == null) {
            response.put("responseCode", "2");
        } else {
            response.put("responseCode", "1");
            response.put("linkedNumbers", subscriber.getJSONArray("linkedNumbers"));
        }
        return new JSONObject().put("RetrieveLinkedToLinkedByNumResponse", response);
    }

    static JSONObject balance(JSONObject subscribers, JSONObject request) throws JSONException {
        JSONObject response = new JSONObject();
        String login = request.optString("MSISDN");
        String number = request.optString("linkedNumber");
        JSONObject subscriber = session(subscribers, login, request);
        if (subscriber == null) {
            response.put("responseCode", "2");
        } else if (!number.equals(login) && !isLinked(subscriber.getJSONArray("linkedNumbers"), number)) {
            response.put("responseCode", "0");
        } else {
            JSONObject account = subscribers.getJSONObject(number);
            response.put("responseCode", "1");
            response.put("OS_SUB_TYPE", account.getString("type"));
            response.put("OS_PROD_DESC", account.getString("product"));
            JSONObject balance = new JSONObject().put("accounts", account.getJSONObject("accounts"));
            response.put("return", new JSONObject().put("balance", balance));
        }
        return new JSONObject().put("GetSummaryResponse", response);
    }

    static boolean isLinked(JSONArray linkedNumbers, String number) throws JSONException {
        for (int i = 0; i < linkedNumbers.length(); i++) {
            if (linkedNumbers.getJSONObject(i).getString("msisdn").equals(number)) {
                return true;
            }
        }
        return false;
    }

    static void reply(HttpExchange exchange, JSONObject subscribers, Answer answer) throws IOException {
        try {
            int status = 200;
            String body;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = answer.answer(subscribers, request).toString();
            } catch (JSONException e) {
                status = 400;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
