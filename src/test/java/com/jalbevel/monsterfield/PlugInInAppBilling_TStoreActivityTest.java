/*
 * Runs the billing activity under Robolectric against IapPlugin and ReceiptServer, steering each
 * outcome through the static IapPlugin.paymentAnswer and the tstore.verify.url system property.
 * Each test launches the activity through start, which sets fixed intent extras and drains the
 * main looper. It then reads back what reached Unity from log entries under the tag "Unity".
 * assertBackToMain checks that the activity handed control to PlugInKaKaoActivity and is
 * finishing. Receipt checks end off the main thread, so awaitReceipt polls before asserting.
 */
package com.jalbevel.monsterfield;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tstore.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class PlugInInAppBilling_TStoreActivityTest {

	/**
	 * Sent as the recvAppID and recvBuyItem extras and expected back in the purchase JSON and the
	 * PurchaseComplete message.
	 */
	static final String APP = "OA00000001", ITEM = "0910000001";

	@After
	public void reset() {
		// paymentAnswer is static, so a paid answer set by one test would otherwise leak into the
		// next.
		IapPlugin.paymentAnswer = IapPlugin.UNPAID;
		System.clearProperty("tstore.verify.url");
	}

	static PlugInInAppBilling_TStoreActivity start() {
		// Clearing first makes unity() see only the messages from this launch.
		ShadowLog.clear();
		Intent intent = new Intent().putExtra("recvAppID", APP).putExtra("recvBuyItem", ITEM)
				.putExtra("recvPayload", "payload").putExtra("recvUUID", "uuid-1");
		PlugInInAppBilling_TStoreActivity activity = Robolectric
				.buildActivity(PlugInInAppBilling_TStoreActivity.class, intent).setup().get();
		// The plug-in posts its answer to the main looper instead of calling back inside the
		// request, so idling is what delivers it.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/**
	 * UnityPlayer.UnitySendMessage logs "object method message" under this tag.
	 */
	static List<String> unity() {
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		return sent;
	}

	static void assertBackToMain(PlugInInAppBilling_TStoreActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlugInKaKaoActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly SINGLE_TOP and CLEAR_TOP together, so an existing main
		// activity is reused rather than stacked.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		assertTrue(activity.isFinishing());
	}

	static void paid() {
		// Result code "0000" with a txid and receipt is the answer the activity treats as paid.
		IapPlugin.paymentAnswer = "{\"result\":{\"code\":\"0000\",\"txid\":\"TX1\",\"receipt\":\"RECEIPT1\"}}";
	}

	// ReceiptConfirm posts on a background thread, then goes back to the main activity
	static void awaitReceipt(PlugInInAppBilling_TStoreActivity activity) throws InterruptedException {
		// Polls at most 1000 times at 10 ms, about 10 seconds, and stops early once the activity
		// finishes; if it never does, the later asserts fail.
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void unpaidPurchaseFailsAndGoesBack() {
		PlugInInAppBilling_TStoreActivity activity = start();
		// The default answer, code 9100, sends a cancel message to Unity and shows a toast.
		assertEquals(List.of("AndroidManager OnFailFromTStore 구매 취소하였습니다."), unity());
		assertEquals("Failed to request to purchase a item", ShadowToast.getTextOfLatestToast());
		assertBackToMain(activity);
	}

	@Test
	public void errorCodesSendTheirText() {
		// Pairs of space-separated codes and their expected text. Both ends of a range are tried,
		// so "1000 1029" runs 1000 and 1029. A null text, as for 1030, means nothing reaches
		// Unity.
		String[] cases = { "1000 1029", "유효성 에러가 났습니다..", "2001 2107", "사용자 인증 에러가 났습니다..",
				"3001 3211", "구매 체크 실패 에러가 났습니다..", "4100 5407", "외부 연동 시스템 에러가 났습니다..",
				"9000", "암호화 데이터가 올바르지 않습니다.", "9001", "긴급 공지",
				"9113", "전자 영수증 데이터가 유효하지 않습니다.. ", "9114", "전자영수증 데이터 생성이 실패했습니다. ",
				"9115", "수증 데이터 원문 생성 실패 ", "9116", "구매된 상품 정보와 일치하지 않는 영수증입니다. ",
				"1030", null };
		for (int i = 0; i < cases.length; i += 2)
			for (String code : cases[i].split(" ")) {
				IapPlugin.paymentAnswer = "{\"result\":{\"code\":\"" + code + "\"}}";
				start();
				// The code serves as the assertion message, so a failure names its case.
				assertEquals(code, cases[i + 1] == null ? List.of()
						: List.of("AndroidManager OnFailFromTStore " + cases[i + 1]), unity());
			}
	}

	@Test
	public void emptyOrUnreadableAnswerGoesBackSilently() {
		// Neither an empty answer nor non-JSON text sends anything to Unity, yet both still return
		// to main.
		for (String answer : new String[] { "", "not json" }) {
			IapPlugin.paymentAnswer = answer;
			PlugInInAppBilling_TStoreActivity activity = start();
			assertEquals(List.of(), unity());
			assertBackToMain(activity);
		}
	}

	@Test
	public void paidPurchaseWithVerifiedReceiptCompletes() throws Exception {
		ReceiptServer server = new ReceiptServer();
		// Status 0 with detail "0000" is the verdict the activity accepts.
		server.answer = "{\"status\":0,\"detail\":\"0000\"}";
		System.setProperty("tstore.verify.url", server.url());
		paid();
		PlugInInAppBilling_TStoreActivity activity = start();
		awaitReceipt(activity);
		server.stop();
		List<String> sent = unity();
		// Exactly two messages: the purchase JSON, then PurchaseComplete.
		assertEquals(2, sent.size());
		JSONObject purchase = new JSONObject(sent.get(0).replace("AndroidManager OnSuccessFromTStore ", ""));
		assertEquals(APP, purchase.getString("appid"));
		assertEquals("TX1", purchase.getString("txid"));
		// signdata carries the plug-in's receipt value.
		assertEquals("RECEIPT1", purchase.getString("signdata"));
		assertEquals(ITEM, purchase.getString("productId"));
		assertEquals("AndroidManager PurchaseComplete " + ITEM, sent.get(1));
		assertBackToMain(activity);
	}

	@Test
	public void paidPurchaseWithRefusedReceiptFails() throws Exception {
		ReceiptServer server = new ReceiptServer();
		System.setProperty("tstore.verify.url", server.url());
		paid();
		// Pairs of server answer and expected Unity text. A null answer keeps the server's default
		// refusal (status 9).
		String[] cases = { null, "전자영수증 검증 실패", "{\"status\":9,\"detail\":\"9100\"}", "구매를 취소하였습니다." };
		for (int i = 0; i < cases.length; i += 2) {
			if (cases[i] != null)
				server.answer = cases[i];
			PlugInInAppBilling_TStoreActivity activity = start();
			awaitReceipt(activity);
			assertEquals(List.of("AndroidManager OnFailFromTStore " + cases[i + 1]), unity());
			assertBackToMain(activity);
		}
		// One server serves both cases, so it stops only after the loop.
		server.stop();
	}

	@Test
	public void commandAnswerReachesUnity() {
		PlugInInAppBilling_TStoreActivity activity = start();
		// Drops the unpaid failure logged at launch, so only the command's answer is counted.
		ShadowLog.clear();
		assertEquals(0, activity.CommandRequest(APP, ITEM, "request_purchase_history", 0));
		// CommandRequest returns before the answer arrives; idling delivers it.
		shadowOf(getMainLooper()).idle();
		List<String> sent = unity();
		assertEquals(1, sent.size());
		// The message holds the request JSON after "From:" and the parsed Response text after
		// "To:".
		assertTrue(sent.get(0), sent.get(0).startsWith(
				"AndroidManager CommandComplete onResponse() \nFrom:{\"method\":\"request_purchase_history\""));
		assertTrue(sent.get(0), sent.get(0).contains("To:Response [result=Result [code=0000"));
	}

	@Test
	public void requestsFollowThePluginFormat() throws Exception {
		JSONObject payment = new JSONObject(new PaymentRequestUtil().makePaymentRequest(APP, ITEM, "", "", ""));
		assertEquals("purchase", payment.getString("method"));
		assertEquals(ITEM, payment.getJSONObject("param").getJSONArray("product_id").getString(0));
		CommandRequestUtil command = new CommandRequestUtil();
		// cancel_flag 0 leaves out action, and 1 adds it.
		assertFalse(new JSONObject(command.makeCommandRequest(APP, ITEM, "m", 0)).getJSONObject("param").has("action"));
		assertEquals("cancel_subscription", new JSONObject(command.makeCommandRequest(APP, ITEM, "m", 1))
				.getJSONObject("param").getString("action"));
	}
}
