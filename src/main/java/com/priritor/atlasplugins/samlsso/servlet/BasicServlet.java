/*
 * Base class for the plugin's servlets. It sends GET and POST alike to the one processRequest
 * method that subclasses implement, since users arrive with GET while the IdP posts its responses.
 * It also renders failures through the configured error page template. The SSO service, the
 * configuration and the template renderer are injected once and shared by every request a servlet
 * handles.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the plugin's servlets: GET and POST are handled alike, and errors are shown with the
 * configured error page template.
 */
public abstract class BasicServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected final SamlSsoService samlSsoService;
    protected final PluginConfiguration pluginConfiguration;
    protected final TemplateRenderer renderer;

    public BasicServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration,
            TemplateRenderer renderer) {
        this.samlSsoService = samlSsoService;
        this.pluginConfiguration = pluginConfiguration;
        this.renderer = renderer;
    }

    public abstract void processRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST take the same path, so processRequest has to read parameters without
        // relying on the HTTP method.
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    /**
     * Renders the error page. userid, message and exception may each be null; the template shows
     * only what is given.
     */
    protected void sendError(HttpServletResponse resp, String userid, String message, Exception exception)
            throws IOException {
        Map<String, Object> ctx = new HashMap<String, Object>();
        // The template receives an absolute login URL, built from the application's base URL
        // followed by the login page path the service subclass supplies.
        ctx.put("loginurl", samlSsoService.getAbsoluteBaseUrl() + samlSsoService.getLoginPageUrl());
        ctx.put("userid", userid);
        ctx.put("message", message);
        // A stack trace is added only when an exception is given, so the template can tell "no
        // trace" apart from an empty one.
        if (exception != null) {
            StringWriter stacktrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stacktrace));
            ctx.put("stacktrace", stacktrace.toString());
        }
        // The content type and charset must be set before getWriter is called. Otherwise the
        // writer is created with the container's default encoding.
        resp.setContentType("text/html;charset=utf-8");
        // No status code is set here, so callers that need one must set it before calling this
        // method.
        resp.getWriter().write(renderer.renderFragment(pluginConfiguration.getErrorPageTemplate(), ctx));
    }

}
