/*
 * Builds the JSON text of a purchase request, with method fixed to "purchase" and param holding
 * appid, pid wrapped in a one-element product_id array, productName, tid and bpinfo, and returns
 * null if building throws.
 */
package com.jalbevel.monsterfield;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 결제 요청 JSON 만들기
public class PaymentRequestUtil {

	public String makePaymentRequest(String appid, String pid, String productName, String tid, String bpinfo) {
		try {
			JSONObject param = new JSONObject();
			param.put("appid", appid);
			param.put("product_id", new JSONArray().put(pid));
			param.put("product_name", productName);
			param.put("tid", tid);
			param.put("bpinfo", bpinfo);
			return new JSONObject().put("method", "purchase").put("param", param).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
