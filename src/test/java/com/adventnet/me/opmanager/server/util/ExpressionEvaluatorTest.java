/*
 * Checks ExpressionEvaluator in two steps. convert_toPostFix turns infix text into a postfix
 * Vector, and evaluateExpr computes that Vector with variables looked up in a map, yielding null
 * where no number can be had.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The expressions of the custom (WMI, agent) monitors. */
class ExpressionEvaluatorTest
{
    private final ExpressionEvaluator ee = new ExpressionEvaluator();

    @Test
    void computesWithVariablesInPrecedenceOrder() throws Exception
    {
        // * and / share one level and run left to right, and the leading minus of -2 stays
        // attached to the literal.
        Vector postFix = ee.convert_toPostFix("(Used - Base) * 100 / $POLL_PERIOD + -2");
        assertEquals("[Used, Base, -, 100, *, $POLL_PERIOD, /, -2, +]", postFix.toString());
        HashMap values = new HashMap();
        values.put("Used", "70");
        // A value may be a numeric String, a Vector holding one, or an Integer: (70 - 20) * 100 /
        // 25 + -2 = 5000 / 25 - 2 = 198.
        Vector base = new Vector();
        base.add("20");
        values.put("Base", base);
        values.put("$POLL_PERIOD", 25);
        assertEquals(198.0, ee.evaluateExpr(postFix, values));
    }

    @Test
    void noValueForMissingVariableOrDivisionByZero() throws Exception
    {
        HashMap values = new HashMap();
        values.put("A", "abc");
        // Null is expected for a non-numeric value, for a variable absent from the map, and for
        // division by zero.
        assertNull(ee.evaluateExpr(ee.convert_toPostFix("A+1"), values));
        assertNull(ee.evaluateExpr(ee.convert_toPostFix("B+1"), values));
        assertNull(ee.evaluateExpr(ee.convert_toPostFix("5/0"), values));
    }
}
