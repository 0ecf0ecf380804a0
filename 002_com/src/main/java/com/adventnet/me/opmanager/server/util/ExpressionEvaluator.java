package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

/**
 * Evaluates the arithmetic expressions of the custom monitors, e.g. "(A-B)*100/$POLL_PERIOD": the
 * expression is turned into postfix tokens (numbers, variable names, + - * / %), then computed with
 * the values of its variables. A variable's value may be a number, a numeric String or a Vector whose
 * first element is used.
 */
public class ExpressionEvaluator
{
	private static final String OPERATORS = "+-*/%";	//No I18N

	/** True when the token is one of the binary operators + - * / %. */
	public boolean oper(String token)
	{
		return token != null && token.length() == 1 && OPERATORS.indexOf(token.charAt(0)) != -1;
	}

	public boolean isValidNumericVal(String value)
	{
		if(value == null)
		{
			return false;
		}
		try
		{
			Double.parseDouble(value.trim());
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	private static int precedence(String op)
	{
		return (op.equals("+") || op.equals("-")) ? 1 : 2;
	}

	/**
	 * The tokens of the expression in postfix order; a minus at the start of the expression or after
	 * an operator or "(" belongs to the number or variable that follows it.
	 */
	public Vector convert_toPostFix(String expression)
	{
		Vector postFix = new Vector();
		Stack<String> ops = new Stack<String>();
		StringBuilder token = new StringBuilder();
		boolean expectOperand = true;
		for(int i = 0; i < expression.length(); i++)
		{
			char c = expression.charAt(i);
			if(Character.isWhitespace(c))
			{
				continue;
			}
			if(c == '-' && expectOperand && token.length() == 0)
			{
				token.append(c);
				continue;
			}
			if(OPERATORS.indexOf(c) != -1 || c == '(' || c == ')')
			{
				if(token.length() > 0)
				{
					postFix.add(token.toString());
					token.setLength(0);
				}
				String op = String.valueOf(c);
				if(c == '(')
				{
					ops.push(op);
					expectOperand = true;
				}
				else if(c == ')')
				{
					while(!ops.isEmpty() && !ops.peek().equals("("))
					{
						postFix.add(ops.pop());
					}
					if(!ops.isEmpty())
					{
						ops.pop();
					}
					expectOperand = false;
				}
				else
				{
					while(!ops.isEmpty() && !ops.peek().equals("(") && precedence(ops.peek()) >= precedence(op))
					{
						postFix.add(ops.pop());
					}
					ops.push(op);
					expectOperand = true;
				}
			}
			else
			{
				token.append(c);
				expectOperand = false;
			}
		}
		if(token.length() > 0)
		{
			postFix.add(token.toString());
		}
		while(!ops.isEmpty())
		{
			String op = ops.pop();
			if(!op.equals("("))
			{
				postFix.add(op);
			}
		}
		return postFix;
	}

	private Double valueOf(String token, HashMap values)
	{
		boolean negative = token.startsWith("-") && token.length() > 1;
		String name = negative ? token.substring(1) : token;
		Double value = null;
		if(isValidNumericVal(name))
		{
			value = Double.valueOf(name.trim());
		}
		else if(values != null)
		{
			Object val = values.get(name);
			if(val instanceof Vector)
			{
				val = ((Vector) val).isEmpty() ? null : ((Vector) val).get(0);
			}
			if(val instanceof Number)
			{
				value = ((Number) val).doubleValue();
			}
			else if(val != null && isValidNumericVal(val.toString()))
			{
				value = Double.valueOf(val.toString().trim());
			}
		}
		if(value != null && negative)
		{
			value = -value;
		}
		return value;
	}

	/**
	 * The value of the postfix expression; null when a variable has no numeric value, the
	 * expression is malformed or a division by zero occurs.
	 */
	public Double evaluateExpr(Vector postFix, HashMap values)
	{
		Stack<Double> stack = new Stack<Double>();
		for(Object element : postFix)
		{
			String token = String.valueOf(element);
			if(oper(token))
			{
				if(stack.size() < 2)
				{
					return null;
				}
				double b = stack.pop();
				double a = stack.pop();
				switch(token.charAt(0))
				{
					case '+': stack.push(a + b); break;
					case '-': stack.push(a - b); break;
					case '*': stack.push(a * b); break;
					case '/':
						if(b == 0)
						{
							return null;
						}
						stack.push(a / b);
						break;
					default:
						if(b == 0)
						{
							return null;
						}
						stack.push(a % b);
				}
			}
			else
			{
				Double value = valueOf(token, values);
				if(value == null)
				{
					return null;
				}
				stack.push(value);
			}
		}
		return stack.size() == 1 ? stack.pop() : null;
	}
}
