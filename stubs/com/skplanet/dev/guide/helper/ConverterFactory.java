// Stand-in for T store's sample helper library: parses the plug-in's and the receipt server's JSON with Gson.
package com.skplanet.dev.guide.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;

public class ConverterFactory {

	private static final Converter CONVERTER = new Converter();

	public static Converter getConverter() {
		return CONVERTER;
	}

	public static class Converter {
		private final Gson gson = new Gson();

		public Response fromJson(String json) {
			return parse(json, Response.class);
		}

		public VerifyReceipt fromJson2VerifyReceipt(String json) {
			return parse(json, VerifyReceipt.class);
		}

		// null for text that is not such JSON
		private <T> T parse(String json, Class<T> type) {
			try {
				return gson.fromJson(json, type);
			} catch (JsonParseException e) {
				return null;
			}
		}
	}
}
