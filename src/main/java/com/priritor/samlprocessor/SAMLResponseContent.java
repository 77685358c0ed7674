package com.priritor.samlprocessor;

/**
 * What a validated SAML response says: whether the IdP authenticated the user, and who it is.
 */
public class SAMLResponseContent {

    private final boolean success;
    private final String userid;

    /**
     * success false goes with a null userid, and true with the transformed NameID.
     */
    public SAMLResponseContent(boolean success, String userid) {
        this.success = success;
        this.userid = userid;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the user id, transformed as the IdP's configuration says; null when not successful.
     */
    public String getUserid() {
        return userid;
    }

}
