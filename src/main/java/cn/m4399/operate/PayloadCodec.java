/*
 * Writes each segment as a five-digit, zero-padded decimal length followed by its bytes. encode
 * always writes the sign first. With encryption on, it writes the session key as an RSA-encrypted
 * middle segment, then the data encrypted with that key. decode reads the sign and then the next
 * segment. It decrypts that segment with this instance's key when encryption is on and
 * decompresses it when the payload says it is compressed. Decoding therefore needs the same
 * instance that produced the key. Errors met while parsing are swallowed, and null is returned
 * only when nothing was read.
 */
package cn.m4399.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Locale;

/**
 * Packs a pair of text segments into length-prefixed binary form, optionally compressing
 * and encrypting the data segment, and unpacks it again.
 */
public final class PayloadCodec {
	private boolean encrypted;
	/**
	 * Generated once per instance; encode sends it RSA-encrypted and decode reuses it, so both
	 * directions share one key for the codec's lifetime.
	 */
	private String key;

	public PayloadCodec(boolean encrypted) {
		this.encrypted = encrypted;
		key = SessionKeys.generate();
	}

	private static byte[] encodeWithKey(String text, String key) {
		return RsaEncrypter.encrypt(text, key);
	}

	private static byte[] encryptSegment(String key, byte[] segment) {
		return KeyedCipher.encrypt(key, segment);
	}

	private static byte[] decryptSegment(String key, byte[] segment) {
		return KeyedCipher.decrypt(key, segment);
	}

	/**
	 * Returns null for zero segments, or when a write fails, because data keeps its initial null.
	 */
	private static byte[] packSegments(byte[]... segments) {
		if (segments.length == 0) {
			return null;
		}

		byte[] data = null;
		ByteArrayOutputStream stream = null;
		DataOutputStream dos = null;
		try {
			stream = new ByteArrayOutputStream();
			dos = new DataOutputStream(stream);
			for (int i = 0; i < segments.length; i++) {
				int segLen = segments[i].length;
				// The length header is written before the bytes; a 42-byte segment gets "00042". A
				// length above 99999 prints more than five digits, while decode always reads
				// exactly five.
				dos.write(formatLength(segLen).getBytes());
				dos.write(segments[i]);
			}
			dos.flush();
			data = stream.toByteArray();
		} catch (Exception ignored) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception ignored) {
			}
		}

		return data;
	}

	private static String formatLength(int length) {
		return String.format(Locale.getDefault(), "%05d", length);
	}

	private static int parseLength(String field) {
		return Integer.parseInt(field);
	}

	public final BinaryPayload encode(TextPayload payload, boolean compress) {
		// Prepare the original pair of segments.
		byte[] segSign = payload.sign.getBytes();
		byte[] segData = payload.data.getBytes();
		// If compression throws, the data is sent uncompressed and the flag is cleared, so the
		// payload does not claim compression that did not happen.
		if (compress) {
			try {
				segData = Compressor.compress(segData);
			} catch (Exception ignored) {
				compress = false;
			}
		}

		// Pack segments.
		byte[] packedData;
		if (encrypted) {
			byte[] encryptedKey = RsaEncrypter.encrypt(key, CryptoKeys.PUBLIC_KEY);
			byte[] encData = KeyedCipher.encrypt(key, segData);
			packedData = PayloadCodec.packSegments(segSign, encryptedKey, encData);
		} else {
			packedData = PayloadCodec.packSegments(segSign, segData);
		}

		return new BinaryPayload(compress, packedData);
	}

	public final TextPayload decode(BinaryPayload payload) {
		ByteArrayInputStream stream = null;
		try {
			String sign = null;
			String data = null;

			stream = new ByteArrayInputStream(payload.data);
			try {
				// Segment 1
				byte[] header = new byte[5];
				stream.read(header);
				// A header that is not a number throws here and ends parsing with nothing read, so
				// decode returns null.
				int segLen = Integer.parseInt(new String(header));
				byte[] segSign = new byte[segLen];
				stream.read(segSign);
				sign = new String(segSign);

				// Segment 2.
				header = new byte[5];
				stream.read(header);
				segLen = Integer.parseInt(new String(header));
				// A header of "00000" leaves data null while the sign is still kept.
				if (segLen > 0) {
					byte[] segData = new byte[segLen];
					stream.read(segData);
					if (encrypted) {
						segData = KeyedCipher.decrypt(key, segData);
					}
					if (payload.compressed) {
						segData = Compressor.decompress(segData);
					}
					data = new String(segData);
				}
			} catch (Exception ignored) {
			}

			// A failure partway through keeps what was read, for example a valid sign with a
			// failed data step gives a payload with null data.
			return (sign == null && data == null) ? null : new TextPayload(sign, data);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
