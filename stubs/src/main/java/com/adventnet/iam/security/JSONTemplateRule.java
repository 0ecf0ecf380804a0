// Stand-in for the host security framework's JSONTemplateRule: the names used in the trace of where a
// JSON parameter broke its template (each step a KEY or an array INDEX, with its VALUE).
package com.adventnet.iam.security;

public class JSONTemplateRule
{
    public enum JSON_EXCEPTION_TRACE { TYPE, VALUE }

    public enum JSON_ELEMENT_TYPE_INDICATOR { KEY, INDEX }
}
