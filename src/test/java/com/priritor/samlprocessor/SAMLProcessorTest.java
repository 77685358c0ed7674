package com.priritor.samlprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import idp.IdpServlet;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.opensaml.saml2.core.StatusCode;

public class SAMLProcessorTest {

    private static final String CONSUMER = "http://jira/plugins/servlet/samlsso";

    private final IdpConfiguration unknownIdp = idp(1, "garbage");
    private final IdpConfiguration idp = idp(2, certificate());
    /**
     * The unusable IdP comes first, so a Response must be matched to the IdP whose certificate
     * verifies it, not to the first one in the list.
     */
    private final SAMLProcessor processor = new SAMLProcessor(Arrays.asList(unknownIdp, idp), CONSUMER);

    public SAMLProcessorTest() throws Exception {
    }

    private static String certificate() {
        try {
            // The path is relative to the working directory, so the tests must run from the folder
            // that holds stubs/idp.
            return new String(Files.readAllBytes(Paths.get("stubs/idp/idp-cert.pem")), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static IdpConfiguration idp(int id, String certificate) {
        IdpConfiguration idp = new IdpConfiguration();
        idp.setId(id);
        // The tenant query makes each IdP URL distinct and already gives it a query string.
        idp.setUrl("http://idp/sso?tenant=" + id);
        idp.setCertificate(certificate);
        // Target replaces the default RelayState name, so the relay state is expected under
        // &Target=.
        idp.setRelayStateParameterName("Target");
        return idp;
    }

    /**
     * Returns the first capture group of the first match, and fails with the regex as the message
     * when nothing matches.
     */
    private static String group(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void redirectUrlCarriesDeflatedRequestAndRelayState() throws Exception {
        String url = processor.buildRedirectToIdPurl(null, "/browse/X-1?a=b", 2, null);

        // The IdP URL already has a query, so SAMLRequest is expected to follow & rather than ?.
        assertTrue(url.startsWith("http://idp/sso?tenant=2&SAMLRequest="));
        assertEquals("/browse/X-1?a=b", URLDecoder.decode(group("&Target=([^&]*)", url), "UTF-8"));
        // Reverses the redirect binding in three steps: URL-decode, base64-decode, then inflate.
        // Inflater(true) reads raw deflate data without a zlib header.
        byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(group("SAMLRequest=([^&]*)", url), "UTF-8"));
        String xml = new String(new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))
            .readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains("AssertionConsumerServiceURL=\"" + CONSUMER + "\""));
        assertTrue(xml.contains("Destination=\"http://idp/sso?tenant=2\""));
        // With no issuer passed, the consumer URL is expected as the Issuer; the POST test passes
        // urn:sp instead.
        assertTrue(xml.contains(">" + CONSUMER + "</saml2:Issuer>"));
        assertTrue(xml.contains("RequestedAuthnContext"));

        try {
            // Id 3 matches neither configured IdP.
            processor.buildRedirectToIdPurl(null, "/", 3, null);
            fail("unknown IdP");
        } catch (SAMLProcessorException e) {
            assertEquals("No IdP is configured with id 3", e.getMessage());
        }
    }

    @Test
    public void postFormCarriesPlainRequestWithIssuer() throws Exception {
        // Changing the shared idp field affects only this test, because JUnit builds a new
        // instance for each test.
        idp.setOmitRequestedAuthnContext(true);
        String form = processor.buildPOSTtoIdPFormHtml("/a?b=1&c=2", 2, "urn:sp");

        assertTrue(form.contains("action=\"http://idp/sso?tenant=2\""));
        // The & in the relay state is expected to be HTML-escaped as &amp; inside the attribute.
        assertTrue(form.contains("name=\"Target\" value=\"/a?b=1&amp;c=2\""));
        // The POST binding is plain base64 with no deflate, so decoding alone yields the XML.
        String xml = new String(Base64.getDecoder().decode(group("name=\"SAMLRequest\" value=\"([^\"]*)\"", form)),
            StandardCharsets.UTF_8);
        assertTrue(xml.contains(">urn:sp</saml2:Issuer>"));
        assertFalse(xml.contains("RequestedAuthnContext"));
    }

    @Test
    public void signedAnswerGivesTheSignersTransformedUser() throws Exception {
        idp.setUseridTransformationRegex("@.*");
        unknownIdp.setUseridTransformationRegex(".*");
        String response = new IdpServlet().buildSignedResponse("_1", CONSUMER, "alice@example.com",
            StatusCode.SUCCESS_URI);

        SAMLResponseContent content = processor.processSAMLResponseMessage(response);

        assertTrue(content.isSuccess());
        assertEquals("alice", content.getUserid());
    }

    @Test
    public void otherStatusIsNoSuccess() throws Exception {
        // A correctly signed Response with a failure status gives no success and no user id, and
        // raises no exception.
        String response = new IdpServlet().buildSignedResponse("_1", CONSUMER, "alice", StatusCode.AUTHN_FAILED_URI);

        SAMLResponseContent content = processor.processSAMLResponseMessage(response);

        assertFalse(content.isSuccess());
        assertNull(content.getUserid());
    }

    @Test
    public void forgedOrUnreadableAnswersAreRefused() throws Exception {
        // Decodes a validly signed Response and swaps the user name, so the signature no longer
        // covers the content.
        String xml = new String(Base64.getDecoder().decode(new IdpServlet().buildSignedResponse("_1", CONSUMER,
            "alice", StatusCode.SUCCESS_URI)), StandardCharsets.UTF_8);
        String forged = Base64.getEncoder().encodeToString(
            xml.replace(">alice<", ">admin<").getBytes(StandardCharsets.UTF_8));
        assertRefused(forged, "The SAML response is not signed by a configured IdP");
        // A base64 value that the processor is expected to be unable to parse, so it fails at
        // reading, before any signature check.
        assertRefused("bm90IHhtbA==", "The SAML response can't be read");
    }

    private void assertRefused(String response, String message) {
        try {
            processor.processSAMLResponseMessage(response);
            fail("accepted " + response);
        } catch (SAMLProcessorException e) {
            // Only the message prefix is compared, so details appended after it don't break the
            // test.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

}
