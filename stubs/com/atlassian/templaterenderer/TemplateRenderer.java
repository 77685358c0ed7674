package com.atlassian.templaterenderer;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Stand-in for the host's template renderer: renders Velocity 1.7 templates, HTML-escaping every
 * value it inserts, as the host's renderer does. Like the host, it puts a webResourceManager into
 * every context; no web resources are served here, so it adds nothing to the page.
 */
public class TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        Properties properties = new Properties();
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine.init(properties);
    }

    public static class WebResourceManager {

        public void requireResource(String moduleKey) {
        }

    }

    public String renderFragment(String fragment, Map<String, Object> context) {
        VelocityContext velocityContext = new VelocityContext(context);
        velocityContext.put("webResourceManager", new WebResourceManager());
        EventCartridge cartridge = new EventCartridge();
        cartridge.addEventHandler((ReferenceInsertionEventHandler) (reference, value) ->
            value == null ? null : StringEscapeUtils.escapeHtml(value.toString()));
        cartridge.attachToContext(velocityContext);
        StringWriter writer = new StringWriter();
        engine.evaluate(velocityContext, writer, "fragment", fragment);
        return writer.toString();
    }

}
