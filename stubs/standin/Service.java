/*
 * Stand-in for the account and upload service behind https://api.service.example: an HTTPS server
 * on 127.0.0.1:443 (the test JVM resolves api.service.example there through stubs/hosts and trusts
 * the keystore that the build makes). XML-Login and XML-Register answer from the members that it
 * keeps in memory; each member's upload URL takes the multipart package that Uploader sends and
 * saves its files and fields.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.w3c.dom.Document;

public final class Service {
    public static final String HOST = "https://api.service.example";

    private final HttpsServer mServer;
    private final File mUploadDir;
    /** email -> password, in the order of registration; a member's number is its place. */
    private final Map<String, String> mPasswords = new HashMap<>();
    private final List<String> mMembers = new ArrayList<>();

    private Service(File uploadDir) throws Exception {
        mUploadDir = uploadDir;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the service; uploaded packages are saved below uploadDir. */
    public static Service start(File uploadDir) throws Exception {
        return new Service(uploadDir);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/XML-Login") || path.equals("/XML-Register")) {
                Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                        new ByteArrayInputStream(fields(exchange, null).get("xml").getBytes(StandardCharsets.UTF_8)));
                answer(exchange, 200, "text/xml", path.equals("/XML-Login") ? login(request) : register(request));
            } else if (path.startsWith("/upload/") && member(path) != null) {
                File dir = new File(mUploadDir, member(path) + File.separator + System.nanoTime());
                Map<String, String> fields = fields(exchange, dir);
                Properties saved = new Properties();
                saved.putAll(fields);
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
                    saved.store(out, null);
                }
                boolean whole = "1".equals(fields.get("PackageComplete")) && "1".equals(fields.get("RequestComplete"));
                answer(exchange, whole ? 200 : 400, "text/plain", whole ? "OK" : "Incomplete package");
            } else if ((path.startsWith("/complete/") || path.startsWith("/account/")) && member(path) != null) {
                answer(exchange, 200, "text/html", "<html><body>" + member(path) + "</body></html>");
            } else {
                answer(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private synchronized String login(Document request) {
        String email = text(request, "email");
        String password = mPasswords.get(email.toLowerCase());
        if (password == null || !password.equals(text(request, "password"))) {
            return refusal("Wrong email or password.");
        }
        return accepted(email);
    }

    private synchronized String register(Document request) {
        String email = text(request, "email");
        if (text(request, "accesskey").isEmpty()) {
            return refusal("No access key.");
        }
        if (email.isEmpty() || mPasswords.containsKey(email.toLowerCase())) {
            return refusal("This email address is registered already.");
        }
        mPasswords.put(email.toLowerCase(), text(request, "password"));
        mMembers.add(email.toLowerCase());
        return accepted(email);
    }

    private String accepted(String email) {
        int number = mMembers.indexOf(email.toLowerCase()) + 1;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><postresponse><status>OK</status>"
                + "<uploadurl>" + HOST + "/upload/" + number + "</uploadurl>"
                + "<completeurl>" + HOST + "/complete/" + number + "</completeurl>"
                + "<settingsurl>" + HOST + "/account/" + number + "</settingsurl></postresponse>";
    }

    private static String refusal(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><postresponse><status>ERROR</status>"
                + "<errormsg>" + message + "</errormsg></postresponse>";
    }

    /** The member whose number ends the path, or null. */
    private synchronized String member(String path) {
        try {
            int number = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            return number >= 1 && number <= mMembers.size() ? mMembers.get(number - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0
                ? "" : document.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** The multipart request's fields; its files are saved in dir (when one is given). */
    private static Map<String, String> fields(final HttpExchange exchange, File dir) throws Exception {
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        Map<String, String> fields = new HashMap<>();
        while (items.hasNext()) {
            FileItemStream item = items.next();
            if (item.isFormField()) {
                fields.put(item.getFieldName(), Streams.asString(item.openStream(), "UTF-8"));
            } else if (dir != null) {
                dir.mkdirs();
                File file = new File(dir, item.getFieldName() + "_" + new File(item.getName()).getName());
                try (InputStream in = item.openStream(); OutputStream out = new FileOutputStream(file)) {
                    Streams.copy(in, out, false);
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
