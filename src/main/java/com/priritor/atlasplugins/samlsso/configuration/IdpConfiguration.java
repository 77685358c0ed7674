/*
 * Holds one identity provider's settings as a mutable bean: where AuthnRequests are sent, which
 * certificate must sign responses, the name of the relay state parameter, how the asserted user id
 * is rewritten, and whether a requested authentication context is sent. SAMLProcessor reads these
 * fields when it builds requests and checks responses. clone gives independent copies, and equals
 * and hashCode leave out the per-render ssoUrl.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.util.Objects;

/**
 * Configuration of one identity provider.
 */
public class IdpConfiguration implements Cloneable {

    /**
     * SAMLProcessor selects an IdP by comparing this value with the requested id, so an IdP whose
     * id is null can never be chosen for a request.
     */
    private Integer id;
    private String name;
    private String description;
    private String url;
    private String certificate;
    /**
     * The relay state is sent to the IdP under this name, both as a query parameter and as a
     * hidden form field.
     */
    private String relayStateParameterName;
    /**
     * When this is non-null and non-empty, String.replaceAll applies it to the asserted NameID.
     * When it is null or empty, the NameID is used unchanged.
     */
    private String useridTransformationRegex;
    /**
     * It may refer to regex groups such as $1. When it is null, every match is deleted: regex
     * "@.*" turns "user@domain" into "user".
     */
    private String useridTransformationReplacement;
    /**
     * When this is true, the AuthnRequest carries no RequestedAuthnContext, and the IdP may choose
     * how to authenticate.
     */
    private boolean omitRequestedAuthnContext;

    /**
     * Set per render of the IdP selection page, not part of the configuration proper.
     */
    private String ssoUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the IdP's certificate as PEM text.
     */
    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getRelayStateParameterName() {
        return relayStateParameterName;
    }

    public void setRelayStateParameterName(String relayStateParameterName) {
        this.relayStateParameterName = relayStateParameterName;
    }

    public String getUseridTransformationRegex() {
        return useridTransformationRegex;
    }

    public void setUseridTransformationRegex(String useridTransformationRegex) {
        this.useridTransformationRegex = useridTransformationRegex;
    }

    public String getUseridTransformationReplacement() {
        return useridTransformationReplacement;
    }

    public void setUseridTransformationReplacement(String useridTransformationReplacement) {
        this.useridTransformationReplacement = useridTransformationReplacement;
    }

    public boolean isOmitRequestedAuthnContext() {
        return omitRequestedAuthnContext;
    }

    public void setOmitRequestedAuthnContext(boolean omitRequestedAuthnContext) {
        this.omitRequestedAuthnContext = omitRequestedAuthnContext;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    /**
     * A shallow copy is enough because every field is an Integer, a String or a boolean, and none
     * of these can be changed in place. CloneNotSupportedException cannot occur, since the class
     * implements Cloneable.
     */
    @Override
    public IdpConfiguration clone() {
        try {
            return (IdpConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All configured fields are compared; the per-render ssoUrl is not.
     */
    @Override
    public boolean equals(Object otherObject) {
        // A null argument fails instanceof as well, so it gives false without a
        // NullPointerException.
        if (!(otherObject instanceof IdpConfiguration)) {
            return false;
        }
        IdpConfiguration other = (IdpConfiguration) otherObject;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(description, other.description) && Objects.equals(url, other.url)
                && Objects.equals(certificate, other.certificate)
                && Objects.equals(relayStateParameterName, other.relayStateParameterName)
                && Objects.equals(useridTransformationRegex, other.useridTransformationRegex)
                && Objects.equals(useridTransformationReplacement, other.useridTransformationReplacement)
                && omitRequestedAuthnContext == other.omitRequestedAuthnContext;
    }

    /**
     * Only a subset of the fields that equals compares is hashed, so objects that are equal always
     * have equal hashes. Objects that differ only in the other fields simply collide.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, url);
    }

}
