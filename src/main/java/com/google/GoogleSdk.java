/*
 * Static entry points, called from Unity, that drive Google sign-in and pass billing calls to one
 * shared GooglePay instance, mostly by posting the work to the UI thread. A lazily created
 * singleton registers itself with ContextHelper's activity-result callbacks. Invoke then routes
 * each result by request code, either to the billing helper or to sign-in parsing. Outcomes reach
 * Unity through the singleton's GoogleListener. Login stores the sign-in options in a static field
 * that Logout reuses, so Logout does nothing until a Login has run.
 */
package com.google;

import android.content.Intent;

import com.game.gamelib.event.IAction;
import com.game.gamelib.utils.ContextHelper;
import com.google.aidl.GooglePay;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSdk implements IAction.Three {
	private static final String TAG = "GooglePlay";

	public GoogleListener listener = null;
	private static GoogleSdk m_instance = null;
	private GooglePay pay;

	private GoogleSdk() {
		listener = new GoogleListener();
		pay = new GooglePay();
		// Registering here is what lets activity results reach Invoke, so the instance must exist
		// before a sign-in or purchase activity returns.
		ContextHelper.self().onActivityResultCallback.add(this);
	}

	public static GoogleSdk self() {
		if (m_instance == null) {
			m_instance = new GoogleSdk();
		}
		return m_instance;
	}

	@Override
	public void Invoke(Object requestCode_, Object resultCode_, Object data_) {
		onActivityResultCallback((Integer) requestCode_, (Integer) resultCode_, (Intent) data_);
	}

	void onActivityResultCallback(Integer requestCode_, Integer resultCode_, Intent data_) {
		// The Integer arguments are unboxed against the int constants, so a null request code
		// would throw NullPointerException. Codes other than the pay and login codes, including
		// requestCode_payServices, are ignored.
		if (requestCode_ == requestCode_pay) {
			pay.handlePayResult(requestCode_, resultCode_, data_);
		} else if (requestCode_ == requestCode_login) {
			handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data_));
		}
	}

	// ///////////////////////////////////////以下关联登录start
	public final static int requestCode_pay = 10001;
	/**
	 * requestCode_pay is passed to the billing purchase flow and requestCode_login to the sign-in
	 * activity; Invoke tells their results apart by these values.
	 */
	public final static int requestCode_login = 10002;
	public final static int requestCode_payServices = 10003;
	/**
	 * Written by Login on the UI thread and read by Logout; null until the first Login has run.
	 */
	static GoogleSignInOptions gso;

	public static void Logout() {
		if (gso == null)
			return;
		// signOut's returned task is not observed, so Unity receives no callback for logout.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				GoogleSignIn.getClient(UnityPlayer.currentActivity, gso).signOut();
			}
		});
	}

	public static void Login(final String server_client_id) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Configure sign-in to request the user's ID, email address, and basic
				// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
				gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(server_client_id).requestId().build();
				// Build a GoogleSignInClient with the options specified by gso.
				GoogleSignInClient client = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
				// Because requestIdToken is given server_client_id, the returned account's ID
				// token is issued for that server client.
				Intent signInIntent = client.getSignInIntent();
				self(); // 登录结果经 onActivityResultCallback 回到这里
				// The result comes back later through Invoke with requestCode_login, which passes
				// the data intent to handleSignInResult.
				UnityPlayer.currentActivity.startActivityForResult(signInIntent, requestCode_login);
			}
		});
	}

	private void handleSignInResult(Task<GoogleSignInAccount> result) {
		try {
			// getResult throws ApiException when sign-in failed or was cancelled; the catch then
			// sends OnLoginFail with the exception text.
			GoogleSignInAccount account = result.getResult(ApiException.class);
			String json = GoogleSignInAccountToJson(account).toString();
			GoogleSdk.self().listener.OnLoginSuc(json);
		} catch (Exception e) {
			e.printStackTrace();
			GoogleSdk.self().listener.OnLoginFail("Exception:" + e);
		}
	}

	/**
	 * Only non-null account fields are written, so absent values are missing keys rather than
	 * nulls; for example, an account without a photo yields no photoUrl key. The ID token is
	 * stored under the key tokenId.
	 */
	private static JSONObject GoogleSignInAccountToJson(GoogleSignInAccount account) {
		// 将GoogleSignInAccount序列化成JSON对象
		JSONObject params = new JSONObject();
		try {
			if (null != account.getId())
				params.put("id", account.getId());
			if (null != account.getIdToken())
				params.put("tokenId", account.getIdToken());
			if (null != account.getEmail())
				params.put("email", account.getEmail());
			if (null != account.getDisplayName())
				params.put("displayName", account.getDisplayName());
			if (null != account.getGivenName())
				params.put("givenName", account.getGivenName());
			if (null != account.getFamilyName())
				params.put("familyName", account.getFamilyName());
			if (null != account.getPhotoUrl())
				params.put("photoUrl", account.getPhotoUrl().toString());
			if (null != account.getServerAuthCode())
				params.put("serverAuthCode", account.getServerAuthCode());
		} catch (JSONException e) {
			// Wrapping the exception as unchecked lets handleSignInResult's catch report it to
			// Unity as a login failure.
			throw new RuntimeException(e);
		}
		return params;
	}

	public static boolean CheckPlayServices() {
		// Returns true only for ConnectionResult.SUCCESS; any other status code, such as one for
		// missing or outdated services, gives false.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		if (code == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	// ///////////////////////////////////////以下关联登录end

	public static void InitPay(final String base64EncodedPublicKey, final boolean isDebug) {
		// The init outcome arrives asynchronously as OnPayInitSuc or OnPayInitFail, not as a
		// return value.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				self().pay.Init(base64EncodedPublicKey, isDebug);
			}
		});
	}

	public static void QueryPurchase() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				self().pay.QueryPurchase();
			}
		});
	}

	public static void QuerySkuDetails(final String keyStr, final IAction.Two<Boolean, String> callback) {
		// Unlike the other calls, this one is not posted to the UI thread;
		// GooglePay.QuerySkuDetails starts its own worker thread and posts the callback to the UI
		// thread itself.
		self().pay.QuerySkuDetails(keyStr, callback);
	}

	public static void BuyItem(final String productId, final String payload) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				self().pay.BuyItem(productId, payload);
			}
		});
	}

	/**
	 * The purchase JSON and signature are rebuilt into a Purchase and consumed; the outcome
	 * arrives as OnPayOK or OnPayFail.
	 */
	public static void ConsumePurchase(final String jsonPurchaseInfo, final String signature) { // 消耗
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				self().pay.ConsumePurchase(jsonPurchaseInfo, signature);
			}
		});

	}
}
