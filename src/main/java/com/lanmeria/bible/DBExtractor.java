package com.lanmeria.bible;

public interface DBExtractor {
	public void dbInstallComplete(DBInstallStatus result);
	// reports the progress of an install
	public void updatePercent(int percent, int downloadNumber);
}
