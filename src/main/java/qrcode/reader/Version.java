/*
 * Holds the 30 ECC 200 sizes: 24 square symbols from 10×10 to 144×144, then 6 rectangular ones.
 * forDimensions rejects odd sizes first and then searches the table for an exact height and width
 * pair. The getters expose the region size and codeword total of the match. For example,
 * forDimensions(32, 32) returns the entry with 14×14 regions and 98 codewords. 32 = 2 × (14 + 2),
 * so that symbol is laid out as 2 × 2 data regions.
 */
package qrcode.reader;

import com.google.zxing.FormatException;

/**
 * The ECC 200 DataMatrix symbol sizes: symbol rows and columns, the size of one data region and
 * the total number of codewords (data and error correction).
 */
final class Version {

    /**
     * Constructor order is height, width, blockHeight, blockWidth, totalCodewords. Each height and
     * width pair appears once, so the search below has at most one match. The rectangular entries
     * list the smaller side first as height, for example 8 × 18.
     */
    private static final Version[] VERSIONS = {
            new Version(10, 10, 8, 8, 8), new Version(12, 12, 10, 10, 12),
            new Version(14, 14, 12, 12, 18), new Version(16, 16, 14, 14, 24),
            new Version(18, 18, 16, 16, 32), new Version(20, 20, 18, 18, 40),
            new Version(22, 22, 20, 20, 50), new Version(24, 24, 22, 22, 60),
            new Version(26, 26, 24, 24, 72), new Version(32, 32, 14, 14, 98),
            new Version(36, 36, 16, 16, 128), new Version(40, 40, 18, 18, 162),
            new Version(44, 44, 20, 20, 200), new Version(48, 48, 22, 22, 242),
            new Version(52, 52, 24, 24, 288), new Version(64, 64, 14, 14, 392),
            new Version(72, 72, 16, 16, 512), new Version(80, 80, 18, 18, 648),
            new Version(88, 88, 20, 20, 800), new Version(96, 96, 22, 22, 968),
            new Version(104, 104, 24, 24, 1152), new Version(120, 120, 18, 18, 1458),
            new Version(132, 132, 20, 20, 1800), new Version(144, 144, 22, 22, 2178),
            new Version(8, 18, 6, 16, 12), new Version(8, 32, 6, 14, 21),
            new Version(12, 26, 10, 24, 30), new Version(12, 36, 10, 16, 40),
            new Version(16, 36, 14, 16, 56), new Version(16, 48, 14, 22, 77)
    };

    private final int height;
    private final int width;
    private final int blockHeight;
    private final int blockWidth;
    private final int totalCodewords;

    private Version(int height, int width, int blockHeight, int blockWidth, int totalCodewords) {
        this.height = height;
        this.width = width;
        this.blockHeight = blockHeight;
        this.blockWidth = blockWidth;
        this.totalCodewords = totalCodewords;
    }

    /**
     * The version of a symbol with these rows and columns; an odd or unknown size is a
     * FormatException.
     */
    static Version forDimensions(int height, int width) throws FormatException {
        // A set low bit means an odd size. For example, 11×11 is refused here before the table is
        // searched.
        if ((height & 0x01) != 0 || (width & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }
        // Height and width are compared in order, so forDimensions(8, 18) finds a rectangular
        // entry but forDimensions(18, 8) does not.
        for (Version version : VERSIONS) {
            if (version.height == height && version.width == width) {
                return version;
            }
        }
        // Reached for an even size that is not in the table, such as 28×28, or for a rectangle
        // given with its sides swapped.
        throw FormatException.getFormatInstance();
    }

    int getHeight() {
        return height;
    }

    int getWidth() {
        return width;
    }

    int getBlockHeight() {
        return blockHeight;
    }

    int getBlockWidth() {
        return blockWidth;
    }

    int getTotalCodewords() {
        return totalCodewords;
    }
}
