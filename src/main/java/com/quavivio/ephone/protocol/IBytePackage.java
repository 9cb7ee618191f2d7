/*
 * Contract for encodable parts: pack returns their bytes and length returns their byte count.
 */
package com.quavivio.ephone.protocol;

import java.io.IOException;

public interface IBytePackage {

	byte[] pack() throws IOException;

	int length();
}
