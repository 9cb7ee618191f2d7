/*
 * Keeps a map from message id to client code, with add, lookup and remove operations.
 */
package com.quavivio.ephone.service;

import java.util.HashMap;
import java.util.Map;

public class ClientHandler {
	
	Map<Integer, Integer> mClientMap = new HashMap<Integer, Integer>();
	
	public void addClient(int messageId, int clientCode) {
		mClientMap.put(messageId, clientCode);
	}
	
	public int getClient(int messageId) {
		Integer clientId = mClientMap.get(messageId);
		// An unknown or removed id yields 0 instead of null.
		return clientId == null ? 0 : clientId;
	}
	
	public void removeClient(int messageId) {
		mClientMap.remove(messageId);
	}
}
