/*
 * Reduces arrays of long samples to a maximum, minimum, average or sum, and divides numbers with
 * rounding. Negative samples are treated as missing data: max and min skip them, while average and
 * sum log them and overwrite them with 0 in the caller's array. The methods share no state.
 */
package com.calvodex.opmanager.vservers.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.List;

public class MathUtil
{

	/**
	 * return the maximum from given values
	 */
	public static long max(long[] values)
	{
		// result stays 0 unless a non-negative value is seen, so an empty or all-negative array
		// yields 0; {-1, 3, 7} yields 7.
		long result = 0;
		long max = Long.MIN_VALUE;
		int len = values.length;

		for(int i=0; i< len; i++)
		{
			if(values[i] < 0 )
				continue;
			if(values[i] > max)
			{
				max = values[i];
				result = max;
			}
		}

		return result;
	}

	/**
	 * return the minimum from given values
	 */
	public static long min(long[] values)
	{
		// As in max, an empty or all-negative array yields 0 rather than Long.MAX_VALUE; {-1, 3,
		// 7} yields 3.
		long result = 0;
		long min = Long.MAX_VALUE;
		int len = values.length;

		for(int i=0; i< len; i++)
		{
			if(values[i] < 0)
				continue;
			if(values[i] < min)
			{
				min = values[i];
				result = min;
			}
		}

		return result;
	}

	/**
	 * get the average of given values
	 */
	public static long average(long[] values)
	{
		long sum = 0;
		int len = values.length;

		for(int i=0; i< len; i++)
		{
			// Negatives still count toward len, so they pull the average down: {4, -2, 8} becomes
			// {4, 0, 8} and averages 12 / 3 = 4.
			if(values[i] < 0)
			{
				OpManagerLogger.printLog(1, "[vimonitor.exception] -ve values in data collection : average");
				values[i] = 0;
			}
			sum += values[i];
		}

		// Checked before dividing, so an empty array returns 0 instead of throwing
		// ArithmeticException.
		if ( len == 0 )
		{
			OpManagerLogger.printLog(4, "[vimonitor.exception] value array length is 0 which means no data collected : average");
			return 0;
		}
		return (sum / len);
	}

	/**
	 * get the sum of given values
	 */
	public static long sum(long[] values)
	{
		long sum = 0;
		int len = values.length;

		for(int i=0; i< len; i++)
		{
			if(values[i] < 0)
			{
				OpManagerLogger.printLog(1, "[vimonitor.exception] -ve values in data collection : sum");
				values[i] = 0;
			}
			sum += values[i];
		}

		return sum;
	}

	/**
	 * divides a long (x) by an int (y)
	 */
	public static int divide(long x, int y)
	{
		// Rounds to the nearest int: divide(7, 2) gives 3.5, which rounds to 4.
		int result = (int)Math.round((double)x / y);
		return result;
	}

	/**
	 * divides a double (x) by a double (y)
	 */
	public static double divide(double x, double y)
	{
		double d = x / y;
		// Keeps two decimal places: 2.0 / 3.0 = 0.666…, times 100 rounds to 67, giving 0.67.
		long l = (int)Math.round(d * 100);
		d = l / 100.00;

		return d;
	}

	/**
	 * Each element becomes an unrounded double quotient, in the same order as the input.
	 */
	public static List divide( List<Number> valList, double denominator )
	{
		List newValList = new ArrayList(valList.size());
		for (Number val : valList) {
			double doubleVal = (val.doubleValue() / denominator);
			newValList.add(doubleVal);
		}
		return newValList;
	}

}
