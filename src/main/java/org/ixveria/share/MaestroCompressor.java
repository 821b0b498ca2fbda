package org.ixveria.share;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads data that a client compressed with GZIP, the format Helper.zipCompress writes.
 */
public class MaestroCompressor {

	public static byte[] decompress(byte[] data) throws Exception {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}
}
