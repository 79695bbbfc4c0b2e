package com.melvarex.mozzo.IAC;

/**
 * Host of the reader that evaluates the rule of a component when the component is opened.
 */
public interface MozzoExternalRuleListener {

    void evaluateRule(String rule);
}
