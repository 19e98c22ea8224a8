// Stand-in for T store's in-app billing plug-in (a billing service, not rebuilt).
// It answers unpaid: a payment gets result code "9100"; a command gets its method back with code "0000"
// and nothing bought. Only a test's own call may set paymentAnswer to another text.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

	public static final String UNPAID = "{\"method\":\"purchase\",\"result\":{\"code\":\"9100\"}}";
	public static String paymentAnswer = UNPAID;

	private static int requests;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqid, String errcode, String errmsg);
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	public Bundle sendPaymentRequest(String request, RequestCallback callback) {
		return answer(callback, paymentAnswer);
	}

	public Bundle sendCommandRequest(String request, RequestCallback callback) {
		try {
			JSONObject result = new JSONObject().put("code", "0000").put("count", 0);
			String method = new JSONObject(request).getString("method");
			return answer(callback, new JSONObject().put("method", method).put("result", result).toString());
		} catch (JSONException e) {
			return null;
		}
	}

	private Bundle answer(final RequestCallback callback, final String text) {
		handler.post(() -> callback.onResponse(new IapResponse(text)));
		Bundle req = new Bundle();
		req.putString("req.id", "req-" + ++requests);
		return req;
	}
}
