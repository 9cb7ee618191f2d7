/*
 * Lets any point type expose its latitude and longitude as doubles.
 */
package com.quavivio.ephone.parse;

public interface IPathPoint {
	public double getLat();
	public double getLng();
}
