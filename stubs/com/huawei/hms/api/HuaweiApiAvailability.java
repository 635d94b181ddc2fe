// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

	public static HuaweiApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isHuaweiMobileServicesAvailable(Context context) {
		return SERVICE_MISSING;
	}
}
