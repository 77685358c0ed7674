/*
 * Implements the service-provider side of SAML 2.0 web SSO with OpenSAML. It builds an
 * AuthnRequest for a chosen IdP and sends it either as a redirect URL carrying a deflated query
 * parameter or as a self-submitting HTML form. It also parses a posted Response, finds which
 * configured IdP signed it, checks the status and extracts the user id, rewritten if so
 * configured. The constructor bootstraps OpenSAML, and this must happen before the builder,
 * marshaller and unmarshaller factories are used. The IdP list and the consumer URL are fixed at
 * construction and shared by every call.
 */
package com.priritor.samlprocessor;

import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Util;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Builds the AuthnRequests sent to the configured IdPs and validates their signed responses.
 */
public class SAMLProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SAMLProcessor.class);

    private final List<IdpConfiguration> idpConfigurations;
    private final String consumerUrl;

    /**
     * @param consumerUrl
     *            the URL the IdPs post their responses to.
     */
    public SAMLProcessor(List<IdpConfiguration> idpConfigurations, String consumerUrl) throws SAMLProcessorException {
        this.idpConfigurations = idpConfigurations;
        this.consumerUrl = consumerUrl;
        try {
            // Bootstrapping registers the builders, marshallers and unmarshallers. Without it,
            // build and the parsing in processSAMLResponseMessage would find no factories.
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            throw new SAMLProcessorException("Initializing OpenSAML failed", e);
        }
    }

    /**
     * @return the IdP's URL with a deflated AuthnRequest as SAMLRequest (HTTP-Redirect binding) and
     *         the relay state under the IdP's RelayState parameter name.
     */
    public String buildRedirectToIdPurl(HttpServletRequest req, String relayState, int idpId, String issuer)
            throws SAMLProcessorException {
        // An unknown idpId fails here with SAMLProcessorException, before any request is built.
        IdpConfiguration idp = getIdp(idpId);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Passing true to Deflater produces raw DEFLATE without the zlib header and checksum,
        // which is the form the HTTP-Redirect binding expects.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated,
                new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(buildAuthnRequest(idp, issuer).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The try block closes the stream before toByteArray runs below. Closing finishes the
            // deflater, and reading earlier would yield a truncated message.
            throw new SAMLProcessorException("Deflating the AuthnRequest failed", e);
        }
        String message = Base64.getEncoder().encodeToString(deflated.toByteArray());
        // An IdP URL that already contains "?", such as ".../sso?a=1", gets "&SAMLRequest=..."
        // appended; otherwise "?" starts the query. The IdP URL and relayState must be non-null,
        // because one is searched and the other is URL-encoded.
        return idp.getUrl() + (idp.getUrl().contains("?") ? "&" : "?") + "SAMLRequest="
                + URLEncoder.encode(message, StandardCharsets.UTF_8) + "&" + idp.getRelayStateParameterName()
                + "=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
    }

    /**
     * @return an HTML page whose form posts the AuthnRequest (HTTP-POST binding) and the relay state
     *         to the IdP as soon as it is loaded.
     */
    public String buildPOSTtoIdPFormHtml(String relayState, int idpId, String issuer) throws SAMLProcessorException {
        IdpConfiguration idp = getIdp(idpId);
        // The POST binding sends the request Base64-encoded without deflating it, unlike the
        // redirect form.
        String message = Base64.getEncoder().encodeToString(
            buildAuthnRequest(idp, issuer).getBytes(StandardCharsets.UTF_8));
        // The Base64 message contains only letters, digits, "+", "/" and "=", so it goes into the
        // attribute unescaped. The URL, the parameter name and the relay state are HTML-escaped
        // because they come from configuration or from the caller. The noscript button lets users
        // without JavaScript submit the form by hand.
        return "<html>\n <body onload=\"document.forms[0].submit()\">\n  <form method=\"post\" action=\""
                + StringEscapeUtils.escapeHtml(idp.getUrl()) + "\">\n"
                + "   <input type=\"hidden\" name=\"SAMLRequest\" value=\"" + message + "\"/>\n"
                + "   <input type=\"hidden\" name=\"" + StringEscapeUtils.escapeHtml(idp.getRelayStateParameterName())
                + "\" value=\"" + StringEscapeUtils.escapeHtml(relayState) + "\"/>\n"
                + "   <noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n  </form>\n </body>\n</html>";
    }

    /**
     * The response must be signed, or its assertion must be, by one of the configured IdPs. That
     * IdP's user id transformation is applied to the assertion's NameID.
     */
    public SAMLResponseContent processSAMLResponseMessage(String base64EncodedResponse) throws SAMLProcessorException {
        Response response;
        try {
            BasicParserPool parserPool = new BasicParserPool();
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so responses wrapped over several lines still decode.
            Element element = parserPool.parse(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(base64EncodedResponse))).getDocumentElement();
            response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        } catch (XMLParserException | UnmarshallingException | RuntimeException e) {
            throw new SAMLProcessorException("The SAML response can't be read: " + e.getMessage(), e);
        }

        // Only the first assertion is considered, both for the signature fallback and for the user
        // id.
        Assertion assertion = response.getAssertions().isEmpty() ? null : response.getAssertions().get(0);
        // The response signature is tried first. Only when it is absent or matches no IdP is the
        // assertion's own signature tried, and the IdP found decides the user id transformation.
        IdpConfiguration idp = findSigner(response.getSignature());
        if (idp == null && assertion != null) {
            idp = findSigner(assertion.getSignature());
        }
        if (idp == null) {
            throw new SAMLProcessorException("The SAML response is not signed by a configured IdP");
        }

        // A missing status or status code leaves status null, and null never equals the success
        // URI, so it is treated like a failed login.
        String status = response.getStatus() == null || response.getStatus().getStatusCode() == null ? null
                : response.getStatus().getStatusCode().getValue();
        if (!StatusCode.SUCCESS_URI.equals(status)) {
            logger.warn("IdP {} answered with status {}", idp.getName(), status);
            // An IdP refusal is an expected outcome rather than an error, so it returns an
            // unsuccessful result instead of throwing.
            return new SAMLResponseContent(false, null);
        }
        if (assertion == null || assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            throw new SAMLProcessorException("The SAML response names no user");
        }

        String userid = assertion.getSubject().getNameID().getValue();
        String regex = idp.getUseridTransformationRegex();
        if (regex != null && !regex.isEmpty()) {
            String replacement = idp.getUseridTransformationReplacement();
            userid = userid.replaceAll(regex, replacement == null ? "" : replacement);
        }
        return new SAMLResponseContent(true, userid);
    }

    /**
     * @return the first IdP whose certificate validates the signature, or null.
     */
    private IdpConfiguration findSigner(Signature signature) {
        if (signature == null) {
            return null;
        }
        try {
            // The profile check rejects signatures whose structure does not fit SAML before any
            // certificate is tried. In that case no IdP is tried and the result is null.
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (ValidationException e) {
            logger.warn("Signature does not meet the SAML signature profile: {}", e.getMessage());
            return null;
        }
        // IdPs are tried in list order, and the first whose certificate verifies the signature
        // wins. If two IdPs share a certificate, the earlier one is chosen.
        for (IdpConfiguration idp : idpConfigurations) {
            try {
                BasicX509Credential credential = new BasicX509Credential();
                // Only the first certificate in the PEM text is used. A null or undecodable
                // certificate throws, is caught below and only moves the loop to the next IdP.
                credential.setEntityCertificate(
                    X509Util.decodeCertificate(idp.getCertificate().getBytes()).iterator().next());
                new SignatureValidator(credential).validate(signature);
                return idp;
            } catch (Exception e) {
                logger.debug("Signature is not valid for IdP {}: {}", idp.getId(), e.getMessage());
            }
        }
        return null;
    }

    private IdpConfiguration getIdp(int idpId) throws SAMLProcessorException {
        for (IdpConfiguration idp : idpConfigurations) {
            // Comparing the unboxed values avoids Integer identity comparison, and the null check
            // skips IdPs that have no id.
            if (idp.getId() != null && idp.getId().intValue() == idpId) {
                return idp;
            }
        }
        throw new SAMLProcessorException("No IdP is configured with id " + idpId);
    }

    private String buildAuthnRequest(IdpConfiguration idp, String issuer) throws SAMLProcessorException {
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        // The "_" prefix keeps the ID a valid XML ID even when the UUID begins with a digit, since
        // an XML ID may not start with one.
        request.setID("_" + UUID.randomUUID());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination(idp.getUrl());
        request.setAssertionConsumerServiceURL(consumerUrl);
        // The POST binding asks the IdP to post its response to consumerUrl, which is where
        // processSAMLResponseMessage is expected to receive it.
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        Issuer issuerElement = build(Issuer.DEFAULT_ELEMENT_NAME);
        // When the caller gives no issuer, the consumer URL identifies this service provider
        // instead.
        issuerElement.setValue(issuer != null ? issuer : consumerUrl);
        request.setIssuer(issuerElement);
        // Unless the IdP is configured to omit it, the request asks for exactly the
        // password-protected-transport context.
        if (!idp.isOmitRequestedAuthnContext()) {
            AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
            classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
            RequestedAuthnContext authnContext = build(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
            authnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
            authnContext.getAuthnContextClassRefs().add(classRef);
            request.setRequestedAuthnContext(authnContext);
        }
        try {
            return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(request).marshall(request));
        } catch (MarshallingException e) {
            throw new SAMLProcessorException("Building the AuthnRequest failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

}
