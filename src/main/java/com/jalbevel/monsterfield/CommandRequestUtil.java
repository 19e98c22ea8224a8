/*
 * Builds the JSON text of a plug-in command, with the method at the top level and appid plus a
 * one-element product_id array under param; any non-zero cancel_flag adds a cancel_subscription
 * action.
 */
package com.jalbevel.monsterfield;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 쿼리(커맨드) 요청 JSON 만들기
public class CommandRequestUtil {

	public String makeCommandRequest(String appid, String productid, String method, int cancel_flag) {
		try {
			JSONObject param = new JSONObject();
			param.put("appid", appid);
			param.put("product_id", new JSONArray().put(productid));
			if (cancel_flag != 0)
				param.put("action", "cancel_subscription");
			return new JSONObject().put("method", method).put("param", param).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null when building fails, so the result can't be sent as is.
			return null;
		}
	}
}
