// Stand-in for the Element Express gateway, which can't be had here: a small HTTPS server on this
// machine for the five requests WorldPay builds. It answers from what each request holds: approved
// only with credentials, a positive amount, and card data (for a completion, return or void, the
// TransactionID); otherwise an error with its code and message. WorldPay's fixed host names reach it
// through JVM settings alone: jdk.net.hosts.file names this folder's hosts file, and
// javax.net.ssl.trustStore the PKCS12 file that the build makes, which is also its key store.
package elementexpress;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class ElementExpressGateway {

    private static final String LISTENING = "Gateway stand-in listening on 127.0.0.1:443";
    private static final List<String> CARD_REQUESTS = Arrays.asList("CreditCardSale", "CreditCardAuthorization");
    private static final List<String> FOLLOW_UP_REQUESTS =
            Arrays.asList("CreditCardAuthorizationCompletion", "CreditCardReturn", "CreditCardVoid");
    private static final AtomicLong nextTransactionID = new AtomicLong(100001);
    private static Process gateway;

    /**
     * Starts the gateway in a JVM of its own, once, and waits until it listens; it ends with this
     * JVM. Inside Robolectric's sandbox its TLS handshakes fail, so it runs outside it.
     */
    public static synchronized void start() throws IOException {
        if (gateway != null) {
            return;
        }
        gateway = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), ElementExpressGateway.class.getName())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
        if (!LISTENING.equals(line)) {
            throw new IOException("The gateway stand-in did not start: " + line);
        }
    }

    /** Serves on 127.0.0.1:443 until the process ends. */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String reply = answer(request);
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println(LISTENING);
    }

    /** The reply to one request, or null when the request is no XML that the gateway knows. */
    static String answer(byte[] request) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        } catch (Exception e) {
            return null;
        }
        String type = document.getDocumentElement().getTagName();
        if (!CARD_REQUESTS.contains(type) && !FOLLOW_UP_REQUESTS.contains(type)) {
            return null;
        }
        String amount = text(document, "TransactionAmount");
        String code = "0";
        String message = "Approved";
        String transactionID = "";
        if (text(document, "AccountID").isEmpty() || text(document, "AccountToken").isEmpty()
                || text(document, "AcceptorID").isEmpty()) {
            code = "101";
            message = "Invalid credentials";
        } else if (!positive(amount)) {
            code = "101";
            message = "Invalid TransactionAmount";
        } else if (CARD_REQUESTS.contains(type) && text(document, "MagneprintData").isEmpty()) {
            code = "101";
            message = "Card data required";
        } else if (FOLLOW_UP_REQUESTS.contains(type) && text(document, "TransactionID").isEmpty()) {
            code = "101";
            message = "TransactionID required";
        } else {
            transactionID = String.valueOf(nextTransactionID.getAndIncrement());
        }
        return "<" + type + "Response xmlns=\"https://transaction.elementexpress.com\">"
                + "<Response>"
                + "<ExpressResponseCode>" + code + "</ExpressResponseCode>"
                + "<ExpressResponseMessage>" + message + "</ExpressResponseMessage>"
                + "<Transaction>"
                + "<TransactionID>" + transactionID + "</TransactionID>"
                + "<ApprovedAmount>" + (transactionID.isEmpty() ? "0.00" : amount) + "</ApprovedAmount>"
                + "<ReferenceNumber>" + text(document, "ReferenceNumber") + "</ReferenceNumber>"
                + "</Transaction>"
                + "</Response>"
                + "</" + type + "Response>";
    }

    private static String text(Document document, String element) {
        NodeList nodes = document.getElementsByTagName(element);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static boolean positive(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
