package jirahost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.priritor.atlasplugins.samlsso.jira.JIRAAuthenticatorHook;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.After;
import org.junit.Test;

public class JiraHostTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private final Properties properties = new Properties();
    /**
     * Set only by start, so stop throws NullPointerException in a test that never calls start.
     */
    private Server server;
    private String baseUrl;

    /**
     * Properties.load adds the file's entries to any a test has already set, replacing those with
     * the same key.
     */
    private void start(boolean licensed) throws Exception {
        try (InputStream in = new FileInputStream("stubs/jirahost/host.properties")) {
            properties.load(in);
        }
        PluginLicenseManager licenseManager = new PluginLicenseManager();
        if (licensed) {
            // A licence with no error and no evaluation flag. Without it, the manager answers
            // none.
            licenseManager.setLicense(new PluginLicense(null, false));
        }
        server = JiraHost.start(properties, 0, licenseManager);
        baseUrl = JiraHost.getBaseUrl(server);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private HttpResponse<String> send(String method, String url, String contentType, String body) throws Exception {
        // A path starting with / is resolved against the server. Full URLs, such as the IdP's
        // Location header, are used as they are.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? baseUrl + url : url));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // HttpClient.newHttpClient does not follow redirects, which lets the tests read each 302
        // and its Location.
        return client.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts the page's form with its hidden fields, and the given ones.
     */
    private HttpResponse<String> submit(String page, String extraFields) throws Exception {
        StringBuilder body = new StringBuilder(extraFields);
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (field.find()) {
            // Each value is HTML-unescaped, as a browser would do, and then URL-encoded for the
            // form body.
            body.append("&" + field.group(1) + "="
                    + URLEncoder.encode(StringEscapeUtils.unescapeHtml(field.group(2)), StandardCharsets.UTF_8));
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, action.find());
        // Only the first action in the page is used, unescaped in the same way.
        return send("POST", StringEscapeUtils.unescapeHtml(action.group(1)), "application/x-www-form-urlencoded",
            body.toString());
    }

    @Test
    public void unlicensedSsoShowsTheLicenceError() throws Exception {
        start(false);
        HttpResponse<String> response = send("GET", "/plugins/servlet/samlsso", null, null);
        assertEquals(200, response.statusCode());
        // With no licence installed, a licence error page is expected with status 200, not an
        // error status.
        assertTrue(response.body().contains("License error: no Resolution license installed"));
    }

    @Test
    public void loginThroughTheIdpEndsAtTheRelayStateWithTheUserInTheSession() throws Exception {
        start(true);
        HttpResponse<String> response = send("GET", "/plugins/servlet/samlsso?redirectTo=/browse/X-1", null, null);
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").get();
        assertTrue(location, location.startsWith(baseUrl + "/idp?SAMLRequest="));
        // The redirectTo value travels as the relay state, so /browse/X-1 is expected as
        // %2Fbrowse%2FX-1.
        assertTrue(location, location.endsWith("&RelayState=%2Fbrowse%2FX-1"));

        String loginForm = send("GET", location, null, null).body();
        // The inner submit sends the sign-in form with username=alice. The IdP answers with a form
        // carrying the signed Response, and the outer submit posts that form to the consumer URL.
        response = submit(submit(loginForm, "username=alice").body(), "");
        assertEquals(302, response.statusCode());
        assertEquals(baseUrl + "/browse/X-1", response.headers().firstValue("Location").get());
        // Cuts the cookie at the first dot or semicolon, so JSESSIONID=abc.node0; Path=/ gives
        // abc.
        String sessionId = response.headers().firstValue("Set-Cookie").get().replaceAll("JSESSIONID=([^.;]*).*", "$1");
        // Reads the session on the server side, where the hook stored the logged-in user.
        Object user = server.getChildHandlerByClass(SessionHandler.class).getSession(sessionId)
            .getAttribute(JIRAAuthenticatorHook.LOGGED_IN_KEY);
        assertEquals("alice", ((User) user).getName());

        // The same sign-in form is reused with a name that is expected to be unknown to the host,
        // which should give an error page instead of a login.
        response = submit(submit(loginForm, "username=mallory").body(), "");
        assertTrue(response.body().contains("mallory could not be authorized"));
    }

    @Test
    public void redirectWithPostAnswersWithAnAutoPostingForm() throws Exception {
        // Set before start so that the host reads it with its other settings.
        properties.setProperty("com.priritor.atlasplugins.samlsso:redirectWithPOST", "true");
        start(true);
        String form = send("GET", "/plugins/servlet/samlsso", null, null).body();
        assertTrue(form, form.contains("onload=\"document.forms[0].submit()\""));
        assertTrue(form, form.contains("action=\"" + baseUrl + "/idp\""));
        assertTrue(form, submit(form, "").body().contains("name=\"username\""));
    }

    @Test
    public void storedConfigurationWithTwoIdpsShowsTheSelectionPage() throws Exception {
        properties.setProperty("com.priritor.atlasplugins.samlsso:configuration", "{\"enableIdPSelection\":true,"
                + "\"idpConfigurations\":[{\"id\":1,\"name\":\"Staff\"},{\"id\":2,\"name\":\"Partners\"}]}");
        start(true);
        // With enableIdPSelection on and two IdPs stored, both the explicit ?selectidp and a plain
        // request are expected to show the selection page.
        for (String query : new String[] { "?selectidp", "" }) {
            String page = send("GET", "/plugins/servlet/samlsso" + query, null, null).body();
            // Each link is the SSO URL with the IdP id and the default target /, encoded as %2F.
            assertTrue(page, page.contains("<a href=\"" + baseUrl + "/plugins/servlet/samlsso?idp=2&redirectTo=%2F\">"
                    + "Partners</a>"));
            assertTrue(page, page.contains(">Staff</a>"));
        }
    }

    @Test
    public void certificateCheckAnswersOverPut() throws Exception {
        // No licence is installed, so this test shows the certificate check does not need one.
        start(false);
        String pem = new String(Files.readAllBytes(Paths.get("stubs/idp/idp-cert.pem")), StandardCharsets.US_ASCII);
        HttpResponse<String> response = send("PUT", "/rest/samlsso/1.0/checkCertificate", "text/plain", pem);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("CN=IdP stand-in"));
        // Text that is not a certificate is expected to give 400.
        assertEquals(400, send("PUT", "/rest/samlsso/1.0/checkCertificate", "text/plain", "garbage").statusCode());
    }

}
