package org.ixveria.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.ixveria.share.Helper;
import org.springframework.stereotype.Component;

/**
 * Runs once during Spring context refresh (resolve JAVA_HOME, set the SSL
 * trust store, start Helper's services) and once at shutdown to stop them.
 */
@Component
public class MaestroLifecycle {

    @PostConstruct
    public void init() {
        // If JAVA_HOME is not found, Helper.JAVA_HOME and the trust store properties are left as
        // they were.
        String javaHome = Helper.getEnvironmentValue("JAVA_HOME");
        if (javaHome != null) {
            Helper.JAVA_HOME = javaHome;
            // Use the cacerts of this JAVA_HOME as the SSL trust store.
            System.setProperty("javax.net.ssl.trustStore", javaHome + "/lib/security/cacerts");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }

        Helper.stdInfo("MaestroLifecycle", "JAVA_HOME=" + Helper.JAVA_HOME);
        Helper.stdInfo("MaestroLifecycle", "javax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
        // The trust store properties are set before this call, so they are already in place when
        // the services start.
        Helper.startServices();
    }

    @PreDestroy
    public void shutdown() {
        try {
            // Exceptions are logged by message only and are not rethrown.
            Helper.stopServices();
        } catch (Exception e) {
            Helper.stdErr("MaestroLifecycle", "Error during stopServices: " + e.getMessage());
        }
    }
}
