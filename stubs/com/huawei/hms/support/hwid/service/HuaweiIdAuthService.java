// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthService {
	public static final String NOT_AVAILABLE = "Huawei Mobile Services are not available";

	public Task<AuthHuaweiId> silentSignIn() {
		return Task.failed(new IllegalStateException(NOT_AVAILABLE));
	}

	public Intent getSignInIntent() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}
}
