/*
 * Checks where the JIRA service sends login and logout requests. A request either goes to the
 * plug-in's SSO servlet, with the wanted page URL-encoded as redirectTo, or gets null when it must
 * stay on JIRA's own page. Each test builds a service from settings put into a fresh in-memory
 * store. The requests are mocks whose host is jira and whose context path is /ctx.
 */
package com.priritor.atlasplugins.samlsso.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class JIRASamlSsoServiceTest {

    /**
     * The SSO servlet URL under the base URL passed to ApplicationProperties below.
     */
    private static final String SSO = "http://jira:8080/plugins/servlet/samlsso";

    private final PluginSettingsFactory settingsFactory = new PluginSettingsFactory();

    private JIRASamlSsoService service(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            settingsFactory.createGlobalSettings().put("com.priritor.atlasplugins.samlsso:" + settings[i],
                settings[i + 1]);
        }
        // Only the configuration and the base URL are given, and the other six collaborators are
        // null. These tests therefore expect the methods under test not to use those six.
        return new JIRASamlSsoService(new PluginConfiguration(settingsFactory),
            new ApplicationProperties("http://jira:8080"), null, null, null, null, null, null);
    }

    private static HttpServletRequest request(String scheme, int port, String servletPath) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn(scheme);
        when(request.getServerName()).thenReturn("jira");
        when(request.getContextPath()).thenReturn("/ctx");
        // The expected URLs below show port 8080 kept with http and port 443 left out with https.
        when(request.getLocalPort()).thenReturn(port);
        when(request.getServletPath()).thenReturn(servletPath);
        return request;
    }

    @Test
    public void loginPageGoesToSsoWithTheEncodedDestination() {
        JIRASamlSsoService service = service();
        HttpServletRequest request = request("http", 8080, "/login.jsp");
        assertEquals(SSO, service.getRedirectUrlForLogin(request));

        when(request.getParameter("os_destination")).thenReturn("browse/X-1");
        assertEquals(SSO + "?redirectTo=http%3A%2F%2Fjira%3A8080%2Fctx%2Fbrowse%2FX-1",
            service.getRedirectUrlForLogin(request));
    }

    @Test
    public void loginPageStaysForLoopsAndNonSsoDestinations() {
        // The applinks entry is URL-encoded, yet the plain destination
        // plugins/servlet/applinks/list is expected to match it and stay on the login page.
        JIRASamlSsoService service = service("nonSsoDestinations", "oauth\n%2Fplugins%2Fservlet%2Fapplinks");
        HttpServletRequest request = request("http", 8080, "/login.jsp");
        when(request.getParameter("os_destination")).thenReturn("plugins/servlet/applinks/list");
        assertNull(service.getRedirectUrlForLogin(request));

        when(request.getParameter("os_destination")).thenReturn("browse/X-1");
        // A referer that is the login page itself counts as a loop, so the login page is expected
        // to stay instead of going to SSO again.
        when(request.getHeader("referer")).thenReturn("http://jira:8080/ctx/login.jsp");
        assertNull(service.getRedirectUrlForLogin(request));
    }

    @Test
    public void dashboardGoesToSsoOnlyWhenEnabled() {
        // Without redirectDashboardURL, the dashboard is expected to stay put. With it set, only
        // the dashboard path goes to SSO and /browse does not.
        assertNull(service().getRedirectUrlForLogin(request("https", 443, "/secure/Dashboard.jspa")));

        JIRASamlSsoService service = service("redirectDashboardURL", "true");
        assertEquals(SSO + "?redirectTo=https%3A%2F%2Fjira%2Fctx%2Fsecure%2FDashboard.jspa",
            service.getRedirectUrlForLogin(request("https", 443, "/secure/Dashboard.jspa")));
        assertNull(service.getRedirectUrlForLogin(request("https", 443, "/browse/X-1")));
    }

    @Test
    public void onlyJiraLogoutGoesToTheLogoutUrl() {
        JIRASamlSsoService service = service("logoutUrl", "https://idp/logout");
        assertEquals("https://idp/logout", service.getRedirectUrlForLogout(request("http", 80, "/secure/Logout!default.jspa")));
        // Only JIRA's own logout action goes to the logout URL; a plain /logout path gives null.
        assertNull(service.getRedirectUrlForLogout(request("http", 80, "/logout")));
    }

}
