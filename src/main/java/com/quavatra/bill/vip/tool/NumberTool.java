/*
 * Formats floats as text with exactly two or one decimal places; zero short-circuits to a fixed
 * string, and DecimalFormat uses the default locale's decimal separator.
 */
package com.quavatra.bill.vip.tool;

import java.text.DecimalFormat;

public class NumberTool {
	
	
	public static String floatFormat(float value){
		if (value == 0) {
			return "0.00";
		}
		DecimalFormat fnum = new DecimalFormat("#0.00");// ex:value=400.235,format=400.23
		return fnum.format(value);
	}
	public static String floatFormatOne(float value){
		if (value == 0) {
			return "0.0";
		}
		DecimalFormat fnum = new DecimalFormat("#0.0");// ex:value=400.235,format=400.2
		return fnum.format(value);
	}
}
