/*
 * Wraps the JSON reply of a billing-support query as a JsonWrapper and registers a single Kotlin
 * property reference, returnCode, whose getter returns an int.
 */
package com.selrevan.iap;

import com.huawei.hms.support.api.client.Status;
import com.elnerel.Xplorf.utils.JsonWrapper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONException;

public final class BillingSupportedResult extends JsonWrapper {
	static final KProperty[] properties = new KProperty[1];

	public BillingSupportedResult(String js, Status status) throws JSONException {
		super(js);
		Intrinsics.checkNotNullParameter(js, "js");
		Intrinsics.checkNotNullParameter(status, "status");
	}

	static {
		// The reference is registered with Kotlin reflection and kept in slot 0 of properties at
		// class load, before any instance exists.
		PropertyReference1Impl returnCode = new PropertyReference1Impl(BillingSupportedResult.class, "returnCode", "getReturnCode()I", 0);
		Reflection.property1(returnCode);
		properties[0] = returnCode;
	}
}
