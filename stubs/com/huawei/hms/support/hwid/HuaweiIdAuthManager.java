// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public final class HuaweiIdAuthManager {
	private HuaweiIdAuthManager() {
	}

	public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
		return new HuaweiIdAuthService();
	}

	public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent intent) {
		return Task.failed(new IllegalStateException(HuaweiIdAuthService.NOT_AVAILABLE));
	}
}
