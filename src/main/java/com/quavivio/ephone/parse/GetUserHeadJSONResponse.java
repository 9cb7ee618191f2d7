/*
 * A response type declaring two private string fields and no methods.
 */
package com.quavivio.ephone.parse;

public class GetUserHeadJSONResponse extends JSONResponse {
	private String userID;
	private String userHead;
}
