/*
 * Starts the engine behind a connection's database through an HTTP JSON API. It logs in with the
 * connection's user name and password, resolves the database to an engine URL, turns the URL into
 * an engine name, resolves that name to an engine id, and posts a start request for that id. Every
 * request goes through call, which adds the bearer token that login keeps in the shared
 * accessToken field, so login has to run before the other requests; startDefaultEngine does this
 * itself. A non-2xx answer at any step ends the sequence with an exception.
 */
package org.ixveria.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

/**
 * Asks Firebolt's service to start the engine that serves a connection's database before the
 * connection opens. The service's address comes from the FIREBOLT_API_URL setting.
 */
public class MaestroFireboltAPI {

    /**
     * Supplies the user name and password for login and the FBDATABASE property that names the
     * database.
     */
    JdbcConnection jdbcConnection;
    /**
     * Stays null until login succeeds; while it is null, call sends no Authorization header.
     */
    String accessToken = null;
    HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    ObjectMapper mapper = new ObjectMapper();

    public MaestroFireboltAPI(JdbcConnection jdbc_connection) {
        jdbcConnection = jdbc_connection;
    }

    String getApiUrl() throws Exception {
        String url = Helper.getEnvironmentValue("FIREBOLT_API_URL");
        if (Helper.isNullOrEmptyStr(url)) {
            throw new Exception("FIREBOLT_API_URL is not set");
        }
        // Trailing slashes are stripped because every path begins with one: a setting of "
        // host/api// " becomes "host/api", and the login URL becomes "host/api/auth/v1/login".
        return url.trim().replaceAll("/+$", "");
    }

    JsonNode call(String method, String path, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getApiUrl() + path))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json");
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the hundreds digit, so 200 and 204 pass while 302 or 404
        // throw with the path, status and body.
        if (response.statusCode() / 100 != 2) {
            throw new Exception("Firebolt " + path + " answered " + response.statusCode() + ": " + response.body());
        }
        return mapper.readTree(response.body());
    }

    String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    void login() throws Exception {
        ObjectNode credentials = mapper.createObjectNode();
        credentials.put("username", jdbcConnection.userName);
        credentials.put("password", jdbcConnection.password);
        // Clearing the old token first keeps a stale one from being sent with the login request
        // itself.
        accessToken = null;
        accessToken = call("POST", "/auth/v1/login", credentials.toString()).path("access_token").asText();
    }

    /**
     * Finds the engine that serves the connection's database and starts it. A running engine is
     * left as it is by the service.
     */
    public boolean startDefaultEngine() throws Exception {
        login();
        // Anything after a question mark is dropped, so "sales?x=1" looks up "sales".
        String database = jdbcConnection.getConnectionProperty("FBDATABASE").split("\\?")[0];
        String engineUrl = call("GET", "/core/v1/account/engines:getURLByDatabaseName?database_name=" + encode(database), null)
                .path("engine_url").asText();
        // The engine name is the first dot-separated label of the URL with hyphens turned into
        // underscores: "my-engine.region.host" gives "my_engine".
        String engineName = engineUrl.split("\\.")[0].replace("-", "_");
        // The id is read from an engine_id object nested inside the response's engine_id field.
        String engineId = call("GET", "/core/v1/account/engines:getIdByName?engine_name=" + encode(engineName), null)
                .path("engine_id").path("engine_id").asText();
        Helper.stdInfo("MaestroFireboltAPI", "Starting engine " + engineName + " for database " + database);
        call("POST", "/core/v1/account/engines/" + encode(engineId) + ":start", null);
        // Every failure surfaces as an exception from call, so the method returns true whenever it
        // returns at all.
        return true;
    }
}
