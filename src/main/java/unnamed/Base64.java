/*
 * Converts bytes to and from the 64-character Base64 alphabet with '=' padding. encode packs each
 * three input bytes into four six-bit table indexes. decode reverses this, mapping each character
 * back to its index with a linear search of the same table. The String helpers convert with the
 * platform default charset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Base64 encoding and decoding. */
public final class Base64 {
	private static final byte[] ALPHABET={
		'A','B','C','D','E','F','G','H',
		'I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X',
		'Y','Z','a','b','c','d','e','f',
		'g','h','i','j','k','l','m','n',
		'o','p','q','r','s','t','u','v',
		'w','x','y','z','0','1','2','3',
		'4','5','6','7','8','9','+','/'
	};

	// This class only has static methods, so no need to instantiate:
	private Base64() {}

	public static final String encodeString(String s) {
		return new String(encode(s.getBytes()));
	}

	public static final byte[] encode(byte[] data) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();

		// Leftover bytes are handled after the loop: 5 input bytes give remaining 2 and end 3.
		int remaining = data.length % 3;
		int end = data.length - remaining;
		int i;

		for (i=0; i<end; i+=3) {
			int c0 = data[i] & 0xFF;
			int c1 = data[i+1] & 0xFF;
			int c2 = data[i+2] & 0xFF;

			out.write(ALPHABET[c0 >> 2]);
			// The mask keeps c0's low two bits as bits 4 and 5, beneath which go c1's top four
			// bits.
			out.write(ALPHABET[((c0 << 4) & 0x3F) | (c1 >> 4)]);
			out.write(ALPHABET[((c1 << 2) & 0x3F) | (c2 >> 6)]);
			out.write(ALPHABET[c2 & 0x3F]);
		}

		// Tail of "Ma" (77, 97): 77>>2=19 'T', 16|6=22 'W', (97<<2)&0x3F=4 'E', then one '=',
		// giving "TWE=".
		if (remaining != 0) {
			int c0 = data[i] & 0xFF;
			out.write(ALPHABET[c0 >> 2]);
			if (remaining == 1) {
				out.write(ALPHABET[(c0 << 4) & 0x3F]);
				out.write('=');
				out.write('=');
			} else {
				int c1 = data[i+1] & 0xFF;
				out.write(ALPHABET[((c0 << 4) & 0x3F) | (c1 >> 4)]);
				out.write(ALPHABET[(c1 << 2) & 0x3F]);
				out.write('=');
			}
		}
		return out.toByteArray();
	}

	public static final String decodeString(String s) {
		return new String(decode(s.getBytes()));
	}

	public static final byte[] decode(byte[] data) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int i=0;

		while (i < data.length) {
			int c0 = alphabetIndex(data[i++]);
			int c1 = alphabetIndex(data[i++]);

			// The first byte is c0's six bits plus c1's top two bits; write keeps only the low 8
			// bits.
			out.write((c0 << 2) | (c1 >> 4));

			byte c2 = data[i++];
			byte c3 = data[i++];
			if (c2 != '=') {
				// write keeps the low 8 bits alone, which drops the bits of c1 shifted above bit 7.
				out.write((c1 << 4) | alphabetIndex(c2) >> 2);

				if (c3 != '=') {
					// The third byte is the low two bits of c2's index joined to c3's six bits.
					out.write((alphabetIndex(c2) << 6) | alphabetIndex(c3));
				}
			}
		}
		return out.toByteArray();
	}

	/** What data value does a character map to? */
	private static int alphabetIndex(byte b) {
		// A linear scan of the table; '=' and any byte not in the table give -1.
		for (int i = 0; i < ALPHABET.length; ++i) {
			if (ALPHABET[i] == b) return i;
		}
		return -1;
	}
}
