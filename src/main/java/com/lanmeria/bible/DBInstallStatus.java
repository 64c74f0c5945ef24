/*
 * Holds an install outcome: a success flag, error text, and the product it concerns.
 */
package com.lanmeria.bible;

public class DBInstallStatus {
	protected boolean mResult;
	protected String mError;
	protected String mProduct;
	
	public DBInstallStatus(boolean result, String error, String product) {
		mResult = result;
		mError = error;
		mProduct = product;
	}
}
