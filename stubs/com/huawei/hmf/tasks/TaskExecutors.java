// Stand-in for the unavailable Huawei SDK (HMS is not served here): only the calls the app makes;
// sign-in reports that Huawei Mobile Services are not available.
package com.huawei.hmf.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
	private TaskExecutors() {
	}

	/** Runs listeners on the calling thread. */
	public static Executor immediate() {
		return new Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		};
	}
}
