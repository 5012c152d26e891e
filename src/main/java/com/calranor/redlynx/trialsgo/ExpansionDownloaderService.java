package com.calranor.redlynx.trialsgo;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the game's expansion file for ExpansionDownloaderActivity.
 * SALT also keys the obfuscation of the licence policy's cached answers.
 */
public class ExpansionDownloaderService extends DownloaderService {
	public static final byte[] SALT = new byte[] { 23, -41, 87, 5, -118, 64, 12, -77, 39, 101,
			-9, 58, -26, 110, 3, -64, 91, -50, 17, 72 };
}
