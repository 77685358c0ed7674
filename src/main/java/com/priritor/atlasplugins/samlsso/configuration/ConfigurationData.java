/*
 * Plugin configuration exchanged as XML or JSON, with public fields for global settings, license
 * status and a list of identity provider configurations. equals and clone both walk the declared
 * fields by reflection, so a newly added field is compared and copied without further code.
 * idpConfigurations is handled separately: it is compared element by element in order and
 * deep-copied through IdpConfiguration.clone. The two static helpers convert between
 * newline-separated values as entered and their comma-separated form.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data class for Configuration data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConfigurationData implements Cloneable {

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);

    public String defaultRedirectUrl;
    public boolean overrideLoginUrl;
    public boolean overrideLogoutUrl;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public String userGroupForEnablement;
    public boolean redirectWithPOST;
    public boolean enableIdPSelection;
    public String jiraGroups;
    public String licenseString;
    public String useridTransformationRegex;
    public String useridTransformationReplacement;
    public String errorPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String groupsToAddUserTo;
    public String nonSsoDestinations;
    public String nonSsoUserAgents;
    public boolean redirectServiceDeskLogin;
    public boolean redirectDashboardUrl;

    public String licenseMessage;
    public boolean licensed;

    /**
     * Serialized as an idpConfigurations wrapper element holding one idpConfiguration element per
     * entry; the list starts empty rather than null.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<IdpConfiguration> idpConfigurations = new ArrayList<>();

    /**
     * Equal only when the IdP lists have the same size and pairwise equal entries in the same
     * order, and every other declared field is equal, with null equal only to null. The walk also
     * visits the static logger, which is the same object on both sides. Any reflection failure is
     * rethrown unchecked.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        } else if (otherObject instanceof ConfigurationData) {

            ConfigurationData other = (ConfigurationData) otherObject;

            if (idpConfigurations.size() != other.idpConfigurations.size()) {
                return false;
            }

            for (int i = 0; i < idpConfigurations.size(); i++) {
                if (!idpConfigurations.get(i).equals(other.idpConfigurations.get(i))) {
                    return false;
                }
            }

            Field[] fields = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {

                if (!fields[i].getName().equals("idpConfigurations")) {
                    try {
                        // Field.get boxes primitive fields, so boolean fields are compared by
                        // value through Boolean.equals.
                        Object thisField = fields[i].get(this);
                        Object otherField = fields[i].get(other);
                        if (thisField == null && otherField != null) {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                        if (thisField != null && otherField == null) {
                            logger.debug("{} differs", fields[i].getName());
                            return false;
                        }
                        if (thisField != null && otherField != null) {
                            if (!thisField.equals(otherField)) {
                                logger.debug("{} differs", fields[i].getName());
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Deep-copies the IdP list and assigns every other instance field directly, so String fields
     * share the same immutable objects.
     */
    @Override
    public ConfigurationData clone() {
        ConfigurationData ret = new ConfigurationData();
        for (IdpConfiguration idpconfig : this.idpConfigurations) {
            ret.idpConfigurations.add(idpconfig.clone());
        }

        Field[] fields = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Static fields are skipped because setting the static final logger through reflection
            // fails.
            if (!fields[i].getName().equals("idpConfigurations")
                    && !Modifier.isStatic(fields[i].getModifiers())) {
                try {
                    fields[i].set(ret, fields[i].get(this));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return ret;
    }

    /**
     * To shorten configuration values it is allowed to enter comma separated
     * values. The input is trimmed and its new lines are turned into commas.
     * 
     * @param string
     *            input, may be null
     * @return input string with new lines replaced by commas, or null.
     */
    protected static String newLinesToSeparators(String string) {
        if (string == null) {
            return null;
        } else {
            // Trimming first keeps leading or trailing newlines from turning into empty entries:
            // "a\nb\n" becomes "a,b". A "\r\n" line break keeps its "\r", so "a\r\nb" becomes
            // "a\r,b".
            String trimmed = string.trim();
            return trimmed.replaceAll("\n", ",");
        }
    }

    /**
     * This is the reverse mapping of newLinesToSeparators. It re-creates the
     * lines from the comma separated value.
     * 
     * @param string
     *            input, may be null
     * @return input string with commas replaced by new lines, or null.
     */
    protected static String separatorsToNewLines(String string) {
        if (string == null) {
            return null;
        } else {
            // Not an exact inverse: commas the user typed inside a value also become line breaks,
            // so "x,y" entered on one line comes back as two lines.
            return string.replaceAll(",", "\n");
        }
    }

}
