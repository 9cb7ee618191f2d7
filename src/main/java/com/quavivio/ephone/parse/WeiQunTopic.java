/*
 * A topic's id and name; toString returns the name, which may be null.
 */
package com.quavivio.ephone.parse;

import java.io.Serializable;

public class WeiQunTopic implements Serializable {
	public String id;
	public String name;
	
	@Override
	public String toString() {
		return name;
	}
}
