/*
 * Runs the Yandex Disk authorization-code login inside an OAuthPane web view. loadLoginPage opens
 * the authorize URL with only response_type and client_id, and REDIRECT_URI goes to the parent
 * pane. onRedirect passes the code to a YandexTokenRequest through createAsyncTask. A local
 * handler then stores the access token, closes the pane and refreshes the server, or shows an
 * error.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.OAuthFileSystem;
import com.elnerel.Xplorf.cloud.YandexDisk;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * OAuth Login page for Yandex
 *
 **/
public final class YandexLoginPage extends OAuthPane<YandexDisk> {

    /**
     * Given to OAuthPane at construction; loadLoginPage does not append it to the authorize URL.
     */
    private static final String REDIRECT_URI = "https://yxYOUR_YANDEX_CLIENT_ID.oauth.yandex.ru/auth/finish?platform=android" ;

    public YandexLoginPage(Pane pane, YandexDisk yandexDisk) {
        super(pane, yandexDisk, REDIRECT_URI);
    }

    @Override
    public void loadLoginPage() {
        String url = "https://oauth.yandex.com/authorize?response_type=code&client_id=" + "YOUR_YANDEX_CLIENT_ID";
        getWebView().loadUrl(url);
    }

    @Override
    protected void onRedirect(String str) {
        Uri parse = Uri.parse(str);
        String queryParameter = parse.getQueryParameter("code");
        if (queryParameter != null) {
            // Receives the YandexTokenRequest result: a String is the caught IOException text, and
            // a JSONObject is the exchange reply.
            final class ResultHandler extends Lambda implements Function1 {
                ResultHandler() {
                    super(1);
                }

                public final void onResult(Object r) {
                    boolean z = r instanceof String;

                    String str = !z ? null : (String) r;
                    if (r instanceof JSONObject) {
                        JSONObject json = (JSONObject) r;
                        String optString  = json.optString("access_token");
                        boolean z2 = optString.length() > 0;
                        if (z2) {
                            // No refresh token is kept, so null is passed in its place.
                            YandexLoginPage.this.getServer().saveTokens(optString, null);

                            YandexLoginPage.this.close();

                            YandexLoginPage.this.getServer().refresh(YandexLoginPage.this.getPane(), false);

                            return;
                        }
                        // z is reused as the non-empty test, so an empty description becomes null
                        // and error is used instead. For example, {"error":"invalid_grant"} shows
                        // invalid_grant, and {} shows "Auth failed".
                        String optString2 = json.optString("error_description");
                        z = optString2.length() > 0;
                        if (!z) {
                            optString2 = null;
                        }
                        if (optString2 == null) {
                            optString2 = json.optString("error", "Auth failed");
                        }
                        str = optString2;
                    }
                    showError(str);
                }

                @Override
                public Object invoke(Object obj) {
                    onResult(obj);
                    return Unit.INSTANCE;
                }
            }

            CommonUtilsKt.createAsyncTask(new YandexTokenRequest(queryParameter), null, null, null, true, null, null, new ResultHandler());

        } else {
            // A redirect without a code prefers error_description, then error. If both are
            // missing, showError receives null.
            String queryParameter2 = parse.getQueryParameter("error_description");
            String message;
            if (queryParameter2 == null) {
                message = parse.getQueryParameter("error");
            } else {
                message = queryParameter2;
            }

            showError(message);
        }
    }
}
