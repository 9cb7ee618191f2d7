/*
 * Collects the id and name of each element of the reply's "data" array into the public topics
 * list, which starts empty and is never null.
 */
package com.quavivio.ephone.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWeiQunTopicJSONResponse extends JSONResponse {

	public int qid;
	public List<WeiQunTopic> topics = new ArrayList<WeiQunTopic>();
	
	public GetWeiQunTopicJSONResponse(JSONObject jsonObj)throws JSONException{
		super(jsonObj);
			// This local array hides the inherited data field, which is left unchanged;
			// optJSONArray gives null when the key is missing or is not an array.
			JSONArray data = jsonObj.optJSONArray("data");
			if(data == null){
				return;
			}
			int size = data.length();
			for(int i=0;i<size;i++){
				JSONObject obj = data.getJSONObject(i);
				WeiQunTopic topic = new WeiQunTopic();
				topic.id = obj.optString("id");
				topic.name = obj.optString("name");
				topics.add(topic);
			}
	}

	public GetWeiQunTopicJSONResponse() {
		super();
	}
	
}
