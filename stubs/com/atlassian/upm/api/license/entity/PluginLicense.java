package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for a Marketplace plug-in licence: an optional error and the evaluation flag.
 */
public class PluginLicense {

    private final LicenseError error;
    private final boolean evaluation;

    public PluginLicense(LicenseError error, boolean evaluation) {
        this.error = error;
        this.evaluation = evaluation;
    }

    public Option<LicenseError> getError() {
        return error == null ? Option.<LicenseError>none() : Option.some(error);
    }

    public boolean isEvaluation() {
        return evaluation;
    }

}
