/*
 * Network response carrying a list of users and a user id next to the inherited result fields.
 */
package com.quavivio.ephone.bean;

import java.util.ArrayList;

/**
 * 在查询对象时返回的对象所有信息
 */
public class UserList extends General {

    private static final long serialVersionUID = -318781017107620350L;
    public String userID;
    public ArrayList<User> userList;
}
