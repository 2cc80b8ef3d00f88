/*
 * Holds one parsed rule action: its action name and an optional Parameters object, both set by
 * RuleParser.
 */
package com.talbemex.dms.imported.rules;

class Action {
    private String action;

    Parameters getParameters() {
        return parameters;
    }

    void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    private Parameters parameters;

    String getAction() {
        return action;
    }

    void setAction(String action) {
        this.action = action;
    }
}
