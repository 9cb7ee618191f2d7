/*
 * Builds an ArrayList of VerifyMessage entries from the reply's "data" array and keeps it in the
 * inherited data field for getMessages.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesJSONResponse extends JSONResponse {
	public GetMessagesJSONResponse(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		JSONArray array = jsonObj.has("data")?jsonObj.getJSONArray("data"):null;
		ArrayList<VerifyMessage> arrayList = new ArrayList<VerifyMessage>();
		if(array != null){
			for(int i = 0; i < array.length(); i++){
				// A failure on one element is printed and that element is skipped; with no "data"
				// key the stored list is simply empty.
				try{
					JSONObject jo = array.getJSONObject(i);
					VerifyMessage message = VerifyMessage.parse(jo);
					arrayList.add(message);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		data = arrayList;
	}
	
	public ArrayList<VerifyMessage> getMessages(){
		ArrayList<VerifyMessage> msgList = null;
		try{
			msgList = (ArrayList<VerifyMessage>)data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return msgList;
	}
	
}
