/*
 * Handles two steps in one service method, told apart by the username parameter. A SAMLRequest,
 * inflated first when it came by GET, is parsed as an AuthnRequest and answered with a sign-in
 * form. That form's hidden fields carry the request id, the consumer URL and the relay state.
 * Posting the form with a username returns an auto-posting form holding a Response from
 * buildSignedResponse. The constructor bootstraps OpenSAML and loads the key pair from the
 * classpath under /idp before any request is handled.
 */
package idp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for a SAML 2 identity provider (a sign-in service), for tries and tests only. It takes
 * an AuthnRequest (HTTP-Redirect or HTTP-POST binding), asks for a user name with no password, and
 * posts a Response, signed with the key in idp-key.pem, back to the request's consumer URL.
 */
public class IdpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(IdpServlet.class);

    public static final String ISSUER = "urn:idp-stand-in";

    private final BasicX509Credential credential = new BasicX509Credential();

    public IdpServlet() throws Exception {
        DefaultBootstrap.bootstrap();
        try (InputStream in = IdpServlet.class.getResourceAsStream("/idp/idp-cert.pem")) {
            credential.setEntityCertificate(
                (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        try (InputStream in = IdpServlet.class.getResourceAsStream("/idp/idp-key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            credential.setPrivateKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html;charset=utf-8");
        try {
            String username = req.getParameter("username");
            if (username != null) {
                String acs = req.getParameter("acs");
                logger.info("Signing in {} for {}", username, acs);
                resp.getWriter().write(form(acs, "document.forms[0].submit()", "",
                    "SAMLResponse", buildSignedResponse(req.getParameter("inResponseTo"), acs, username,
                        StatusCode.SUCCESS_URI), "RelayState", req.getParameter("RelayState")));
                return;
            }
            byte[] message = Base64.getMimeDecoder().decode(req.getParameter("SAMLRequest"));
            InputStream xml = new ByteArrayInputStream(message);
            if ("GET".equals(req.getMethod())) {
                xml = new InflaterInputStream(xml, new Inflater(true));
            }
            Element element = new BasicParserPool().parse(xml).getDocumentElement();
            AuthnRequest request = (AuthnRequest) Configuration.getUnmarshallerFactory().getUnmarshaller(element)
                .unmarshall(element);
            resp.getWriter().write(form(req.getRequestURI(), "", "<p>IdP stand-in: sign in as "
                    + "<input name=\"username\"/> <input type=\"submit\" value=\"Sign in\"/></p>\n",
                "inResponseTo", request.getID(), "acs", request.getAssertionConsumerServiceURL(),
                "RelayState", req.getParameter("RelayState")));
        } catch (Exception e) {
            logger.warn("Bad request to the IdP stand-in", e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a SAML AuthnRequest: " + e);
        }
    }

    /**
     * @return the base64 encoded Response for that user and status, signed with this IdP's key.
     */
    public String buildSignedResponse(String inResponseTo, String destination, String userid, String statusCode)
            throws Exception {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setInResponseTo(inResponseTo);
        response.setDestination(destination);
        response.setIssuer(this.<Issuer>build(Issuer.DEFAULT_ELEMENT_NAME));
        response.getIssuer().setValue(ISSUER);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(statusCode);
        response.setStatus(this.<Status>build(Status.DEFAULT_ELEMENT_NAME));
        response.getStatus().setStatusCode(code);

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(new DateTime());
        assertion.setIssuer(this.<Issuer>build(Issuer.DEFAULT_ELEMENT_NAME));
        assertion.getIssuer().setValue(ISSUER);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(userid);
        assertion.setSubject(this.<Subject>build(Subject.DEFAULT_ELEMENT_NAME));
        assertion.getSubject().setNameID(nameId);
        response.getAssertions().add(assertion);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        response.setSignature(signature);
        // Marshalling comes first because Signer.signObject signs the DOM that marshalling
        // creates.
        Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        return Base64.getEncoder().encodeToString(
            XMLHelper.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return a page with a form posting the given name/value pairs (null values left out).
     */
    private static String form(String action, String onload, String visible, String... fields) {
        StringBuilder html = new StringBuilder("<html>\n <body onload=\"" + onload + "\">\n  <form method=\"post\""
                + " action=\"" + StringEscapeUtils.escapeHtml(action) + "\">\n" + visible);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                html.append("   <input type=\"hidden\" name=\"" + fields[i] + "\" value=\""
                        + StringEscapeUtils.escapeHtml(fields[i + 1]) + "\"/>\n");
            }
        }
        return html.append("  </form>\n </body>\n</html>").toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

}
