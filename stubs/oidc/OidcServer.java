/*
 * Stand-in for the OIDC server's NoPassConnect endpoints, on 127.0.0.1, for runs and tests here.
 * Start: java -cp target/classes oidc.OidcServer PORT USER:CODE...
 * Each USER:CODE is a pairing code the administrator issued, good for one registration.
 */
package oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class OidcServer implements HttpHandler {
    private static final String BASE = "/oidc/identification/nopassconnect/smartconnect_";

    /** What the server did, a line each, as it prints them. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> issued;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public OidcServer(int port, String... codes) throws IOException {
        issued = Collections.synchronizedSet(new HashSet<String>(Arrays.asList(codes)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE + "register.php", this);
        server.createContext(BASE + "session.php", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
        while (body.hasNext()) {
            String[] field = body.next().split("=", 2);
            form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String user = form.get("userid");
        int status = 200;
        String reply = "OK";
        if (exchange.getRequestURI().getPath().endsWith("register.php")) {
            if (issued.remove(user + ":" + form.get("pairingcode"))) {
                reply = new BigInteger(130, random).toString(32);
                record("registered " + user);
            } else {
                status = 403;
                reply = "Pairing code unknown or already used for " + user + ".";
            }
        } else {
            record("session " + user + " " + form.get("code") + " " + form.get("message"));
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void record(String line) {
        System.out.println(line);
        log.add(line);
    }

    public static void main(String[] args) throws IOException {
        new OidcServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }
}
