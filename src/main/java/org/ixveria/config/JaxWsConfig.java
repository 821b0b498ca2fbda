package org.ixveria.config;

import com.sun.xml.ws.transport.http.servlet.WSServlet;
import com.sun.xml.ws.transport.http.servlet.WSServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
public class JaxWsConfig {

    /**
     * Extracts {@code classpath:sun-jaxws.xml} into the {@code WEB-INF}
     * directory of a temp dir and uses that temp dir as the web server's
     * document root.
     */
    @Bean
    public WebServerFactoryCustomizer<AbstractServletWebServerFactory> sunJaxwsXmlDocBase() {
        return factory -> {
            try {
                Path tmpDir = Files.createTempDirectory("metro-cfg-");
                Path webInfDir = Files.createDirectory(tmpDir.resolve("WEB-INF"));
                try (InputStream in = new ClassPathResource("sun-jaxws.xml").getInputStream()) {
                    Files.copy(in, webInfDir.resolve("sun-jaxws.xml"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                // File.deleteOnExit deletes in reverse order of registration, so the XML goes
                // first, then WEB-INF, then the temp dir, and each directory is already empty when
                // its turn comes.
                tmpDir.toFile().deleteOnExit();
                webInfDir.toFile().deleteOnExit();
                webInfDir.resolve("sun-jaxws.xml").toFile().deleteOnExit();
                factory.setDocumentRoot(tmpDir.toFile());
            } catch (IOException e) {
                throw new IllegalStateException("Failed to stage sun-jaxws.xml into the web server's document root", e);
            }
        };
    }

    @Bean
    public ServletListenerRegistrationBean<WSServletContextListener> wsListener() {
        return new ServletListenerRegistrationBean<>(new WSServletContextListener());
    }

    @Bean
    public ServletRegistrationBean<WSServlet> wsServlet() {
        ServletRegistrationBean<WSServlet> reg = new ServletRegistrationBean<>(
                new WSServlet(), "/MaestroMetaService/*");
        // A load-on-startup value of 1 makes the container initialize WSServlet at startup rather
        // than on the first request.
        reg.setLoadOnStartup(1);
        reg.setName("MaestroMetaService");
        return reg;
    }

    /**
     * Sets the idle timeout of every connector from the
     * {@code META_SERVICE_IDLE_TIMEOUT_MS} env var (default 300 000 ms = 5 min).
     */
    @Bean
    public JettyServerCustomizer raiseConnectorIdleTimeout() {
        // For example, META_SERVICE_IDLE_TIMEOUT_MS=60000 gives 60 s, while an unset, blank or
        // non-numeric value keeps 300000. A parsed value is used without a range check, so 0 or a
        // negative number is passed to Jetty as it is.
        long idleMs = 300000L;
        String env = System.getenv("META_SERVICE_IDLE_TIMEOUT_MS");
        if (env != null && !env.isBlank()) {
            try {
                idleMs = Long.parseLong(env.trim());
            } catch (NumberFormatException ignored) {
                // fall back to default
            }
        }
        // idleMs is reassigned above, so the lambda must capture this final copy instead.
        final long timeout = idleMs;
        return server -> {
            for (Connector connector : server.getConnectors()) {
                // Connectors that are not AbstractConnector keep their own timeout.
                if (connector instanceof AbstractConnector ac) {
                    ac.setIdleTimeout(timeout);
                }
            }
        };
    }

    /**
     * Turns off the SNI requirement and the SNI host check on every
     * {@link SecureRequestCustomizer} of the HTTP connection factories.
     */
    @Bean
    public JettyServerCustomizer relaxSniHostCheck() {
        return server -> {
            for (Connector connector : server.getConnectors()) {
                for (ConnectionFactory cf : connector.getConnectionFactories()) {
                    // Only HTTP connection factories carry an HttpConfiguration, and
                    // configurations without a SecureRequestCustomizer, such as plain HTTP, are
                    // left unchanged.
                    if (cf instanceof HttpConnectionFactory h) {
                        HttpConfiguration httpConfig = h.getHttpConfiguration();
                        for (HttpConfiguration.Customizer customizer : httpConfig.getCustomizers()) {
                            if (customizer instanceof SecureRequestCustomizer src) {
                                src.setSniRequired(false);
                                src.setSniHostCheck(false);
                            }
                        }
                    }
                }
            }
        };
    }
}
