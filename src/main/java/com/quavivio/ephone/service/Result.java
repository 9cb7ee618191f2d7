/*
 * Serializable carrier for a request type, two int arguments and an object payload.
 */
package com.quavivio.ephone.service;

import java.io.Serializable;

public class Result implements Serializable {
	public int requestType;
	public int arg1;
	public int arg2;
	public Object obj;
}
