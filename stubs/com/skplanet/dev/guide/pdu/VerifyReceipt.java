// Stand-in for T store's sample helper library: the receipt server's verdict, as parsed.
package com.skplanet.dev.guide.pdu;

public class VerifyReceipt {

	public int status;
	public String detail;
}
