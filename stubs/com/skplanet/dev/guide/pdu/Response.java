// Stand-in for T store's sample helper library: the plug-in's answer, as parsed.
package com.skplanet.dev.guide.pdu;

public class Response {

	public Result result;

	public static class Result {
		public String code;
		public String txid;
		public String receipt;

		@Override
		public String toString() {
			return "Result [code=" + code + ", txid=" + txid + ", receipt=" + receipt + "]";
		}
	}

	@Override
	public String toString() {
		return "Response [result=" + result + "]";
	}
}
