package com.jalbevel.monsterfield;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: does the game's part and no more. It starts the activity with the extras from -D properties,
// then calls CommandRequest with -Dmethod, and prints what reached Unity and which activity came next.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		String appId = System.getProperty("recvAppID", "OA00000001");
		String item = System.getProperty("recvBuyItem", "0910000001");
		Intent intent = new Intent().putExtra("recvAppID", appId).putExtra("recvBuyItem", item)
				.putExtra("recvPayload", System.getProperty("recvPayload", ""))
				.putExtra("recvUUID", System.getProperty("recvUUID", ""));
		PlugInInAppBilling_TStoreActivity activity = Robolectric
				.buildActivity(PlugInInAppBilling_TStoreActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
		String method = System.getProperty("method", "request_product_info");
		System.out.println("CommandRequest: " + activity.CommandRequest(appId, item, method, 0));
		shadowOf(getMainLooper()).idle();
	}
}
