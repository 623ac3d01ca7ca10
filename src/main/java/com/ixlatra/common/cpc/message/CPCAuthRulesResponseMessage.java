package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;

/**
 * The authority's answer to a CPCAuthRulesRequestMessage: how it signs the user in.
 */
public class CPCAuthRulesResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -8371551354878343333L;

    private AuthorizeRules rules;

    public CPCAuthRulesResponseMessage() {
    }

    public CPCAuthRulesResponseMessage(AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }
}
