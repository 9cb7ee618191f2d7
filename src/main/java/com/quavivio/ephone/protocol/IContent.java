/*
 * Marker type for the body that a Protocol frame writes after its header.
 */
package com.quavivio.ephone.protocol;

public interface IContent extends IBytePackage {

}
