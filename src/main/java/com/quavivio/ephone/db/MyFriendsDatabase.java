/*
 * Contract for a local cache of friend users grouped by the owning account's userID, with
 * whole-list replacement, single add or remove, and lookup.
 */
package com.quavivio.ephone.db;

import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;

import java.util.ArrayList;

public interface MyFriendsDatabase {

	public void cacheMyFriends(UserList userList);

	public void addFriend(User user);

	public void removeFriend(User user);

	public User getFriend(String userID, String uid);

	public ArrayList<User> queryMyFriends(String userID);
}
