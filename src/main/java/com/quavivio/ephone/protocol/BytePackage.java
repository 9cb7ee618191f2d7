package com.quavivio.ephone.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every packet: pack() writes big-endian fields into dos and reads them back from bos.
 * close() ends the streams and starts fresh ones, so the next pack() begins empty.
 */
public abstract class BytePackage implements IBytePackage {
	protected ByteArrayOutputStream bos = new ByteArrayOutputStream();
	protected DataOutputStream dos = new DataOutputStream(bos);

	protected void close() throws IOException {
		dos.close();
		bos.close();
		bos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bos);
	}
}
