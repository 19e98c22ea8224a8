// Stand-in for T store's in-app billing plug-in: the text of one answer.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

	private final String content;

	public IapResponse(String content) {
		this.content = content;
	}

	public int getContentLength() {
		return content.getBytes(StandardCharsets.UTF_8).length;
	}

	public String getContentToString() {
		return content;
	}
}
