import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedAssets {

	public static final Class runtimeClass = Runtime.getRuntime().getClass();

	public static InputStream stream;

	public static int frameCount;
	public static int paletteCount;
	public static int blobCount;

	public static int[] frameOffsets;
	public static int[] paletteOffsets;
	public static int[] blobOffsets;

	public static byte[] frameInfo;
	public static byte[] paletteInfo;
	public static byte[] blobInfo;

	public static byte[] data;

	public static final void clear() {
		data = null;
		frameOffsets = null;
		paletteOffsets = null;
		blobOffsets = null;
		frameInfo = null;
		paletteInfo = null;
		blobInfo = null;
		System.gc();
	}

	/**
	 * Resource layout: a count byte then 3 bytes per frame, a count byte then 2 bytes per
	 * palette (colour count, transparent index or 255 for none), a count byte then 2 bytes per
	 * blob, then all payloads in that order.
	 */
	public static final void load(final String name) {
		int offset = 0;
		final byte a1[] = new byte[1];

		try {
			stream = runtimeClass.getResourceAsStream("/" + name);
			// A read may return fewer bytes than asked for; readFully reads on to the end of each
			// part.
			final DataInputStream in = new DataInputStream(stream);
			stream.read(a1, 0, 1);
			frameCount = a1[0] & 255;
			frameInfo = new byte[frameCount * 3];
			frameOffsets = new int[frameCount];
			in.readFully(frameInfo);
			stream.read(a1, 0, 1);
			paletteCount = a1[0] & 255;
			paletteInfo = new byte[paletteCount << 1];
			paletteOffsets = new int[paletteCount];
			in.readFully(paletteInfo);
			stream.read(a1, 0, 1);
			blobCount = a1[0] & 255;
			blobInfo = new byte[blobCount << 1];
			blobOffsets = new int[blobCount];
			in.readFully(blobInfo);

			// Offsets are running sums: frames of 16x8 and 4x4 start at 0 and 128, and the palette
			// payloads then begin at 144.
			for (int i = 0; i != frameCount; i++) {
				frameOffsets[i] = offset;
				offset += (frameInfo[i * 3] & 255) * (frameInfo[i * 3 + 1] & 255);
			}

			for (int i = 0; i != paletteCount; i++) {
				paletteOffsets[i] = offset;
				offset += (paletteInfo[i << 1] & 255) * 3;
			}

			for (int i = 0; i != blobCount; i++) {
				blobOffsets[i] = offset;
				// Blob length is two bytes, low byte first: 0x10, 0x01 gives 272.
				offset += (blobInfo[i << 1] & 255) + ((blobInfo[(i << 1) + 1] & 255) << 8);
			}

			data = new byte[offset];
			in.readFully(data);
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Each decode returns a new array holding one payload; the index must be below the matching
	 * count.
	 */
	public static final byte[] decodePalette(int idx) {
		final byte b[] = new byte[(paletteInfo[idx << 1] & 255) * 3];
		int i = paletteOffsets[idx] + b.length;
		int j = b.length;
		while (j != 0) {
			b[--j] = data[--i];
		}
		return b;
	}

	public static final byte[] decodeFrame(int idx) {
		final byte b[] = new byte[(frameInfo[idx * 3] & 255) * (frameInfo[idx * 3 + 1] & 255)];
		int i = frameOffsets[idx] + b.length;
		int j = b.length;
		while (j != 0) {
			b[--j] = data[--i];
		}
		return b;
	}

	public static final byte[] decodeBlob(int idx) {
		final byte b[] = new byte[(blobInfo[idx << 1] & 255) + ((blobInfo[(idx << 1) + 1] & 255) << 8)];
		int i = blobOffsets[idx] + b.length;
		int j = b.length;
		while (j != 0) {
			b[--j] = data[--i];
		}
		return b;
	}

	public static final Image createFrameImage(int frameIdx) {
		final int fi = frameIdx * 3;
		final int pi = frameInfo[fi + 2] & 255;
		// A transparent index of 255 (none) is passed on as -1.
		final int transparent = paletteInfo[(pi << 1) + 1] & 255;
		return PngEncoder.encodePng(frameInfo[fi] & 255, frameInfo[fi + 1] & 255, paletteInfo[pi << 1] & 255, decodeFrame(frameIdx), decodePalette(pi), transparent == 255 ? -1 : transparent, 0, 0);
	}
}
