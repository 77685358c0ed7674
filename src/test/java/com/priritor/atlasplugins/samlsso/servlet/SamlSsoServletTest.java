/*
 * Renders the IdP selection page twice with different redirect targets. It checks that the IdP
 * list captured from the first render still carries the first target afterwards. The mocked
 * renderer records the idps entry of each template context. Each render is therefore expected to
 * build its own IdP objects, rather than rewrite the SSO URL of objects an earlier page still
 * holds.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SamlSsoServletTest {

    @Test
    @SuppressWarnings("unchecked")
    public void selectionPageKeepsItsOwnRedirectTargetWhileAnotherIsRendered() throws Exception {
        IdpConfiguration idp = new IdpConfiguration();
        idp.setId(1);
        PluginConfiguration configuration = mock(PluginConfiguration.class);
        when(configuration.getIdpConfigurations()).thenReturn(Collections.singletonList(idp));
        SamlSsoService service = mock(SamlSsoService.class);
        when(service.getConsumerUrl()).thenReturn("http://jira/sso");
        List<List<IdpConfiguration>> pages = new ArrayList<>();
        TemplateRenderer renderer = mock(TemplateRenderer.class);
        // The list is stored by reference, not copied, so a later change to its IdP objects would
        // show in pages.get(0).
        when(renderer.renderFragment(any(), any())).thenAnswer(call -> {
            pages.add((List<IdpConfiguration>) call.getArgument(1, Map.class).get("idps"));
            return "";
        });
        HttpServletResponse resp = mock(HttpServletResponse.class);
        // An unstubbed getWriter on the mock would return null, so the servlet needs a real writer
        // to write the page to.
        when(resp.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
        SamlSsoServlet servlet = new SamlSsoServlet(service, configuration, null, renderer);
        servlet.sendIdpConfigurationPage(resp, "/a", 0);
        servlet.sendIdpConfigurationPage(resp, "/b", 0);
        // Expected URL: the consumer URL, then idp=1, then the target URL-encoded, with /a
        // becoming %2Fa.
        assertEquals("http://jira/sso?idp=1&redirectTo=%2Fa", pages.get(0).get(0).getSsoUrl());
        assertEquals("http://jira/sso?idp=1&redirectTo=%2Fb", pages.get(1).get(0).getSsoUrl());
    }

}
