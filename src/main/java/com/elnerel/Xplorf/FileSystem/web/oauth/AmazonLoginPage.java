/*
 * Runs the Amazon Drive authorization-code login inside an OAuthPane web view. loadLoginPage opens
 * the authorize URL. When a redirect arrives, onRedirect takes its code and passes an
 * AmazonTokenRequest and a local result handler to createAsyncTask, storing the task with setTask.
 * The handler either saves both tokens, closes the pane and refreshes the server, or shows an
 * error text.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.AmazonDrive;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class AmazonLoginPage extends OAuthPane<AmazonDrive> {
    public AmazonLoginPage(Pane pane, AmazonDrive amazonDrive) {
        super(pane, amazonDrive, "https://www.vendor.example/?app=viewer");
    }

    @Override
    public void loadLoginPage() {
        // The encoded redirect_uri is the same fixed address given to the constructor, so the two
        // must change together.
        getWebView().loadUrl("https://www.amazon.com/ap/oa?scope=clouddrive%3Aread%20clouddrive%3Awrite&response_type=code&redirect_uri=" + Uri.encode("https://www.vendor.example/?app=viewer") + "&client_id=YOUR_AMAZON_CLIENT_ID");
    }

    @Override
    protected void onRedirect(String str) {
        Uri parse = Uri.parse(str);
        String queryParameter = parse.getQueryParameter("code");
        if (queryParameter != null) {
            // Receives the AmazonTokenRequest result: a String is shown as the error, and a
            // JSONObject is read as the token reply. Any other value leaves str null for
            // showError.
            final class ResultHandler extends Lambda implements Function1 {
                ResultHandler() {
                    super(1);
                }

                public final void onResult(Object r) {
                    boolean z = r instanceof String;

                    int i = 0;
                    String str = !z ? null : (String) r;
                    if (r instanceof JSONObject) {
                        JSONObject  json = (JSONObject) r;
                        String optString = json.optString("access_token");
                        boolean z2 = optString.length() > 0;
                        // A non-empty access_token counts as success, and the access and refresh
                        // tokens are saved before the pane closes and the server refreshes.
                        if (z2) {
                            getServer().saveTokens(optString, json.optString("refresh_token"));
                            close();
                            getServer().refresh(getPane(), false);
                            return;
                        }
                        // optString returns an empty string for a missing key, so an empty
                        // description falls back to error and then to "Auth failed". For example,
                        // {"error":"invalid_grant"} shows invalid_grant.
                        String optString2 = json.optString("error_description");
                        if (optString2.length() > 0) {
                            i = 1;
                        }
                        if (i == 0) {
                            optString2 = null;
                        }
                        str = optString2 != null ? optString2 : json.optString("error", "Auth failed");
                    }
                    showError(str);
                }

                @Override
                public Object invoke(Object obj) {
                    onResult(obj);
                    return Unit.INSTANCE;
                }
            }

            setTask(CommonUtilsKt.createAsyncTask(new AmazonTokenRequest(queryParameter), null, null, null, true, null, null, new ResultHandler()));
        } else {
            // With no code, error_description is preferred over error, so ?error=access_denied
            // shows access_denied.
            String queryParameter2 = parse.getQueryParameter("error_description");
            showError(queryParameter2 == null ? parse.getQueryParameter("error") : queryParameter2);
        }
    }
}
