package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads the WMI columns an agent must query out of a monitor's expression and instance expression.
 */
public class WMIDataHandler {

	private static ExpressionEvaluator ee = new ExpressionEvaluator();

	/**
	 * Query columns are the postfix tokens that are not numbers, operators, "sum" or "$"-prefixed
	 * special variables.
	 */
	public ArrayList getVariables(Vector postFixVect) {
		ArrayList variAl = new ArrayList();
		Enumeration enu = postFixVect.elements();
		while (enu.hasMoreElements()) {
			String ele = (String) enu.nextElement();
			if (!isNumber(ele) && !ee.oper(ele) && !ele.equals("sum") && !ele.startsWith("$")) {
				variAl.add(ele);
			}
		}
		return variAl;
	}

	/**
	 * Splits an instance expression on "+". Example: "$Name+_+$Id" gives "$Name", "_" and "$Id".
	 */
	public ArrayList getStringExpressionAsArrayList(String strExpr) {
		ArrayList variAl = new ArrayList();
		StringTokenizer varToks = new StringTokenizer(strExpr, "+");
		while (varToks.hasMoreTokens()) {
			variAl.add(varToks.nextToken());
		}
		return variAl;
	}

	/**
	 * Adds the "$"-prefixed tokens of the instance expression, without the "$", to the columns.
	 */
	public void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged) {
		Iterator ite = toBeMerged.iterator();
		while (ite.hasNext()) {
			String varTok = (ite.next() + "").trim();
			if (varTok.startsWith("$")) {
				src.add(varTok.substring(1));
			}
		}
	}

	private boolean isNumber(String ele) {
		try {
			Double.parseDouble(ele);
			return true;
		} catch (NumberFormatException nfe) {
		}
		return false;
	}
}
