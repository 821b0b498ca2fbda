/*
 * Integration tests for the SOAP login path of a running service, started once for the class
 * through ServiceTestSupport. They check that the WSDL is published and the startup flags are set.
 * Tokens from authenticateV2 must be accepted by other operations and recorded in metrics. Failed
 * logins are audited and lock a user after eleven failures, and unknown tokens are refused and
 * audited. A non-master server, or one started with a wrong metadata password, refuses ordinary
 * logins.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationTest extends ServiceTestSupport {

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @Test
    void serviceStartsAndPublishesWsdl() throws Exception {
        String wsdl = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + "?wsdl")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(wsdl.contains("authenticateV2"));
        assertTrue(Helper.serviceInitialized);
        assertTrue(PG.connectionTracker.isTrackerStarted);
        assertEquals(900, PG.CONFIG_ABC_VACCUM_SECONDS);
        // clientTest takes no token and answers with a fixed greeting.
        assertEquals("Server Says Hello", call("clientTest").get(0));
    }

    @Test
    void userWithRightPasswordGetsTokenThatOtherOperationsAccept() throws Exception {
        String token = login("auth_admin", Helper.ROLE_ADMIN);
        // Tokens are 32 characters long; the same length check later tells a granted login from a
        // refusal.
        assertEquals(32, token.length());
        assertEquals("true", call("isAdmin", token, "auth_admin").get(0));
        // The lock code wraps each of host, MAC and user in square brackets.
        assertEquals("[h][m][u]", call("getUserLockCode", token, "auth_admin", "h", "m", "u").get(0));
        assertEquals(Helper.getMaestroID(), call("getDependencyItem", "x", "y", "z").get(0));
        String developer = login("auth_developer", Helper.ROLE_DEVELOPER);
        assertEquals("false", call("isAdmin", developer, "auth_developer").get(0));
        // The isAdmin call above must have left a metrics row with its token and an end time.
        assertTrue(count("select count(*) from t_web_metrics where method_name = ? and token = ? and end_time is not null", "isAdmin", token) > 0);
    }

    @Test
    void wrongPasswordIsRecordedAndElevenFailuresLockTheUser() throws Exception {
        login("auth_locked", 0);
        SoapFault fault = assertThrows(SoapFault.class, () -> call("authenticateV2", "auth_locked", "wrong", "h", "m", "u"));
        assertTrue(fault.getMessage().startsWith("Invalid Credentials"));
        // The audited user id is stored upper-cased.
        assertEquals(1, count("select count(*) from t_service_audit_invalid_auth where user_id = ?", "AUTH_LOCKED"));
        // Ten more failures make eleven in all, after which even the right password is refused.
        for (int i = 0; i < 10; i++) {
            assertThrows(SoapFault.class, () -> call("authenticateV2", "auth_locked", "wrong", "h", "m", "u"));
        }
        fault = assertThrows(SoapFault.class, () -> call("authenticateV2", "auth_locked", "secret", "h", "m", "u"));
        assertTrue(fault.getMessage().startsWith("User is locked"), fault.getMessage());
    }

    @Test
    void unknownTokenIsRefusedAndAudited() throws Exception {
        SoapFault fault = assertThrows(SoapFault.class, () -> call("isAdmin", "no-such-token", "auth_nobody"));
        assertTrue(fault.getMessage().startsWith("Invalid Session"));
        assertTrue(count("select count(*) from t_service_audit where user_id = ? and log_type = ?", "auth_nobody", "EXCEPTION") > 0);
        assertTrue(count("select count(*) from t_web_metrics where token = ?", "no-such-token") > 0);
    }

    @Test
    void serverThatIsNotMasterOnlyLetsEltmaestroIn() throws Exception {
        login("eltmaestro", 0);
        login("auth_slave", 0);
        String master = PG.ABCMASTER;
        // The master flag is a shared static, so it is restored in finally for the tests that
        // follow.
        PG.ABCMASTER = "false";
        try {
            SoapFault fault = assertThrows(SoapFault.class, () -> call("authenticateV2", "auth_slave", "secret", "h", "m", "u"));
            assertTrue(fault.getMessage().contains("not a master server"));
            assertEquals(32, call("authenticateV2", "eltmaestro", "secret", "h", "m", "u").get(0).length());
        } finally {
            PG.ABCMASTER = master;
        }
    }

    @Test
    void wrongMetadataPasswordLeavesServiceUpButNotInitialized() throws Exception {
        login("auth_uninit", 0);
        Helper.stopServices();
        // Restarting with a wrong ABCPASSWORD system property leaves the SOAP endpoint answering,
        // but logins are refused as not initialized.
        System.setProperty("ABCPASSWORD", "not-the-password");
        try {
            Helper.startServices();
            SoapFault fault = assertThrows(SoapFault.class, () -> call("authenticateV2", "auth_uninit", "secret", "h", "m", "u"));
            assertTrue(fault.getMessage().contains("not initialized"), fault.getMessage());
        } finally {
            // The property is cleared before the second restart so the service initializes again
            // with the real password, which the final assertion checks.
            System.clearProperty("ABCPASSWORD");
            Helper.startServices();
        }
        assertTrue(Helper.serviceInitialized);
    }
}
