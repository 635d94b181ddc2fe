/*
 * Kotlin no-argument function that kills the app's own process when invoked; importSettings
 * schedules it after a successful import.
 */
package com.elnerel.Xplorf.ops;

import android.os.Process;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ProcessKiller extends Lambda implements Function0 {
	public static final ProcessKiller INSTANCE = new ProcessKiller();

	ProcessKiller() {
		super(0);
	}

	public final void kill() {
		Process.killProcess(Process.myPid());
	}

	@Override
	public Object invoke() {
		kill();
		return Unit.INSTANCE;
	}
}
