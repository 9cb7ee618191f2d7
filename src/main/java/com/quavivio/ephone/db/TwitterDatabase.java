package com.quavivio.ephone.db;

import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;

import java.util.ArrayList;

/**
 * Stores twitter lists and reads them back for a given userID and type value.
 */
public interface TwitterDatabase {

	public void initCacheTwitterList(TwitterList twitterList);

	public void cacheTwitterList(TwitterList twitterList);

	public void updateTwitter(Twitter twitter);

	public ArrayList<Twitter> queryTwitterList(String userID, int type);
}
