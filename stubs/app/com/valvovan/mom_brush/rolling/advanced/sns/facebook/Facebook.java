/*
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service, not rebuilt): a plain local
 * account. authorize2 signs the account in at once and reports to the listener, request("me")
 * answers the account as JSON, and a POST is kept in POSTS so a run or test can see it. Only the
 * members the app calls.
 */
package com.valvovan.mom_brush.rolling.advanced.sns.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** The e-mail of the account that authorize2 signs in; a run or test may set it. */
	public static String accountEmail = "user@example.com";

	/** Every post made with request(path, params, "POST"), oldest first. */
	public static final List<Bundle> POSTS = new ArrayList<Bundle>();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String m_appId;
	private String m_accessToken = null;

	public Facebook(String appId) {
		m_appId = appId;
	}

	/** Signs the account in with a new token and reports it to the listener. */
	public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
		// No dialog or network is used: the token is made up locally and onComplete runs before
		// this returns, unlike the SDK, whose sign-in reports back later.
		m_accessToken = m_appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", m_accessToken);
		listener.onComplete(values);
	}

	/** authorize2 finishes at once, so there is no pending sign-in to complete here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		// Expiry is not checked, unlike the SDK, which also treats an expired token as invalid.
		return m_accessToken != null && m_accessToken.length() > 0;
	}

	public void setAccessToken(String token) {
		m_accessToken = token;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public void logout(Context context) throws IOException {
		m_accessToken = null;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** "me" answers the account; a POST is kept and answered with its id. */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		try {
			JSONObject answer = new JSONObject();
			if (!isSessionValid()) {
				answer.put("error", new JSONObject().put("message", "no session"));
			} else if ("POST".equals(httpMethod)) {
				Bundle post = new Bundle(params);
				post.putString("path", graphPath);
				POSTS.add(post);
				answer.put("id", String.valueOf(POSTS.size()));
			} else if ("me".equals(graphPath)) {
				answer.put("id", accountEmail);
				answer.put("email", accountEmail);
			} else {
				answer.put("error", new JSONObject().put("message", "unknown path " + graphPath));
			}
			return answer.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
