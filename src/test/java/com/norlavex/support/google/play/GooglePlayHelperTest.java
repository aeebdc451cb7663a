/*
 * Runs EglsSdk purchases end to end against the BillingClient shown here and a local HTTPS server
 * that answers the notify path. Each test queues server replies and may make the next billing flow
 * pay through payNextFlow. It then calls EglsSdk.Pay or onEnterGame and waits, running main-thread
 * tasks, until a Unity message or log line shows the outcome. Results are read from the "Unity",
 * "EglsSDK" and "AppEventsLogger" log tags, from the notify bodies the server recorded, and from
 * the rows left in the GooglePlay table.
 */
package com.norlavex.support.google.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.meltetro.unity_entry.CustomUnityPlayerActivity;
import com.meltetro.unity_sdk.EglsSdk;
import com.norlavex.support.base.Settings;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
    /**
     * purchaseState 0 reads as PURCHASED in Purchase, and token-1 is the token that acknowledge
     * and consume look up among owned purchases.
     */
    private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_1\",\"purchaseTime\":1797550000000,"
            + "\"purchaseToken\":\"token-1\",\"purchaseState\":0}";

    private Activity activity;
    private HttpsServer server;
    /** The platform server's replies, in turn; the last one repeats. */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * URL-decoded bodies of the notify requests, in arrival order; the server thread adds to it
     * while the test thread reads it.
     */
    private final ConcurrentLinkedQueue<String> notifies = new ConcurrentLinkedQueue<String>();

    @Before
    public void launchWithANotifyServer() throws Exception {
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        char[] password = "changeit".toCharArray();
        // The server's key comes from the keystore the JVM uses as its trust store, so the
        // client's HTTPS connection accepts the server's certificate. The run must name a PKCS12
        // file in javax.net.ssl.trustStore that opens with this password.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 takes any free port, which is then written into Settings.passportHost.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/paycenter/google/notify", exchange -> {
            // Decoding first lets assertions compare the raw purchase JSON inside the data field.
            notifies.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // Each reply but the last is used once. With "500 busy" then "success", the first send
            // gets the 500 and every later send gets success.
            String reply = replies.size() > 1 ? replies.remove(0) : replies.get(0);
            byte[] body = reply.replaceFirst("^\\d{3} ", "").getBytes(StandardCharsets.UTF_8);
            // A reply starting with three digits and a space sets that status and sends the rest
            // as the body, so "500 busy" answers 500 with body "busy". Any other reply, such as
            // "refused", goes out unchanged with status 200.
            exchange.sendResponseHeaders(reply.matches("^\\d{3} .*") ? Integer.parseInt(reply.substring(0, 3)) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Settings.passportHost = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Every notify sent gets its reply first, so that none retries against a stopped server.
        await(() -> count("sendPurchaseNotify():notifyUrl") == count("sendPurchaseNotify():responseCode"));
        server.stop(0);
    }

    private static long count(String logged) {
        // Counts EglsSDK log lines containing the text, which lets stopServer compare notifies
        // sent with responses received.
        return logs("EglsSDK").stream().filter(line -> line.contains(logged)).count();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main thread's tasks until the condition holds, for 20 seconds at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Idling the main looper runs the billing callbacks posted there; the sleep gives the
            // server thread and any background send time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // On timeout this fails the test instead of returning.
        assertTrue(condition.getAsBoolean());
    }

    private int storedOrders() {
        try (GooglePlayDBManager db = new GooglePlayDBManager(activity)) {
            // Counts the rows of the GooglePlay table, the orders kept for a later send.
            return db.tableSelectAll("GooglePlay").getCount();
        }
    }

    @Test
    public void payEndsUnpaidAndIsCancelled() {
        // No flow is set to pay, so this one ends USER_CANCELED. The next call has four fields
        // instead of five, and the one-entry list below requires that it sends no Unity message.
        EglsSdk.Pay("0.99|gem_1|Gems|order-1|7");
        EglsSdk.Pay("0.99|gem_1|Gems|order-1");
        // Runs the callbacks BillingClient posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("GameManager.JavaCall charge$onCancel$order-1"), logs("Unity"));
        assertTrue(logs("AppEventsLogger").get(0).startsWith("purchase_cancelled"));
        assertTrue(logs("AppEventsLogger").get(0).contains("fb_content_id=gem_1"));
    }

    @Test
    public void paidPurchaseIsConsumedStoredAndNotified() throws Exception {
        replies.add("success");
        Purchase purchase = new Purchase(PURCHASE_JSON, "sig-1");
        // The next flow pays with this purchase, which stays owned until it is consumed.
        BillingClient.payNextFlow(purchase);
        EglsSdk.Pay("0.99|gem_1|Gems|order-2|7");

        await(() -> logs("Unity").contains("GameManager.JavaCall charge$onSuccess$order-2"));
        // Acknowledged and no longer owned shows that the purchase was both acknowledged and
        // consumed.
        assertTrue(purchase.isAcknowledged());
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        // The decoded body carries the app id, the store's order id, signature and raw JSON, the
        // purchase time and the game's order id from the fourth Pay field.
        assertEquals("appId=com.jalvomex.ln100us.gp&orderId=GPA.1&signature=sig-1&data=" + PURCHASE_JSON
                + "&purchaseTime=1797550000000&eglsOrder=order-2", notifies.peek());
        assertEquals(0, storedOrders());
        // SkuDetails.getPrice is empty, so the logged 0.99 matches the amount in the Pay argument.
        assertEquals("purchase 0.99 USD", logs("AppEventsLogger").get(0).substring(0, 17));
    }

    @Test
    public void checkStateNeedsGooglePayAKeyAndAServer() {
        // The helper is a singleton and Settings fields are static, so each step changes one
        // setting and keeps the rest. googlePay off, then an empty public key, then platform
        // server -1 each leave it not ready; server 0 makes it ready.
        GooglePlayHelper helper = GooglePlayHelper.getInstance();
        Settings.googlePay = false;
        helper.checkState(activity);
        assertFalse(helper.isReady());
        Settings.googlePay = true;
        Settings.googlePublicKey = "";
        helper.checkState(activity);
        assertFalse(helper.isReady());
        Settings.googlePublicKey = "key";
        Settings.eglsPlatformServer = -1;
        helper.checkState(activity);
        assertFalse(helper.isReady());
        Settings.eglsPlatformServer = 0;
        helper.checkState(activity);
        assertTrue(helper.isReady());
    }

    @Test
    public void anUnknownReplyDeletesTheOrderAndFails() throws Exception {
        // A 200 reply whose body is not "success" ends the order: its row is deleted and Unity
        // gets onFailed.
        replies.add("refused");
        BillingClient.payNextFlow(new Purchase(PURCHASE_JSON, "sig-1"));
        EglsSdk.Pay("0.99|gem_1|Gems|order-3|7");

        await(() -> logs("Unity").contains("GameManager.JavaCall charge$onFailed$order-3"));
        assertEquals(0, storedOrders());
    }

    @Test
    public void aNon200ReplyKeepsTheOrderForTheNextSend() throws Exception {
        // The 500 keeps the order, and the next send, answered "success", completes it. Both
        // bodies carry the same store order id, and the trailing "&" makes the match cover the
        // whole value.
        replies.add("500 busy");
        replies.add("success");
        BillingClient.payNextFlow(new Purchase(PURCHASE_JSON, "sig-1"));
        EglsSdk.Pay("0.99|gem_1|Gems|order-4|7");

        await(() -> logs("Unity").contains("GameManager.JavaCall charge$onSuccess$order-4"));
        assertEquals(2, notifies.size());
        assertTrue(notifies.stream().allMatch(body -> body.contains("orderId=GPA.1&")));
        assertEquals(0, storedOrders());
    }

    @Test
    public void aFailedConsumeQueriesTheOwnedPurchasesAgain() throws Exception {
        replies.add("success");
        // Entering the game once and idling runs its posted billing callbacks before the purchase
        // starts.
        EglsSdk.onEnterGame();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.payNextFlow(new Purchase(PURCHASE_JSON, "sig-1"));
        EglsSdk.Pay("0.99|gem_1|Gems|order-5|7");
        // The flow pays; before its result arrives, entering the game handles the same purchase.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Clearing the log leaves only later lines, so the error found below comes from this
        // second handling.
        ShadowLog.clear();
        EglsSdk.onEnterGame();

        // Two consumes go out for one token; whichever posted task runs second finds the purchase
        // no longer owned and gets ITEM_NOT_OWNED, logged as this error.
        await(() -> logs("EglsSDK").contains("GooglePlayHelper -> onConsumeResponse():ERROR"));
        List<String> log = logs("EglsSDK");
        int failed = log.indexOf("GooglePlayHelper -> onConsumeResponse():ERROR");
        // After the error, the owned purchases must be queried again, which logs
        // checkUnFinishedPurchase():OK.
        assertTrue(log.subList(failed, log.size()).contains("GooglePlayHelper -> checkUnFinishedPurchase():OK"));
        // Waits until the notify succeeds and its row is deleted.
        await(() -> storedOrders() == 0);
    }

    @Test
    public void enteringTheGameSendsAStoredOrder() throws Exception {
        replies.add("success");
        ContentValues order = new ContentValues();
        for (String column : new String[] { "appId", "orderId", "signature", "data", "purchaseTime", "extra_1", "extra_3", "extra_4" }) {
            // Each column gets its own name plus "-9", so each field can be traced in the notify
            // body; extra_2 instead holds a decimal amount.
            order.put(column, column + "-9");
        }
        order.put("extra_2", "4.99");
        try (GooglePlayDBManager db = new GooglePlayDBManager(activity)) {
            db.tableReplace("GooglePlay", null, order);
        }

        EglsSdk.onEnterGame();

        // The Unity message carries extra_1's value, so that column holds the order id reported
        // back to the game.
        await(() -> logs("Unity").contains("GameManager.JavaCall charge$onSuccess$extra_1-9"));
        assertTrue(notifies.peek().startsWith("appId=appId-9&orderId=orderId-9&"));
        assertEquals(0, storedOrders());
    }
}
