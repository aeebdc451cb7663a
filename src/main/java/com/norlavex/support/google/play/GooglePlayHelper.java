/*
 * Runs Google Play in-app purchases from start to finish: it checks the setup, builds a
 * BillingClient, looks up the item, opens the billing flow, then acknowledges and consumes each
 * bought item and reports it to a notify endpoint by POST. A purchase goes requestPurchase,
 * executeServiceRequest, querySkuDetails, the SKU listener (which opens the flow), the purchases
 * listener, handlePurchase, consume and the consume listener, then sendPurchaseNotify. consume
 * saves each purchase as a row in the local GooglePlay table keyed by purchase token, and a row is
 * deleted only when the server replies. checkState must run first, since every public entry point
 * returns early while isReady is false. Background threads started by the notify and DB-scan paths
 * also read and write notifyUrl and notifyResendTime.
 */
package com.norlavex.support.google.play;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norlavex.support.base.Settings;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.facebook.FacebookLogger;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayHelper {

	/**
	 * Codes that checkState writes to the debug log to show which check ended it.
	 */
	private static final int RESULT_INIT_GOOGLE_PLAY_SUCCESS = 0;
	private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM = 1;
	private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE = 2;
	private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_APP = 3;
	private static final int RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL = 4;
	private static final int RESULT_INIT_GOOGLE_PLAY_DISCONNECTED = 5;

	/**
	 * Single shared helper, created on first use by getInstance under the class lock.
	 */
	private static GooglePlayHelper instance = null;
	
	/**
	 * Set by checkState. It is the Context for the billing client, the DB manager and shared
	 * preferences, and the Activity that the billing flow is launched from.
	 */
	private Activity mActivity = null;
	
	private BillingClient mBillingClient;
	private BillingClient.Builder mBillingClientBuilder;

	/**
	 * Rebuilt from Settings.passportHost before each purchase or recovery pass; sendPurchaseNotify
	 * sends nothing while it is null or empty.
	 */
	private String notifyUrl = null;
	/**
	 * Result of the last checkState call; isReady returns it and every public method checks it.
	 */
	private boolean checkState = false;
	/**
	 * Set and cleared only by the connection listener; executeServiceRequest uses it to decide
	 * whether to connect before running a request.
	 */
	private boolean isConnected = false;

	/**
	 * Payload and SKU of the latest requestPurchase. consume puts the payload into new rows, and
	 * the cancel event reports both.
	 */
	private String currentDeveloperPayload = "";
	private String currentSku = "";

	/**
	 * Multiplier for the wait before a retry after a non-200 reply; it is capped at 10 and reset
	 * to 0 after a completed notify.
	 */
	private int notifyResendTime = 0;

	/**
	 * Lazy singleton; the synchronized method keeps two threads from each creating an instance.
	 */
	public static synchronized GooglePlayHelper getInstance() {
		if(instance == null) {
			instance = new GooglePlayHelper();
		}
		return instance;
	}

	private GooglePlayHelper() {

	}

	/**
	 * The checks run in order and the first failure stops; the billing client is built only when
	 * all three pass, and no connection is opened here.
	 */
	public void checkState(Activity activity) {
		
		if(EglsBase.isGooglePay() == false) {
			checkState = false;
			LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_ABLE);
			return;
		}
		
		if(TextUtils.isEmpty(Settings.googlePublicKey) == true) {
			checkState = false;
			LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_PARAM);
			return;
		}
		
		if(Settings.eglsPlatformServer < 0) {
			checkState = false;
			LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_WITHOUT_NOTIFY_URL);
			return;
		}

		mActivity = activity;

		checkState = true;
		LogUtil.debug("GooglePlayHelper -> checkState():resultCode = " + RESULT_INIT_GOOGLE_PLAY_SUCCESS);

		// The billing library needs pending purchases enabled before build; such purchases then
		// reach handlePurchase in the PENDING state.
		mBillingClientBuilder = BillingClient.newBuilder(mActivity);
		mBillingClientBuilder.enablePendingPurchases(); 
		mBillingClient = mBillingClientBuilder
				.setListener(mPurchasesUpdatedListener).build();
	}

	/**
	 * True only after a checkState call that passed every check.
	 */
	public boolean isReady() {
		return checkState;
	}

	// 购买
	public void requestPurchase(Activity activity, final String sku, String developerPayload, final int gameZoneId, String amount) {

		// Stores the SKU and payload for the later callbacks, then asks for SKU details once
		// connected. The billing flow itself is opened by mSkuDetailsResponseListener.
		if(isReady() == false) {
			return;
		}

		LogUtil.debug("GooglePlayHelper -> requestPurchase()");

		notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
		currentSku = sku;
		currentDeveloperPayload = developerPayload;

		// The Purchase object does not carry the price, so it is saved in shared preferences under
		// the SKU. For example, SKU key "gem_100" holds "0.99", which consume reads back with a
		// default of "0.0".
		FileUtil.setSPString(mActivity, sku, amount);
		
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				List<String> skuList = new ArrayList<String>();
				skuList.add(sku);
				querySkuDetails(skuList);
			}
		});
	}

	/**
	 * Returns quietly if the client is not connected; the only caller runs it from
	 * executeServiceRequest, after setup has succeeded. The answer arrives in
	 * mSkuDetailsResponseListener.
	 */
	private void querySkuDetails(List<String> skuList) {
		
		if(isReady() == false) {
			return;
		}
		
		if(isConnected == false) {
			return;
		}
		
		if(skuList == null) {
			return;
		}
		
		// Only one-time in-app items are queried; subscriptions are not handled here.
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		
		mBillingClient.querySkuDetailsAsync(builder.build(), mSkuDetailsResponseListener);
	}

	/**
	 * 消耗的回调
	 */
	private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
		// Runs after consumeAsync. On success it reads the row that consume saved under this token
		// and sends it to the server. On failure it tells the handler to try again and rescans
		// owned purchases.
		@Override
		public void onConsumeResponse(final BillingResult billingResult, final String outToken) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				LogUtil.debug("GooglePlayHelper -> onConsumeResponse():OK");
				try {
					// If no row matches the token, nothing is sent and the purchase is not
					// reported from this callback.
					Cursor cursorLocal = new GooglePlayDBManager(mActivity).tableSelectWithPurchaseToken("GooglePlay", outToken);
					if (cursorLocal != null) {
						if(cursorLocal.moveToFirst()) {
							String appId = cursorLocal.getString(cursorLocal.getColumnIndex("appId"));
							String orderId = cursorLocal.getString(cursorLocal.getColumnIndex("orderId"));
							String signature = cursorLocal.getString(cursorLocal.getColumnIndex("signature"));
							String data = cursorLocal.getString(cursorLocal.getColumnIndex("data"));
							String purchaseTime = cursorLocal.getString(cursorLocal.getColumnIndex("purchaseTime"));

							String developerPayload = cursorLocal.getString(cursorLocal.getColumnIndex("extra_1"));
							String amount = cursorLocal.getString(cursorLocal.getColumnIndex("extra_2"));
							String sku = cursorLocal.getString(cursorLocal.getColumnIndex("extra_3"));

							ContentValues valuesLocal = new ContentValues();
							valuesLocal.put("appId", appId);
							valuesLocal.put("orderId", orderId);
							valuesLocal.put("signature", signature);
							valuesLocal.put("data", data);
							valuesLocal.put("purchaseTime", purchaseTime);
							valuesLocal.put("extra_1", developerPayload);
							valuesLocal.put("extra_2", amount);
							valuesLocal.put("extra_3", sku);
							valuesLocal.put("extra_4", outToken);
							
							// orderId is the delete key, so the stored row is removed only after
							// the server replies.
							sendPurchaseNotify(valuesLocal, "orderId", orderId);
						}
					}
					if(cursorLocal != null) {
						cursorLocal.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				LogUtil.debug("GooglePlayHelper -> onConsumeResponse():ERROR");
				if (EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleAgain();
				}
				// A purchase whose consume failed is still owned, so the rescan finds it and
				// passes it through handlePurchase and consume again.
				checkUnFinishedPurchase();
			}
		}
	};

	
	/**
	 * 检查未完成的调用
	 */
	public void checkUnFinishedPurchase() {
		// Asks Play for owned in-app items that have not been consumed and sends each back through
		// handlePurchase. When there are none, or the query fails, it resends rows that are still
		// in the local table.
		if(isReady() == false) {
			return;
		}
		
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
				// queryPurchases answers from the client's local cache, and consume reuses an
				// existing row for a token, so a purchase handled twice keeps its first stored
				// values.
				Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if(purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
					LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchase():OK");
                    if(purchasesResult.getPurchasesList().size() == 0) {
                        checkUnFinishedPurchaseInDB();
                    } else {
                        for (Purchase purchase: purchasesResult.getPurchasesList()) {
                            handlePurchase(purchase);
                        }
                    }
				} else {
					LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchase():ERROR");
                    checkUnFinishedPurchaseInDB();
				}
			}
		});
	}

	/**
	 * 检查未完成的调用
	 */
	private void checkUnFinishedPurchaseInDB() {
		// Runs on a new thread and walks every row in the GooglePlay table, sending each one as a
		// notify. The cursor stays open until the whole loop ends.
		if (isReady()) {
			LogUtil.debug("GooglePlayHelper -> checkUnFinishedPurchaseInDB()");
			notifyUrl = "https://" + Settings.passportHost + "/paycenter/google/notify";
			new Thread(new Runnable() {//开启线程处理消耗失败的订单
				@Override
				public void run() {
					Cursor cursorLocal = new GooglePlayDBManager(mActivity).tableSelectAll("GooglePlay");
					if (cursorLocal != null) {
						if (cursorLocal.moveToFirst()) {
							while (cursorLocal != null && !cursorLocal.isAfterLast()) {
								String data = cursorLocal.getString(cursorLocal.getColumnIndex("data"));
								String appId = cursorLocal.getString(cursorLocal.getColumnIndex("appId"));
								String orderId = cursorLocal.getString(cursorLocal.getColumnIndex("orderId"));
								String signature = cursorLocal.getString(cursorLocal.getColumnIndex("signature"));
								String purchaseTime = cursorLocal.getString(cursorLocal.getColumnIndex("purchaseTime"));

								String developerPayload = cursorLocal.getString(cursorLocal.getColumnIndex("extra_1"));
								String amount = cursorLocal.getString(cursorLocal.getColumnIndex("extra_2"));
								String sku = cursorLocal.getString(cursorLocal.getColumnIndex("extra_3"));
								String purchaseToken = cursorLocal.getString(cursorLocal.getColumnIndex("extra_4"));
								
								ContentValues values = new ContentValues();
								values.put("appId", appId);
								values.put("orderId", orderId);
								values.put("signature", signature);
								values.put("data", data);
								values.put("purchaseTime", purchaseTime);
								values.put("extra_1", developerPayload);
								values.put("extra_2", amount);
								values.put("extra_3", sku);
								values.put("extra_4", purchaseToken);

								// The handler hears a start event for every row that is resent.
								if (EglsBase.isHaveSDKNotifyHandler()) {
									EglsBase.getSDKNotifyHandler().onHandleStart();
								}

                                // Each notify runs on its own thread, so this loop does not wait
                                // for the reply before it moves on.
                                sendPurchaseNotify(values, "orderId", orderId);
                                try {
                                    // 600 * 100 = 60000 ms, so the loop waits one minute between
                                    // rows. With three stored rows, the last one is sent about two
                                    // minutes after the first.
                                    Thread.sleep(600 * 100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                cursorLocal.moveToNext();
							}
						}
					}
					if(cursorLocal != null) {
						cursorLocal.close();
					}
				}
			}).start();
		}
	}

	/**
	 * 订单支付成功通知服务器
	 */
	private void sendPurchaseNotify(final ContentValues contentValues, final String deleteKey, final String deleteValue) {
		// Runs on a new thread and POSTs the purchase as form fields. It handles three kinds of
		// reply: "success", a reply text that the stored payload contains, or anything else. Each
		// of these three removes the row; a non-200 status or an exception leads to a retry
		// instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If no purchase or recovery pass has set the URL yet, the thread ends at once and
				// nothing is sent or deleted.
				if (notifyUrl != null && notifyUrl.length() > 0) {
					StringBuffer sb = new StringBuffer();
					String urlParamString = getUrlParamString(contentValues);
					LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():notifyUrl = " + notifyUrl + "?" + urlParamString);
					HttpURLConnection httpUrlConnection = null;
					PrintWriter printWriter = null;
					BufferedReader bufferedReader = null;
					try {
						URL url = new URL(notifyUrl);
						httpUrlConnection = (HttpURLConnection) url.openConnection();
						httpUrlConnection.setDoOutput(true);
						httpUrlConnection.setDoInput(true);
						httpUrlConnection.setRequestMethod("POST");
						printWriter = new PrintWriter(httpUrlConnection.getOutputStream());
						// The body is the encoded string from getUrlParamString, so only the
						// fields it adds reach the server.
						printWriter.print(urlParamString);
						printWriter.flush();
						int responseCode = httpUrlConnection.getResponseCode();
						LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():responseCode = " + responseCode);
						if(responseCode == HttpURLConnection.HTTP_OK) {
							bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
							String temp = null;
							while ((temp = bufferedReader.readLine()) != null) {
								sb.append(temp);
							}
							LogUtil.debug("GooglePlayHelper -> sendPurchaseNotify():responseResult = " + sb);
							// The reply is compared after its lines are joined without separators,
							// so a reply of "success" on one line matches.
							if (sb.toString().equals("success") == true) {
								if (mActivity != null) {
									if(deleteKey != null && deleteValue != null) {
										new GooglePlayDBManager(mActivity).tableDelete("GooglePlay", deleteKey + "=?", new String[] { deleteValue });
									}
								}
								String developerPayload = contentValues.get("extra_1").toString();
								String amount = contentValues.get("extra_2").toString();
								String sku = contentValues.get("extra_3").toString();
								// Amount is the stored string parsed as a double. For example,
								// "0.99" becomes BigDecimal 0.99, which is logged with the
								// currency from Settings.
								FacebookLogger.getInstance().logPurchasedEvent(1, sku, developerPayload, Settings.eglsPayCurrency, BigDecimal.valueOf(Double.parseDouble(amount)));
								if (EglsBase.isHaveSDKNotifyHandler()) {
									EglsBase.getSDKNotifyHandler().onHandleFinish(developerPayload, amount, sku, "");
								}
								notifyResendTime = 0;
							} else {
								// Here the reply text is taken as the order reference: if the
								// stored payload contains it, the reply itself is reported as the
								// payload of a finished purchase.
								if (contentValues.getAsString("extra_1").contains(sb.toString()) == true) {
									if (mActivity != null) {
										if(deleteKey != null && deleteValue != null) {
											new GooglePlayDBManager(mActivity).tableDelete("GooglePlay", deleteKey + "=?", new String[] { deleteValue });
										}
									}
									String developerPayload = sb.toString();
									String amount = contentValues.get("extra_2").toString();
									String sku = contentValues.get("extra_3").toString();
									FacebookLogger.getInstance().logPurchasedEvent(1, sku, developerPayload, Settings.eglsPayCurrency, BigDecimal.valueOf(Double.parseDouble(amount)));
									if (EglsBase.isHaveSDKNotifyHandler()) {
										EglsBase.getSDKNotifyHandler().onHandleFinish(developerPayload, amount, sku, "");
									}
									notifyResendTime = 0;
								} else {
									// Any other 200 reply also deletes the row and reports an
									// error, so this purchase is not retried.
									if (mActivity != null) {
										if(deleteKey != null && deleteValue != null) {
											new GooglePlayDBManager(mActivity).tableDelete("GooglePlay", deleteKey + "=?", new String[] { deleteValue });
										}
									}
									if (EglsBase.isHaveSDKNotifyHandler()) {
										EglsBase.getSDKNotifyHandler().onHandleError();
									}
								}
							}
						} else {
							if (EglsBase.isHaveSDKNotifyHandler()) {
								EglsBase.getSDKNotifyHandler().onHandleAgain();
							}
							// Wait in ms is 500 * 60 * notifyResendTime. The first non-200 reply
							// waits 0, the second waits 30000, and once the counter reaches 10
							// each wait is 300000.
							Thread.sleep(500 * notifyResendTime * 60);
							// The rescan runs before the counter goes up, so the next failure
							// waits one step longer.
							checkUnFinishedPurchase();
							if(notifyResendTime < 10) {
								notifyResendTime ++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (EglsBase.isHaveSDKNotifyHandler()) {
							EglsBase.getSDKNotifyHandler().onHandleAgain();
						}
						// Network and parse failures rescan the local table right away, with no
						// wait.
						checkUnFinishedPurchaseInDB();
					} finally {
						if(httpUrlConnection != null) {
							httpUrlConnection.disconnect();
						}
						if(printWriter != null) {
							printWriter.close();
						}
						if(bufferedReader != null) {
							try {
								bufferedReader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Builds an application/x-www-form-urlencoded body from six fields, with extra_1 sent as
	 * eglsOrder; amount, SKU and token are not sent. If a field is missing the exception is
	 * caught, and the fields already appended are returned.
	 */
	private String getUrlParamString(ContentValues contentValues) {
		StringBuffer sb = new StringBuffer();
		if (contentValues != null && contentValues.size() > 0) {
			try {
				sb.append("appId=" + URLEncoder.encode(contentValues.get("appId").toString(), "utf-8") + "&");
				sb.append("orderId=" + URLEncoder.encode(contentValues.get("orderId").toString(), "utf-8") + "&");
				sb.append("signature=" + URLEncoder.encode(contentValues.get("signature").toString(), "utf-8") + "&");
				sb.append("data=" + URLEncoder.encode(contentValues.get("data").toString(), "utf-8") + "&");
				sb.append("purchaseTime=" + URLEncoder.encode(contentValues.get("purchaseTime").toString(), "utf-8") + "&");
				sb.append("eglsOrder=" + URLEncoder.encode(contentValues.get("extra_1").toString(), "utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Receives the result of the billing flow. Success sends each purchase to handlePurchase. A
	 * user cancel logs a cancel event with the SKU and payload of the latest request. Any other
	 * code reports an error.
	 */
	private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> outPurchases) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && outPurchases != null) {
				LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():OK");
				if(EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleResume();
				}
				for (final Purchase purchase: outPurchases) {
					handlePurchase(purchase);
				}
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():USER_CANCELED");
				if(EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleCancel();
				}
				FacebookLogger.getInstance().logPurchaseCancelledEvent(1, currentSku, currentDeveloperPayload, Settings.eglsPayCurrency);
			} else {
				LogUtil.debug("GooglePlayHelper -> onPurchasesUpdated():ERROR");
				if(EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleError();
				}
			}
		}
	};

	/**
	 * Logs every item returned but opens the billing flow for the first one only, since
	 * requestPurchase asks for a single SKU. An empty list or a failed query is reported to the
	 * handler as a cancel.
	 */
	private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
				if(list.size() > 0) {
					for (SkuDetails skuDetails: list) {
						String sku = skuDetails.getSku();
						String price = skuDetails.getPrice();
						LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():sku =  " + sku);
						LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():price =  " + price);
					}
					SkuDetails skuDetails = list.get(0);
					BillingFlowParams billingFlowParams = BillingFlowParams
							.newBuilder()
							.setSkuDetails(skuDetails)
							.build();
					// mActivity is the one saved by checkState, not the Activity passed to
					// requestPurchase.
					mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
				} else {
					LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():nothing");
					if(EglsBase.isHaveSDKNotifyHandler()) {
						EglsBase.getSDKNotifyHandler().onHandleCancel();
					}
				}
			} else {
				LogUtil.debug("GooglePlayHelper -> onSkuDetailsResponse():nothing");
				if(EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleCancel();
				}
			}
		}
	};
	
	/**
	 * Setup finishes through a callback. On OK the waiting request runs inside that callback; on
	 * any other code the request is dropped without a handler event.
	 */
	private void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener(){
			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					isConnected = true;
					LogUtil.debug("GooglePlayHelper -> onBillingSetupFinished():isConnected = " + isConnected);
					if(executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
			}
			
			@Override
			public void onBillingServiceDisconnected() {
				// Clearing the flag makes the next executeServiceRequest reconnect before it runs
				// its request.
				isConnected = false;
				LogUtil.debug("GooglePlayHelper -> onBillingSetupFinished():isConnected = " + isConnected);
				if(EglsBase.isHaveSDKNotifyHandler()) {
					EglsBase.getSDKNotifyHandler().onHandleCancel();
				}
			}
		});
	}
	
	/**
	 * Runs the request now if connected; if not, it runs only after setup succeeds.
	 */
	private void executeServiceRequest(Runnable runnable) {
		if(isConnected) {
			runnable.run();
		} else {
			startServiceConnection(runnable);
		}
	}
	
	/**
	 * Only PURCHASED items go on to consume. UNSPECIFIED and PENDING are reported as errors, and
	 * nothing is stored or consumed for them.
	 */
	private void handlePurchase(final Purchase purchase) {
		int purchaseState = purchase.getPurchaseState();
		if(purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
			LogUtil.debug("GooglePlayHelper -> handlePurchase():UNSPECIFIED_STATE");
			if(EglsBase.isHaveSDKNotifyHandler()) {
				EglsBase.getSDKNotifyHandler().onHandleError();
			}
		} else if(purchaseState == Purchase.PurchaseState.PURCHASED) {
			LogUtil.debug("GooglePlayHelper -> handlePurchase():PURCHASED");
			// A purchase that is already acknowledged skips this step and is consumed directly. If
			// acknowledging fails, the handler hears a cancel and the purchase stays unconsumed,
			// so a later checkUnFinishedPurchase finds it again.
			if(purchase.isAcknowledged() == false) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams
								.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
						new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
								if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():OK");
									consume(purchase);
								} else {
									LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():CANCEL");
									if(EglsBase.isHaveSDKNotifyHandler()) {
										EglsBase.getSDKNotifyHandler().onHandleCancel();
									}
								}
							}
						});
			} else {
				LogUtil.debug("GooglePlayHelper -> onAcknowledgePurchaseResponse():OK");
				consume(purchase);
			}
		} else if(purchaseState == Purchase.PurchaseState.PENDING) {
			LogUtil.debug("GooglePlayHelper -> handlePurchase():PENDING");
			if(EglsBase.isHaveSDKNotifyHandler()) {
				EglsBase.getSDKNotifyHandler().onHandleError();
			}
		}
	}
	
	/**
	 * Saves or reloads the local record for this token, then consumes it. The record is what the
	 * consume callback and the DB scan later send to the server.
	 */
	private void consume(final Purchase purchase) {
		
		String appId = Settings.packageName;
		String orderId = purchase.getOrderId();
		String signature = purchase.getSignature();
		String purchaseTime = purchase.getPurchaseTime() + "";
		String data = purchase.getOriginalJson();
		String sku = purchase.getSku();
		
		boolean isReconsume = false;
        String purchaseToken = purchase.getPurchaseToken();
        String developerPayload = currentDeveloperPayload;
        String money;
        
		GooglePlayDBManager dbManager = new GooglePlayDBManager(mActivity);
		Cursor cursorLocal = dbManager.tableSelectWithPurchaseToken("GooglePlay", purchaseToken);
		// A row with this token means the purchase was seen before. Its stored payload, amount and
		// other fields replace the live values, so a retry sends what was first recorded.
		if (cursorLocal != null && cursorLocal.moveToFirst()) {
			isReconsume = true;

			developerPayload = cursorLocal.getString(cursorLocal.getColumnIndex("extra_1"));
			money = cursorLocal.getString(cursorLocal.getColumnIndex("extra_2"));
			sku = cursorLocal.getString(cursorLocal.getColumnIndex("extra_3"));

			appId = cursorLocal.getString(cursorLocal.getColumnIndex("appId"));
			orderId = cursorLocal.getString(cursorLocal.getColumnIndex("orderId"));
			signature = cursorLocal.getString(cursorLocal.getColumnIndex("signature"));
			data = cursorLocal.getString(cursorLocal.getColumnIndex("data"));
			purchaseTime = cursorLocal.getString(cursorLocal.getColumnIndex("purchaseTime"));
		} else {
			// For a new purchase the payload comes from the latest requestPurchase, and the amount
			// comes from the preference saved under this SKU, which is "0.0" if none was saved.
			money = FileUtil.getSPString(mActivity, sku, "0.0");

			ContentValues valuesLocal = new ContentValues();
			valuesLocal.put("appId", appId);
			valuesLocal.put("orderId", orderId);
			valuesLocal.put("signature", signature);
			valuesLocal.put("data", data);
			valuesLocal.put("purchaseTime", purchaseTime);
			valuesLocal.put("extra_1", developerPayload);
			valuesLocal.put("extra_2", money);
			valuesLocal.put("extra_3", sku);
			valuesLocal.put("extra_4", purchaseToken);

			// 保存订单信息
			dbManager.tableReplace("GooglePlay", null, valuesLocal);
		}
		dbManager.closeDB();

		LogUtil.debug("GooglePlayHelper -> consume():isReconsume = " + isReconsume);
		LogUtil.debug("GooglePlayHelper -> consume():appId = " + appId);
		LogUtil.debug("GooglePlayHelper -> consume():orderId = " + orderId);
		LogUtil.debug("GooglePlayHelper -> consume():signature = " + signature);
		LogUtil.debug("GooglePlayHelper -> consume():data = " + data);
		LogUtil.debug("GooglePlayHelper -> consume():purchaseTime = " + purchaseTime);
		LogUtil.debug("GooglePlayHelper -> consume():developerPayload = " + developerPayload);
		LogUtil.debug("GooglePlayHelper -> consume():amount = " + money);
		LogUtil.debug("GooglePlayHelper -> consume():sku = " + sku);
		LogUtil.debug("GooglePlayHelper -> consume():purchaseToken = " + purchaseToken);

		// 消耗订单
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.setDeveloperPayload(developerPayload)
						.build();

		// The result arrives in mConsumeResponseListener, which looks the row up again by this
		// purchase token.
		mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
	}
}
