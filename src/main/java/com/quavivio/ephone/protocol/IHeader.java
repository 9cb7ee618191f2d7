/*
 * Marker type for the part that a Protocol frame writes before its content.
 */
package com.quavivio.ephone.protocol;

public interface IHeader extends IBytePackage {

}
