// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	public String getScopeUri() {
		return uri;
	}
}
