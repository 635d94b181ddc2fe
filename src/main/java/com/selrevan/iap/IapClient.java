/*
 * Sends in-app purchase commands to the HMS core service and turns each reply into a typed result
 * Task. Every public call builds an anonymous ApiCallTask that carries a command URI and a JSON
 * body, and submits it through doWrite. HuaweiApi later calls doExecute with the response code and
 * body. doExecute either fails the Task with an ApiException built from the error code or passes
 * the body to the subclass's parseResult. Each parseResult calls a JSON wrapper constructor whose
 * checked JSONException rethrow passes on unchecked. IapClient adds no fields of its own beyond
 * shared static constants.
 */
package com.selrevan.iap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.api.Api;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.HuaweiApi;
import com.huawei.hms.common.internal.AbstractClientBuilder;
import com.huawei.hms.common.internal.BaseHmsClient;
import com.huawei.hms.common.internal.ClientSettings;
import com.huawei.hms.common.internal.HmsClient;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.TaskApiCall;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hianalytics.HiAnalyticsClient;
import com.huawei.hms.support.hianalytics.HiAnalyticsUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IapClient extends HuaweiApi<Api.ApiOptions> {

	/**
	 * The ordinal is the value sent: PurchaseRequest stores type.ordinal() as priceType, and buy
	 * compares a request's price type with IN_APP_SUBSCRIPTION.ordinal(), which is 2, so
	 * reordering these constants changes what is sent.
	 */
	public enum ProductType {
		IN_APP_CONSUMABLE,
		IN_APP_NONCONSUMABLE,
		IN_APP_SUBSCRIPTION
	}

	/**
	 * Shared by every client instance; the constructor passes it with NO_OPTIONS, so all clients
	 * bind to the same API name.
	 */
	private static final Api<Api.ApiOptions> API = new Api<>("HuaweiIap.API");
	private static final Api.ApiOptions.NoOptions NO_OPTIONS = new Api.ApiOptions.NoOptions();

	/**
	 * HuaweiApi uses this factory to create the underlying connection; it only checks its
	 * arguments and returns a plain ConnectionClient.
	 */
	private static final class ClientBuilder extends AbstractClientBuilder<ConnectionClient, Api.ApiOptions> {
		@Override
		public ConnectionClient buildClient(Context ctx, ClientSettings cs,
				BaseHmsClient.OnConnectionFailedListener l, BaseHmsClient.ConnectionCallbacks cb) {
			Intrinsics.checkNotNullParameter(ctx, "ctx");
			Intrinsics.checkNotNullParameter(cs, "cs");
			Intrinsics.checkNotNullParameter(l, "l");
			Intrinsics.checkNotNullParameter(cb, "cb");
			return new ConnectionClient(ctx, cs, l, cb);
		}
	}

	private static class ConnectionClient extends HmsClient {
		public ConnectionClient(Context ctx, ClientSettings cs,
								BaseHmsClient.OnConnectionFailedListener l, BaseHmsClient.ConnectionCallbacks cb) {
			super(ctx, cs, l, cb);
		}
	}

	/**
	 * Every client uses the shared API descriptor and a fresh builder; the same numeric constant
	 * is also passed to analytics reporting in ApiCallTask.
	 */
	public IapClient(Context c) {
		super(c, API, NO_OPTIONS, new ClientBuilder(), 40004301);
		Intrinsics.checkNotNullParameter(c, "c");
	}

	// Rethrows any throwable (e.g. a checked JSONException) without declaring it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The cast is erased at run time, so the original throwable propagates unchanged; callers
		// write throw rethrow(...) so that the compiler sees the branch end.
		throw (E) thrown;
	}

	/**
	 * One instance per request: uri names the command and js is the request body. The analytics
	 * entry is reported when the task is constructed, and doExecute reports the exit with this
	 * task's URI and transaction id.
	 */
	private static abstract class ApiCallTask<R> extends TaskApiCall<ConnectionClient, R> {
		public ApiCallTask(Context context, String uri, String js) {
			super(uri, js, HiAnalyticsClient.reportEntry(context, uri, 40004301));
			Intrinsics.checkNotNullParameter(context, "context");
			Intrinsics.checkNotNullParameter(uri, "uri");
			Intrinsics.checkNotNullParameter(js, "js");
		}

		/**
		 * Puts the response's error code and reason into a Status that carries no resolution
		 * intent, unlike STATUS_CONVERTER.
		 */
		private void sendError(TaskCompletionSource<?> callback, ResponseErrorCode err) {
			callback.setException(new ApiFailure(new Status(err.getErrorCode(), err.getErrorReason())));
		}

		/**
		 * Called only when the reply has a non-empty body and error code 0; an exception from it
		 * is thrown out of doExecute instead of being set on the Task.
		 */
		protected abstract R parseResult(ResponseErrorCode err, String js);

		// Fails on missing response code or empty body, otherwise parses the result when the error code is 0.
		@Override
		protected final void doExecute(ConnectionClient hc, ResponseErrorCode err, String js, TaskCompletionSource<R> tc) {
			Intrinsics.checkNotNullParameter(hc, "hc");
			Intrinsics.checkNotNullParameter(tc, "tc");
			// A null response code fails the Task with the generic failure status, and no exit is
			// reported to analytics.
			if (err == null) {
				tc.setException(new ApiFailure(Status.FAILURE));
			} else {
				HiAnalyticsClient.reportExit(hc.getContext(), this.getUri(), this.getTransactionId(),
						err.getStatusCode(), err.getErrorCode(), 40004301);
				// An empty body fails even when the error code is 0: code 0 with body "" still
				// yields an ApiFailure carrying code 0.
				if (js == null || js.length() == 0) {
					sendError(tc, err);
				} else if (err.getErrorCode() == 0) {
					tc.setResult(parseResult(err, js));
				} else {
					sendError(tc, err);
				}
			}
		}

		private static final class ApiFailure extends ApiException {
			public ApiFailure(Status s) {
				super(s);
				Intrinsics.checkNotNullParameter(s, "s");
			}
		}

		/**
		 * Builds a Status that keeps an Intent or PendingIntent carried by the response, so the
		 * intent travels with the Status; any other parcelable, or none, gives a plain Status.
		 */
		public static final class StatusConverter {
			public final Status toStatus(ResponseErrorCode err) {
				Intrinsics.checkNotNullParameter(err, "err");
				Parcelable o = err.getParcelable();
				return o instanceof Intent ? new Status(err.getErrorCode(), err.getErrorReason(), (Intent) o)
						: o instanceof PendingIntent ? new Status(err.getErrorCode(), err.getErrorReason(), (PendingIntent) o)
						: new Status(err.getErrorCode(), err.getErrorReason());
			}

			private StatusConverter() {
			}

			public StatusConverter(DefaultConstructorMarker marker) {
				this();
			}
		}

		/**
		 * One stateless converter, reused by buy and isBillingSupported.
		 */
		public static final StatusConverter STATUS_CONVERTER = new StatusConverter(null);
	}

	/**
	 * doWrite hands the call to HuaweiApi, which later invokes the task's doExecute with the
	 * reply.
	 */
	private <T> Task<T> submit(ApiCallTask<T> api) {
		return doWrite(api);
	}

	/**
	 * The request's JSON is serialised once here; the result Status is built from the error code
	 * and reason only, so a resolution intent in the reply is not kept.
	 */
	private Task<OwnedPurchasesResult> submitPurchaseRequest(String cmd, PurchaseRequest req) {
		Task<OwnedPurchasesResult> task = submit(new ApiCallTask<OwnedPurchasesResult>(this.getContext(), cmd, req.getJs().toString()) {
			@Override
			protected OwnedPurchasesResult parseResult(ResponseErrorCode err, String js) {
				try {
					Intrinsics.checkNotNullParameter(err, "err");
					Intrinsics.checkNotNullParameter(js, "js");
					return new OwnedPurchasesResult(js, new Status(err.getErrorCode(), err.getErrorReason()));
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}
		});
		Intrinsics.checkNotNullExpressionValue(task, "object: TaskApiCallBase<…  }\n            }.write()");
		return task;
	}

	/**
	 * The analytics event id depends on whether priceType equals the subscription ordinal:
	 * priceType 2 picks the first id, and 0 or 1 picks the second. The reply Status keeps any
	 * Intent or PendingIntent from the response via STATUS_CONVERTER.
	 */
	public Task<ApiResult> buy(final PurchaseRequest2 req) {
		Intrinsics.checkNotNullParameter(req, "req");
		HiAnalyticsUtil.getInstance().onEvent(this.getContext(),
				req.getPriceType() == ProductType.IN_APP_SUBSCRIPTION.ordinal() ? "15110146" : "15110136",
				req.getTransactionId());
		Task<ApiResult> task = submit(new ApiCallTask<ApiResult>(this.getContext(), "iap.buy", req.getJs().toString()) {
			@Override
			protected ApiResult parseResult(ResponseErrorCode err, String js) {
				try {
					Intrinsics.checkNotNullParameter(err, "err");
					Intrinsics.checkNotNullParameter(js, "js");
					return new ApiResult(js, IapClient.ApiCallTask.STATUS_CONVERTER.toStatus(err));
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}
		});

		Intrinsics.checkNotNullExpressionValue(task, "object: TaskApiCallBase<…      }\n        }.write()");
		return task;
	}

	public Task<BillingSupportedResult> isBillingSupported() {
		// Sends an empty request body; the reply becomes a BillingSupportedResult with a Status
		// that may carry a resolution intent.
		Task<BillingSupportedResult> task = submit(new ApiCallTask<BillingSupportedResult>(this.getContext(), "iap.isBillingSupported", "") {
			@Override
			protected BillingSupportedResult parseResult(ResponseErrorCode err, String js) {
				try {
					Intrinsics.checkNotNullParameter(err, "err");
					Intrinsics.checkNotNullParameter(js, "js");
					return new BillingSupportedResult(js, IapClient.ApiCallTask.STATUS_CONVERTER.toStatus(err));
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}
		});
		Intrinsics.checkNotNullExpressionValue(task, "object: TaskApiCallBase<…  }\n            }.write()");
		return task;
	}

	/**
	 * Delegates to submitPurchaseRequest with the iap.getPurchase command.
	 */
	public Task<OwnedPurchasesResult> getPurchases(PurchaseRequest req) {
		Intrinsics.checkNotNullParameter(req, "req");
		return submitPurchaseRequest("iap.getPurchase", req);
	}

	public Task<SkuDetailsResult> getSkuDetails(SkuDetailsRequest req) {
		Intrinsics.checkNotNullParameter(req, "req");
		Task<SkuDetailsResult> task = submit(new ApiCallTask<SkuDetailsResult>(this.getContext(), "iap.getSkuDetails", req.getJs().toString()) {
			@Override
			protected SkuDetailsResult parseResult(ResponseErrorCode err, String js) {
				try {
					Intrinsics.checkNotNullParameter(err, "err");
					Intrinsics.checkNotNullParameter(js, "js");
					// This Status is built from the response's status code together with its error
					// reason.
					return new SkuDetailsResult(js, new Status(err.getStatusCode(), err.getErrorReason()));
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}
		});
		Intrinsics.checkNotNullExpressionValue(task, "object: TaskApiCallBase<…  }\n            }.write()");
		return task;
	}
}
