/*
 * Builds a PNG file in memory from 8-bit palette indices and decodes it into an Image. encodePng
 * sizes the shared static buffer, fills the CRC table, then appends the header, IHDR, PLTE, an
 * optional tRNS, an IDAT holding uncompressed zlib data, and IEND. writeInt and writeChunkCrc both
 * advance the shared static offset. All state is static, so calls must not overlap.
 */
import javax.microedition.lcdui.Image;

public final class PngEncoder {
    public static final byte[] pngHeader
            = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
               0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
               0, 0, 0, 0, 8, 3, 0, 0, 0};

    public static final byte[] pngFooter
            = {0, 0, 0, 0, 73, 69, 78, 68,
               -82, 66, 96, -126};

    public static int[] crcTable
            = new int[256];

    public static int i;
    public static int crc;
    public static int n;
    public static int m;
    public static int length;
    public static int adlerOffset;

    public static int offset, crcOffset;

    public static byte[] buffer;

    public static final Image encodePng(int w, int h, int palCount, byte[] data,
            byte[] pal, int transparentCol,
            int palOffset, int dataOffset) {
        // calculate the PNG file size
        length = (w + 1) * h;
        // Each row is one filter byte plus w indices, so w=10, h=4 gives length 44; fixed overhead
        // adds 80 and each palette entry adds 3.
        i = length + 80 + 3 * palCount;
        if (transparentCol > -1) {
            i += 13 + transparentCol;
        }
        buffer = new byte[i];

        // initialize the CRC table
        i = 256;
        while (i != 0) {
            n = 9;
            crc = --i;
            // n starts at 9, so each entry gets eight shift-and-xor rounds.
            while (--n != 0) {
                if ((crc & 1) != 0) {
                    crc = 0xEDB88320 ^ (crc >>> 1);
                    continue;
                }
                crc >>>= 1;
            }
            crcTable[i] = crc;

        }

        // write the PNG header
        i = 29;
        while (i != 0) {
            // The left index is evaluated first, so pngHeader is read at the already decremented
            // i, copying indices 28 down to 0.
            buffer[--i] = pngHeader[i];
        }
        // Only the low byte of the width and height is stored, so sizes above 255 cannot be
        // expressed.
        buffer[16 + 3] = (byte) w;
        buffer[20 + 3] = (byte) h;
        offset = 29;

        // finish the IHDR chunk with its CRC
        crcOffset = 12;
        // writeChunkCrc covers crcOffset up to offset, so the CRC spans the chunk type and data
        // but not the length field.
        writeChunkCrc();

        // write the PLTE chunk
        writeInt(palCount * 3);
        crcOffset = offset;
        writeInt(0x504c5445);
        for (i = 0; i < palCount * 3; i++) {
            buffer[offset++] = pal[i + palOffset];
        }
        writeChunkCrc();

        // write the tRNS chunk
        if (transparentCol > -1) {
            writeInt(transparentCol + 1);
            crcOffset = offset;
            writeInt(0x74524e53);
            // Entries below transparentCol get alpha 255 and entry transparentCol gets 0, matching
            // the length transparentCol+1.
            for (i = transparentCol; i != 0; i--) {
                buffer[offset++] = (byte) 255;
            }
            buffer[offset++] = (byte) 0;
            writeChunkCrc();
        }

        // write the IDAT chunk
        writeInt((length + 11));
        crcOffset = offset;
        writeInt(0x49444154);
        // The 11 in the IDAT length counts these seven bytes plus the four Adler-32 bytes.
        buffer[offset++] = (byte) 120;
        buffer[offset++] = (byte) -38;
        buffer[offset++] = (byte) 1;
        buffer[offset++] = (byte) (length & 0xFF);
        buffer[offset++] = (byte) (length >>> 8 & 0xFF);
        // These two bytes are the ones' complement of the two length bytes.
        buffer[offset] = (byte) ~buffer[offset - 2];
        offset++;
        buffer[offset] = (byte) ~buffer[offset - 2];
        offset++;
        adlerOffset = offset;
        m = h;
        while (m != 0) {
            buffer[offset++] = 0;
            crc = w;
            while (crc != 0) {
                buffer[offset++] = data[dataOffset++];
                crc--;
            }
            m--;
        }
        // Adler-32 checksum of the uncompressed data
        n = 1;
        while (length != 0) {
            n += buffer[adlerOffset++] & 0xFF;
            // m needs no reset here because the row loop left it at 0.
            m += n;
            n %= 65521;
            m %= 65521;
            length--;
        }
        // Both sums are written big-endian, m first and then n.
        buffer[offset++] = (byte) (m >> 8 & 0xFF);
        buffer[offset++] = (byte) (m & 0xFF);
        buffer[offset++] = (byte) (n >> 8 & 0xFF);
        buffer[offset++] = (byte) (n & 0xFF);
        writeChunkCrc();

        // write the IEND chunk
        i = 0;
        while (i != 12) {
            buffer[offset++] = pngFooter[i];
            i++;
        }

        return Image.createImage(buffer, 0, offset);
    }

    public static final void writeInt(long val) {
        int i = 4;
        while (i != 0) {
            // Writes most significant byte first.
            buffer[offset++] = (byte) (val >>> 8 * --i & 0xFF);
        }
    }

    public static final void writeChunkCrc() {
        crc = -1;
        while (crcOffset != offset) {
            crc = crcTable[(crc ^ buffer[crcOffset++]) & 0xFF] ^ crc >>> 8;
        }
        writeInt(~crc & 0xFFFFFFFFL);
    }
}
