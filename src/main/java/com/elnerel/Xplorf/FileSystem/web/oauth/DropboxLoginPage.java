/*
 * Runs the Dropbox authorization-code login inside an OAuthPane web view. loadLoginPage opens the
 * authorize URL built with getRedirectUri. onRedirect reads the code from the redirect and passes
 * a DropboxTokenRequest plus a local result handler to createAsyncTask. The handler either stores
 * the access token, closes the pane and refreshes the server, or shows the most specific error
 * text available.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import android.net.Uri;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.DropboxFileSystem;
import com.elnerel.Xplorf.cloud.OAuthFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class DropboxLoginPage extends OAuthPane<DropboxFileSystem> {
    public DropboxLoginPage(Pane pane, DropboxFileSystem dropboxFileSystem) {
        super(pane, dropboxFileSystem, "https://www.vendor.example");
    }

    @Override
    public void loadLoginPage() {
        // The redirect URI from getRedirectUri is URL-encoded so that it fits into a single query
        // value.
        getWebView().loadUrl("https://www.dropbox.com/oauth2/authorize?response_type=code&disable_signup=true&client_id=YOUR_DROPBOX_CLIENT_ID&redirect_uri=" + Uri.encode(getRedirectUri()));
    }

    @Override
    protected void onRedirect(String str) {
        Uri parse = Uri.parse(str);
        String queryParameter = parse.getQueryParameter("code");
        if (queryParameter != null) {
            // Interprets the DropboxTokenRequest result: a String is the caught exception text
            // shown as is, and a JSONObject is the token reply. A local class can reach this
            // page's server, pane and showError.
            final class ResultHandler extends Lambda implements Function1 {
                ResultHandler() {
                    super(1);
                }

                public final void onResult(Object r) {
                    boolean z = r instanceof String;

                    int i = 0;
                    String str = !z ? null : (String) r;
                    if (r instanceof JSONObject) {
                        JSONObject json = (JSONObject) r;
                        String optString = json.optString("access_token");
                        boolean z3 = optString.length() > 0;
                        if (z3) {
                            // Only the access token is stored, and null is passed in place of a
                            // refresh token.
                            DropboxLoginPage.this.getServer().saveTokens(optString, null);
                            DropboxLoginPage.this.close();
                            DropboxLoginPage.this.getServer().refresh(DropboxLoginPage.this.getPane(), false);
                            return;
                        }
                        // optString yields "" for a missing key, and the flag i turns that into
                        // null. The error field is used next, and "Auth failed" if that is missing
                        // too, so {} shows "Auth failed" and {"error":"invalid_grant"} shows
                        // invalid_grant.
                        String optString2 = json.optString("error_description");
                        if (optString2.length() > 0) {
                            i = 1;
                        }
                        if (i == 0) {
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

            // The code was checked for null above, so the request always carries one.
            CommonUtilsKt.createAsyncTask(new DropboxTokenRequest(queryParameter), null, null, null, true, null, null, new ResultHandler());
        } else {
            // With no code in the redirect, error_description is preferred over error. If both are
            // absent, showError receives null.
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
