// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class HuaweiIdAuthParams {
	public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams(false, new ArrayList<Scope>());

	final boolean accessToken;
	final List<Scope> scopes;

	HuaweiIdAuthParams(boolean accessToken, List<Scope> scopes) {
		this.accessToken = accessToken;
		this.scopes = scopes;
	}
}
