package com.calvodex.opmanager.server.re.rules;

/**
 * Rule operators. The constant names are the OPERATOR values of the OPERATORS table; the first six
 * compare text (rule key type 1) and the rest compare numbers (rule key type 2).
 */
public enum Operator {
    EQUALS,
    NOTEQUALS,
    CONTAINS,
    NOTCONTAINS,
    PREFIX,
    SUFFIX,
    EQ,
    NEQ,
    GT,
    LT,
    GE,
    LE
}
