/*
 * Holds the protocol numbers that requests and responses share, and maps a received frame to its
 * decoder. The caller passes the raw frame together with its protocol number, and the matching
 * constructor parses the bytes at once.
 */
package com.quavivio.ephone.protocol3537;

public final class ResponseFactory {
	public static final int REGIST_PROTOCOL = 0xa0;// registration
	public static final int LOGIN_PROTOCOL = 0xa1;// login
	public static final int HEART_BEAT_PROTOCOL = 0xb7;// send heart beat
	public static final int UPLOAD_IMAGE_PROTOCOL = 0xa6;// upload image info
    public static final int UPLOAD_IMAGE_DATA_PROTOCOL = 0xa7;//send image data
	public static final int UPLOAD_LOCATION_PROTOCOL = 0xb0;//send gps and lbs data
	public static final int PUSH_MESSAGE_PROTOCOL = 0xc1;//pushed message
	public static final int PUSH_MESSAGE_ACK_PROTOCOL = 0xc2;//pushed message ack
	public static final int GET_SERVER_TIME = 0x4e;//get server time
	
	public static Response create(byte[] cotent, int protocolNo){
		Response pResponse;
		switch (protocolNo) {
		case REGIST_PROTOCOL:
			pResponse = new RegistResponse(cotent);
			break;
		case LOGIN_PROTOCOL:
			pResponse = new LoginResponse(cotent);
			break;
		// Heartbeat replies are read with the base Response, which parses only the 7-byte header.
		case HEART_BEAT_PROTOCOL:
			pResponse = new Response(cotent);
			break;
		case UPLOAD_IMAGE_PROTOCOL:
			pResponse = new UploadImageResponse(cotent);
			break;
		case UPLOAD_IMAGE_DATA_PROTOCOL:
			pResponse = new UploadImageDataResponse(cotent);
			break;
		case UPLOAD_LOCATION_PROTOCOL:
			pResponse = new UploadGPSLBSResponse(cotent);
			break;
		case PUSH_MESSAGE_PROTOCOL:
			pResponse = new PushMessageResponse(cotent);
			break;
		case GET_SERVER_TIME:
			pResponse = new GetServerTimeResponse(cotent);
			break;
		// An unknown number throws RuntimeException, so callers must catch it or filter out frames
		// they do not expect.
		default:
			throw new RuntimeException("no such protocol:" + protocolNo);
		}
		return pResponse;	
		
	}
}
