package com.calranor.redlynx.trialsgo;

import android.app.Activity;

import cn.com.ixnobex.tools.MultiPay;

/**
 * The game's carrier-billing entry: hands on to MultiPay, which picks the carrier's SDK.
 */
public class MMPlugin {

	public static void init(Activity activity) {
		MultiPay.init(activity);
		MultiPay.getCarrier();
	}

	public static int getPrice(int productID) {
		return MultiPay.getPrice(productID);
	}
}
