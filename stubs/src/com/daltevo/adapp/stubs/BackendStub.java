// Stand-in for the app's backend API (not the real service): answers the commands the app sends,
// authStatus and getS3Credentials, from the tokens it was started with.
package com.daltevo.adapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    private final Set<String> tokens;
    private final String credentialsJson;

    private BackendStub(Set<String> tokens, String credentialsJson) {
        this.tokens = tokens;
        this.credentialsJson = credentialsJson;
    }

    /** Serves https://HOST/prod on port 443 of the address the host name resolves to. */
    public static HttpsServer start(String host, SSLContext ssl, Set<String> tokens, String credentialsJson) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/prod", new BackendStub(tokens, credentialsJson)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("authorization"));
        boolean authorized = auth.startsWith("Bearer ") && tokens.contains(auth.substring("Bearer ".length()));
        if (query.equals("command=authStatus")) {
            reply(exchange, 200, "{\"authorized\":" + authorized + "}");
        } else if (query.equals("command=getS3Credentials")) {
            reply(exchange, authorized ? 200 : 401, authorized ? credentialsJson : "{\"error\":\"unauthorized\"}");
        } else {
            reply(exchange, 400, "{\"error\":\"unknown command\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
