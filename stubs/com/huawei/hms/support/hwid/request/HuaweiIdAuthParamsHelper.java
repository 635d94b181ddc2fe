// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class HuaweiIdAuthParamsHelper {
	private boolean accessToken;
	private final List<Scope> scopes;

	public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
		accessToken = params.accessToken;
		scopes = new ArrayList<>(params.scopes);
	}

	public HuaweiIdAuthParamsHelper setAccessToken() {
		accessToken = true;
		return this;
	}

	public HuaweiIdAuthParamsHelper setScopeList(List<Scope> list) {
		scopes.addAll(list);
		return this;
	}

	public HuaweiIdAuthParams createParams() {
		return new HuaweiIdAuthParams(accessToken, scopes);
	}
}
