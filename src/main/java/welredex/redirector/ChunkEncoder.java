/*
 * Builds HTTP chunked transfer-coding frames: the payload length in hex and CRLF, then the
 * payload, then CRLF, plus the zero-length last chunk. The slice form copies its bytes and hands
 * them to the whole-array form. That form sizes one output array and fills it in three copyBytes
 * passes, returning null if any pass fails.
 */
package welredex.redirector;

public class ChunkEncoder {
	private static final String EOL = "\r\n";

	static private String createChunkLength(int length) {
		String chunkLength;
		try {
			chunkLength = Integer.toHexString(length) + EOL;
		} catch (Exception e) {
			return null;
		}
		return chunkLength;
	}

	static public byte[] createChunk(byte[] byte_array) {
		int pos = 0;
		byte[] chunk;
		String str = "";
		int n = 0;

		str = createChunkLength(byte_array.length);
		if (str == null) {
			return null;
		}

		// allocate the byte array:
		chunk = new byte[str.length() + byte_array.length + EOL.length()];

		// copy the chunk length into the chunk byte array:
		n = copyBytes(chunk, str.getBytes(), pos);
		if (n < 0)
			return null;
		else
			pos = pos + n;

		// copy the byte data array into the chunk byte array:
		n = copyBytes(chunk, byte_array, pos);
		if (n < 0)
			return null;
		else
			pos = pos + n;

		// copy the EOL delimiter at the end:
		n = copyBytes(chunk, EOL.getBytes(), pos);
		if (n < 0)
			return null;
		else
			pos = pos + n;

		return chunk;
	}

	static public byte[] createChunk(byte[] data, int start, int length) {
		// The slice may cover the whole array, but no more.
		if (length > data.length)
			return null; // cannot create a chunk larger than the byte+overhead
		if (length > (data.length - start))
			return null; // not enough data to construct a chunk of this length
		byte[] byte_array = new byte[length];
		for (int i = 0; i < length; i++) {
			byte_array[i] = data[start + i];
		}
		return createChunk(byte_array);
	}

	static public String createLastChunk() {
		return "0" + EOL + EOL;
	}

	/**
	 * Returns the count copied, or -1 if to runs out of room partway, leaving the bytes already
	 * written in place.
	 */
	static private int copyBytes(byte[] to, byte[] from, int start_pos) {
		int pos = start_pos;
		int i = 0;
		try {
			for (i = 0; i < from.length; i++) {
				to[pos] = from[i];
				pos++;
			}
		} catch (Exception e) {
			return -1;
		}
		return i;
	}
}
