/*
 * Wraps an IabHelper to run Google Play in-app billing for the Unity activity and reports each
 * outcome through a shared static IGoogleListener. InitPay must run before BuyItem or RoductList,
 * since it creates the listener and the helper. Setup is asynchronous; on success it registers a
 * purchases-updated receiver and queries inventory. Inventory results, broadcasts and finished
 * purchases all lead to consumeAsync, whose callback raises a saved counter. handlePayResult takes
 * activity results routed by GooglePurchase, and OnDestroy, hooked to the destroy event, releases
 * the receiver and helper.
 */
package com.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.google.aidl.util.IabBroadcastReceiver;
import com.google.aidl.util.IabHelper;
import com.google.aidl.util.IabResult;
import com.google.aidl.util.Inventory;
import com.google.aidl.util.Purchase;
import com.game.gamelib.event.IAction;
import com.game.gamelib.event.enEventType;
import com.game.gamelib.utils.ContextHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleInAppPay implements IabBroadcastReceiver.IabBroadcastListener {
	private static final String TAG = "GooglePlay";
	/**
	 * Counter saved under preference key "tank": 2 by default, raised by one on each successful
	 * consume, capped at 4.
	 */
	int mTank;
	/**
	 * Static, so it is shared by all instances; null means InitPay has not yet run.
	 */
	static IGoogleListener listener;

	IabHelper mHelper;
	IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * Set only after setup, receiver registration and the first inventory query all succeed; while
	 * false, InitPay retries setup.
	 */
	boolean isInitSucc = false;

	private static String m_purchaseId = "";//物品id

	public GoogleInAppPay() {
		ContextHelper.self().AddEvent(enEventType.eDestroy, new IAction.One() {
			@Override
			public void Invoke(Object obj) {
				OnDestroy();
			}
		});

		// Forwards log text to OnPayFail, so it relies on InitPay having set the listener.
		mPurchaseLog = new IabHelper.PurchaseLog() {
			@Override
			public void logMsg(String msg) {
				listener.OnPayFail(msg);
			}
		};
	}

	@Override
	public void receivedBroadcast() {
		// Re-queries inventory so updated purchases reach mGotInventoryListener; if another async
		// operation is running, the exception is swallowed and this update is skipped.
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException ex) {
		}
	}

	public void OnDestroy() {
		if (mBroadcastReceiver != null) {
			// Each field is nulled after release, so a second OnDestroy does nothing.
			UnityPlayer.currentActivity.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	void InitPay(String publicKey) {
		// Only the first call creates the helper, so later calls ignore publicKey and only repeat
		// setup if it has not yet succeeded.
		if (listener == null) {
			isInitSucc = false;
			listener = new GoogleInAppListener();

			loadData();
			mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);
			mHelper.enableDebugLogging(true);
			DoSetUp();
		}else if (!isInitSucc) {
			DoSetUp();
		}
	}

	void DoSetUp() {
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					listener.OnInitFail("初始化失败:" + JSON.toJSONString(result));
					return;
				}
				// The helper is null if OnDestroy ran while setup was pending.
				if (mHelper == null) {
					listener.OnInitFail("mHelper == null");
					return;
				}
				try {
					// Register for broadcasts about updated purchases once IabHelper is set up.
					mBroadcastReceiver = new IabBroadcastReceiver(GoogleInAppPay.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					mHelper.queryInventoryAsync(mGotInventoryListener);
                    listener.OnInitSuc("+++ billing初始化成功 +++");
					// If the query above throws, this line is skipped and OnInitFail is sent
					// instead, so the next InitPay retries setup.
					isInitSucc = true;
					CheckownedItems();
				} catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    listener.OnInitFail("===In App billing失败 ===" + e.toString());
				}catch(Exception e){
                    e.printStackTrace();
                    listener.OnInitFail("===In App billing失败 ===" + e.toString());
				}
			}
		});
	}

	void CheckownedItems() {
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
														 Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			// Only the first purchase is consumed per query; the rest wait for the next query,
			// from a broadcast or a later setup.
			List<Purchase> datas = inventory.getAllPurchases();
			if (datas != null && datas.size() > 0) {
				Purchase p = datas.get(0);
				if (p != null) {//消耗第一个未消耗订单
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("failure", false);
					data.put("purchaseData", p.getOriginalJson());
					data.put("dataSignature", p.getSignature());
					String info = JSON.toJSONString(data);
					// Unity gets the raw purchase JSON and signature before consumption is
					// attempted.
					listener.PayInventoryFinish(info);

					if (verifyDeveloperPayload(p)) {
						try {
							mHelper.consumeAsync(p, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	void saveData() {
		SharedPreferences.Editor spe = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE).edit();
		spe.putInt("tank", mTank);
		// The edit is written only through apply, which runs on API level 9 (GINGERBREAD) and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			spe.apply();
	}

	void loadData() {
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		mTank = sp.getInt("tank", 2);
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					try {
						if (result.isSuccess()) {
							// successfully consumed, so we apply the effects of the item in our
							// game world's logic, which in our case means filling the gas tank a bit
							mTank = mTank == 4 ? 4 : mTank + 1;
							saveData();
						}
						// Success and failure alike are sent through OnPayFail as the serialized
						// IabResult.
						String info = JSON.toJSONString(result);
						listener.OnPayFail(info);
					} catch (Exception e) {
						e.printStackTrace();
						listener.OnPayFail(e.toString());
					}
				}
			};

	/**
	 * Developer payload check; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	private IabHelper.PurchaseLog mPurchaseLog;

	public void BuyItem(String key, String orderId) {
		m_purchaseId = key;
		try {
			// Request code 10001 is the one GooglePurchase.Invoke checks to route the result back
			// to handlePayResult; orderId is passed as the final argument.
			mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, m_purchaseId, 10001,
					mPurchaseFinishedListener, orderId);
		} catch (IabHelper.IabAsyncInProgressException e) {
			listener.OnPayFail(e.toString());
		}catch(Exception e){
			listener.OnPayFail(e.toString());
		}
	}

	public void RoductList(final String keyStr, final IAction.Two cb) {
		// A blank or whitespace-only keyStr starts no thread and never calls cb.
		if (!keyStr.trim().equals("")) {
			// The SKU query runs on a new thread, so cb is invoked from that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// "a,b" gives ["a","b"]; entries are not trimmed, so "a, b" sends " b".
						String[] keyArr = keyStr.split(",");
						ArrayList<String> skuList = new ArrayList<String>();
						for (int i = 0; i < keyArr.length; i++) {
							skuList.add(keyArr[i]);
						}
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
						// Queries billing API version 3 for "inapp" items; mHelper being null
						// before InitPay ends in the catch below.
						Bundle data = mHelper.getService().getSkuDetails(3, UnityPlayer.currentActivity.getPackageName(), "inapp", querySkus);
						int response = data.getInt("RESPONSE_CODE");
						// Any response other than OK invokes cb with nothing.
						if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> arrayList = data.getStringArrayList("DETAILS_LIST");
							// DETAILS_LIST holds one JSON string per SKU, so the result is a JSON
							// array of strings.
							String info = JSON.toJSONString(arrayList);
							cb.Invoke(true, info);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a null helper or service, reports false with an
						// empty string.
						cb.Invoke(false, "");
					}
				}
			}).start();
		}
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			try {
				String info = JSON.toJSONString(result);
				// OnPayFinish is sent for every result, before the helper check and whether or not
				// the purchase succeeded.
				listener.OnPayFinish(info);

				if (mHelper == null) {
					listener.OnPayFail("购买完成的回调:mHelper == null");
					return;
				}

				// On success the purchase is consumed at once so the item can be bought again.
				if (!result.isFailure()) {
					// 消耗
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			} catch (IabHelper.IabAsyncInProgressException e) {
				listener.OnPayFail("购买完成的回调:" + e.toString());
				return;
			}catch (Exception e) {
				listener.OnPayFail("购买完成的回调:" + e.toString());
			}

			// Failures already ended above; here they return quietly, while a null purchase is
			// reported.
			if (result.isFailure()) {
				return;
			} else if (purchase == null) {

				listener.OnPayFail("purchase is null");

			} else if (!verifyDeveloperPayload(purchase)) {

				listener.OnPayFail("购买完成的回调:Error purchasing. Authenticity verification failed.");
				return;
			}

		}
	};

	public void handlePayResult(Integer requestCode, Integer resultCode, Intent data) {
		// A result with no intent, or arriving after OnDestroy, produces no callback at all.
		if (mHelper != null && data != null) {
			try {
				// A false return from handleActivityResult is reported through OnPayFail with the
				// codes and intent.
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					listener.OnPayFail("requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
				} else {

					data.getIntExtra("RESPONSE_CODE", 0);


					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

					// Missing extras become "" so OnPayNotify's Hashtable accepts them.
					if (purchaseData == null) {
						purchaseData = "";
					}
					if (dataSignature == null) {
						dataSignature = "";
					}
					// resultCode is the activity result code, not the billing response code.
					listener.OnPayNotify(resultCode, purchaseData, dataSignature);
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.OnPayFail(e.toString());
			}
		}
	}
}
