/*
 * Builds and runs a local Jetty web host for the SSO plugin: main reads a properties file and
 * calls start, which opens the connector before starting so the bound port and base URL are known.
 * It then copies prefixed properties into plugin settings with ${baseUrl} filled in, registers the
 * listed users, and constructs the plugin's services by hand. Finally it mounts the SSO servlet,
 * the Jersey certificate resource and the IdP servlet on one context.
 */
package jirahost;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cluster.NoOpClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.CertificateCheckingResource;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JIRAAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.jira.JIRASamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.SamlSsoServlet;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import idp.IdpServlet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for JIRA, the plugin's host, for tries and tests only. It creates the host's services
 * and the plugin's classes by their constructors, as JIRA wires a plugin, and serves them with
 * Jetty on localhost, beside the IdP stand-in.
 */
public class JiraHost {

    public static final String SETTINGS_PREFIX = "com.priritor.atlasplugins.samlsso:";

    /**
     * Starts the host with the properties file named as the first argument, or the default one.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/jirahost/host.properties")) {
            properties.load(in);
        }
        Server server = start(properties, Integer.parseInt(properties.getProperty("port", "2990")),
            new PluginLicenseManager());
        String baseUrl = getBaseUrl(server);
        System.out.println("JIRA host stand-in serves on " + baseUrl);
        System.out.println("  SSO:               " + baseUrl + SamlSsoService.SSO_SERVLET_PATH);
        System.out.println("  Certificate check: PUT " + baseUrl + "/rest/samlsso/1.0/checkCertificate");
        System.out.println("  IdP stand-in:      " + baseUrl + "/idp");
        server.join();
    }

    /**
     * Starts the host on localhost at that port, 0 for any free one. The plugin's settings are the
     * properties under its prefix, with ${baseUrl} replaced by this server's base URL.
     */
    public static Server start(Properties properties, int port, PluginLicenseManager pluginLicenseManager)
            throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        String baseUrl = getBaseUrl(server);

        PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(SETTINGS_PREFIX)) {
                pluginSettingsFactory.createGlobalSettings().put(key,
                    properties.getProperty(key).replace("${baseUrl}", baseUrl));
            }
        }
        CrowdService crowdService = new CrowdService();
        // A missing or empty users property still splits to one empty string, so addUser("") is
        // called once.
        for (String user : properties.getProperty("users", "").split(",")) {
            crowdService.addUser(user.trim());
        }

        PluginConfiguration pluginConfiguration = new PluginConfiguration(pluginSettingsFactory);
        LicenseChecker licenseChecker = new LicenseChecker(pluginLicenseManager,
            new LicenseHandler(properties.getProperty("serverId")), pluginSettingsFactory);
        JIRASamlSsoService samlSsoService = new JIRASamlSsoService(pluginConfiguration,
            new ApplicationProperties(baseUrl), new TransactionTemplate(), new EventPublisher(), crowdService,
            new CrowdDirectoryService(), new JIRAAuthenticatorHook(crowdService), new NoOpClusterNotificator());
        SamlSsoServlet ssoServlet = new SamlSsoServlet(samlSsoService, pluginConfiguration, licenseChecker,
            new TemplateRenderer());

        DefaultResourceConfig resources = new DefaultResourceConfig();
        resources.getSingletons().add(new CertificateCheckingResource());
        resources.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(ssoServlet), SamlSsoService.SSO_SERVLET_PATH);
        context.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest/samlsso/1.0/*");
        context.addServlet(new ServletHolder(new IdpServlet()), "/idp");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String getBaseUrl(Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

}
