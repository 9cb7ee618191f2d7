package com.quavivio.ephone.db;

import com.quavivio.ephone.bean.AccessToken;

/**
 * 数据库操作接口
 * 
 */
public interface WeiboDatabase {
    /******************************** access_token_table *********************************************/
    
    /**
     * add access_token_table item
     * 
     * @param accessToken add accessToken
     */
    void addAccessToken(AccessToken accessToken);

    /**
     * get access_token_table item
     * 
     * @param userID login userID
     * @param type access token type
     * @return accessToken
     */
    AccessToken getAccessToken(String userID, String type);

    /**
     * update access_token_table item
     * 
     * @param accessToken update accessToken
     */
    void updateAccessToken(AccessToken accessToken);

    /**
     * delete access_token_table item
     * 
     * @param userID login userID
     * @param type access token type
     */
    void removeAccessToken(String userID, String type);

}
