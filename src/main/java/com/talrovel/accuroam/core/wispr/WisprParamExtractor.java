package com.talrovel.accuroam.core.wispr;

public class WisprParamExtractor {

	public WisprParamExtractor() { }

	public String extractGatewayParams(String content) {

		int paramStart				= content.indexOf("<WISPAccessGatewayParam");
		int closeTag				= content.indexOf("</WISPAccessGatewayParam>",paramStart);
		// a missing closing tag must not yield a bogus end index
		int paramEnd				= closeTag > -1 ? closeTag+"WISPAccessGatewayParam".length()+3 : -1;

		String params				= null;
		// Returns null when either the opening or the closing tag is missing.
		if((paramStart>-1)&&(paramEnd>-1)) {
			params = new String(content.substring(paramStart,paramEnd));

			// Bare ampersands are escaped only if no "&amp;" appears. Content that mixes both
			// forms is left unchanged.
			if(!params.contains("&amp;") && params.contains("&")) {
				params = params.replaceAll("&", "&amp;");
			}
		}

		return params;
	}
	
}
