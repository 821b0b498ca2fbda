package org.ixveria;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Starts the service once for all tests (on a free port, against the local sqlmaestro database
 * that scripts/setup-db.sh prepares, with the settings that pom.xml gives the test JVM) and calls
 * its operations over SOAP.
 */
public abstract class ServiceTestSupport {

    static final String NS = "http://provider.messaging.ixveria.org/";
    static String baseUrl;

    static synchronized void startService() throws Exception {
        if (baseUrl != null) {
            return;
        }
        // the engine's installation puts the live env_integrator in the home (user.home, set in pom.xml) of the service's user
        Path live = Path.of(System.getProperty("user.home"), ".env_integrator");
        if (!Files.exists(live)) {
            Files.createDirectories(live.getParent());
            Files.copy(Path.of("stubs/engine/env_integrator"), live);
        }
        WebServerApplicationContext context = (WebServerApplicationContext) SpringApplication.run(Application.class, "--server.port=0");
        baseUrl = "http://127.0.0.1:" + context.getWebServer().getPort() + "/MaestroMetaService/MaestroMeta";
    }

    /** A user with that role and password "secret"; returns its session token. */
    static String login(String user, int role) throws Exception {
        startService();
        sql("insert into t_user(user_id, password_md5, user_role) values (?, ?, ?) on conflict (user_id) do update"
                + " set password_md5 = excluded.password_md5, user_role = excluded.user_role, is_locked = false", user, Crypt.md5("secret"), role);
        sql("delete from t_service_audit_invalid_auth where upper(user_id) = upper(?)", user);
        return call("authenticateV2", user, "secret", "host", "mac", "client").get(0);
    }

    /** Runs a statement on sqlmaestro with the values bound to its ? marks in order. */
    static long sql(String statement, Object... values) throws Exception {
        return run(false, statement, values);
    }

    /** The first column of the query's first row, as a number. */
    static long count(String query, Object... values) throws Exception {
        return run(true, query, values);
    }

    private static long run(boolean query, String statement, Object... values) throws Exception {
        JdbcConnection jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
        try (PreparedStatement ps = jc.connect("default").prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (!query) {
                return ps.executeUpdate();
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } finally {
            Helper.unlock(jc);
        }
    }

    static class SoapFault extends Exception {
        SoapFault(String message) {
            super(message);
        }
    }

    /**
     * Arguments go in order as arg0, arg1 ...; a String[] or List is sent as repeated elements,
     * a byte[] in base64. Returns the text of each return element.
     */
    static List<String> call(String operation, Object... args) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            List<Object> values = new ArrayList<>();
            if (args[i] instanceof Object[] array) {
                values.addAll(List.of(array));
            } else if (args[i] instanceof List<?> list) {
                values.addAll(list);
            } else {
                values.add(args[i]);
            }
            for (Object value : values) {
                String text = value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes) : String.valueOf(value);
                body.append("<arg").append(i).append(">").append(escape(text)).append("</arg").append(i).append(">");
            }
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<m:" + operation + " xmlns:m=\"" + NS + "\">" + body + "</m:" + operation + "></S:Body></S:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl)).header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        String response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(response.getBytes("UTF-8")));
        NodeList fault = doc.getElementsByTagName("faultstring");
        if (fault.getLength() > 0) {
            throw new SoapFault(fault.item(0).getTextContent());
        }
        List<String> output = new ArrayList<>();
        NodeList returns = doc.getElementsByTagName("return");
        for (int i = 0; i < returns.getLength(); i++) {
            output.add(returns.item(i).getTextContent());
        }
        return output;
    }

    static byte[] base64(String text) {
        return Base64.getDecoder().decode(text);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
