/*
 * Reads the data bytes of a two-dimensional symbol from its module grid. The constructor checks
 * the height, looks up the Version, and copies the data regions without their one-module borders
 * into mappedMatrix. It also creates an empty visitedMatrix of the same size. readCodewords then
 * walks mappedMatrix in diagonal sweeps, building each byte from an eight-module shape with
 * readUtahModule or, at special positions, with a readCorner method. Every module read passes
 * through readModule, which wraps off-grid coordinates and marks the module visited so the walk
 * skips it later; the final count must match the version's total.
 */
package qrcode.reader;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

final class CodewordReader {

    private final Version version;
    private final BitMatrix mappedMatrix;
    private final BitMatrix visitedMatrix;

    /**
     * Initializes a new instance of the {@link CodewordReader} class.
     * @param matrix
     *          The bit matrix to read.
     */
    CodewordReader(final BitMatrix matrix) throws FormatException {
        // Validate matrix dimensions
        final int dimension = matrix.getHeight();
        // Height must be even and between 8 and 144; the width is only passed on to
        // Version.forDimensions.
        if (dimension < 8 || dimension > 144 || (dimension & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }

        this.version = getVersion(matrix);
        // remapMatrix reads this.version, so version is assigned first. visitedMatrix takes the
        // mapped size because readModule indexes both matrices with the same coordinates.
        this.mappedMatrix = remapMatrix(matrix);
        this.visitedMatrix = new BitMatrix(this.mappedMatrix.getWidth(), this.mappedMatrix.getHeight());
    }

    private BitMatrix remapMatrix(BitMatrix bitMatrix) {
        // Copy the data regions into one matrix, leaving out the alignment patterns between them

        final int mappedHeight = this.version.getHeight();
        final int mappedWidth = this.version.getWidth();

        if (bitMatrix.getHeight() != mappedHeight)
            throw new IllegalArgumentException("Dimension of bitMarix must match the version size");

        final int dataRegionSizeY = this.version.getBlockHeight();
        final int dataRegionSizeX = this.version.getBlockWidth();

        final int regionCountY = mappedHeight / dataRegionSizeY;
        final int regionCountX = mappedWidth / dataRegionSizeX;

        final int sizeX = regionCountX * dataRegionSizeX;
        final int sizeY = regionCountY * dataRegionSizeY;

        // Only set modules need copying below, because a new BitMatrix starts all clear.
        BitMatrix mappedMatrix = new BitMatrix(sizeX, sizeY);

        for (int regionY = 0; regionY < regionCountY; regionY++) {

            // Blocks sit the region size plus two apart, and each region starts one module in.
            // Example: 32 rows with 14-row regions gives 32 / 14 = 2 regions, and region 1 copies
            // source rows 17 to 30 into mapped rows 14 to 27.
            final int sourceOffsetY = regionY * (dataRegionSizeY + 2) + 1;
            final int targetOffsetY = regionY * dataRegionSizeY;

            for (int regionX = 0; regionX < regionCountX; regionX++) {
                final int sourceOffsetX = regionX * (dataRegionSizeX + 2) + 1;
                final int targetOffsetX = regionX * dataRegionSizeX;

                for (int y = 0; y < dataRegionSizeY; y++) {

                    final int sourceY = sourceOffsetY + y;
                    final int targetY = targetOffsetY + y;

                    for (int x = 0; x < dataRegionSizeX; x++) {
                        final int sourceX = sourceOffsetX + x;
                        final int targetX = targetOffsetX + x;

                        boolean value = bitMatrix.get(sourceX, sourceY);
                        if (value) {
                            mappedMatrix.set(targetX, targetY);
                        }
                    }
                }
            }
        }
        return mappedMatrix;
    }

    /**
     * Each readCorner builds a byte from eight fixed modules, with the first read as the most
     * significant bit. This one reads three along the bottom row from the left, two at the right
     * end of the top row, then three down the right column.
     */
    private int readCorner1(int height, int width) {
        int currentByte = 0x00;

        currentByte = (currentByte << 1) | (readModule(height - 1, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 1, 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 1, 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(2, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(3, width - 1, height, width) ? 1 : 0);

        return currentByte;
    }

    /**
     * Reads three at the bottom of the left column, four at the right end of the top row and one
     * below the last of those.
     */
    private int readCorner2(int height, int width) {
        int currentByte = 0x00;

        currentByte = (currentByte << 1) | (readModule(height - 3, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 2, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 1, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 4, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 3, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 1, height, width) ? 1 : 0);

        return currentByte;

    }

    /**
     * Reads both bottom corners, then a block three wide and two high at the top right.
     */
    private int readCorner3(int height, int width) {
        int currentByte = 0x00;

        currentByte = (currentByte << 1) | (readModule(height - 1, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 1, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 3, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 3, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 1, height, width) ? 1 : 0);

        return currentByte;

    }

    private int readCorner4(int height, int width) {
        int currentByte = 0x00;

        currentByte = (currentByte << 1) | (readModule(height - 3, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 2, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(height - 1, 0, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(0, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(1, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(2, width - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(3, width - 1, height, width) ? 1 : 0);

        return currentByte;
    }

    /**
     * A negative row adds height and shifts the column by 4 - ((height + 4) & 7); a negative
     * column adds width and shifts the row by 4 - ((width + 4) & 7). With height 10, (14 & 7) = 6,
     * so row -1 becomes row 9 and the column moves 2 to the left.
     */
    private boolean readModule(int row, int column, int height, int width) {
        if (row < 0) {
            row += height;
            column += 4 - ((height + 4) & 0x07);
        }
        if (column < 0) {
            column += width;
            row += 4 - ((width + 4) & 0x07);
        }
        visitedMatrix.set(column, row);
        return mappedMatrix.get(column, row);

    }

    /**
     * Reads the eight modules of the shape whose bottom-right module is (row, column): two from
     * row - 2, three from row - 1 and three from row, with the first read as the most significant
     * bit.
     */
    private int readUtahModule(int row, int column, int height, int width) {

        int currentByte = 0x00;

        currentByte = (currentByte << 1) | (readModule(row - 2, column - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(row - 2, column - 1, height, width) ? 1 : 0);

        currentByte = (currentByte << 1) | (readModule(row - 1, column - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(row - 1, column - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(row - 1, column, height, width) ? 1 : 0);

        currentByte = (currentByte << 1) | (readModule(row, column - 2, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(row, column - 1, height, width) ? 1 : 0);
        currentByte = (currentByte << 1) | (readModule(row, column, height, width) ? 1 : 0);

        return currentByte;
    }

    private static Version getVersion(BitMatrix matrix) throws FormatException {
        return Version.forDimensions(matrix.getHeight(), matrix.getWidth());
    }

    Version getVersion() {
        return this.version;
    }

    /**
     * Starts at row 4, column 0. Sweeps of two rows up and two columns right alternate with sweeps
     * of two down and two left. For a 10-wide grid, the first sweep reads at (4,0), (2,2) and
     * (0,4); the read at (4,0) reaches columns -2 and -1, which readModule wraps to the right
     * edge.
     */
    byte[] readCodewords() throws FormatException {
        byte[] codewords = new byte[this.version.getTotalCodewords()];
        int offset = 0;

        int dimension = mappedMatrix.getHeight();
        int width = mappedMatrix.getWidth();
        int currentPositionX = 0;
        int currentPositionY = 4;
        int currentByte;

        boolean corner1Read = false;
        boolean corner2Read = false;
        boolean corner3Read = false;
        boolean corner4Read = false;

        do {

            // Check the four corner cases
            if ((currentPositionY == dimension) && (currentPositionX == 0) && !corner1Read) {
                codewords[offset] = (byte) readCorner1(dimension, width);
                currentPositionY -= 2;
                currentPositionX += 2;
                offset++;
                corner1Read = true;
            } else if ((currentPositionY == dimension - 2) && ((currentPositionX == 0) && ((width & 0x03) != 0)) && !corner2Read) {
                codewords[offset] = (byte) readCorner2(dimension, width);
                currentPositionY -= 2;
                currentPositionX += 2;
                offset++;
                corner2Read = true;
            } else if ((currentPositionY == dimension + 4) && ((currentPositionX == 2) && ((width & 0x07) == 0)) && !corner3Read) {
                codewords[offset] = (byte) readCorner3(dimension, width);
                currentPositionY -= 2;
                currentPositionX += 2;
                offset++;
                corner3Read = true;
            } else if ((currentPositionY == dimension - 2) && ((currentPositionX == 0) && ((width & 0x07) == 4)) && !corner4Read) {
                codewords[offset] = (byte) readCorner4(dimension, width);
                currentPositionY -= 2;
                currentPositionX += 2;
                offset++;
                corner4Read = true;
            } else {
                do {
                    // Off-grid positions are stepped over. A position whose anchor module is
                    // already visited is skipped, since a corner or a wrapped read has taken that
                    // module.
                    if (currentPositionY < dimension && currentPositionX >= 0 && !visitedMatrix.get(currentPositionX, currentPositionY)) {
                        currentByte = readUtahModule(currentPositionY, currentPositionX, dimension, width);
                        codewords[offset] = (byte) currentByte;
                        offset++;
                    }

                    currentPositionY -= 2;
                    currentPositionX += 2;
                }
                while (currentPositionY >= 0 && currentPositionX < width);

                // Moves one row down and three columns right of where the sweep stopped: the
                // example's first sweep ends at (-2,6), so the next sweep starts at (-1,9).
                currentPositionY++;
                currentPositionX += 3;

                do {
                    if (currentPositionY >= 0 && currentPositionX < width && !visitedMatrix.get(currentPositionX, currentPositionY)) {
                        currentByte = readUtahModule(currentPositionY, currentPositionX, dimension, width);
                        codewords[offset] = (byte) currentByte;
                        offset++;
                    }

                    currentPositionY += 2;
                    currentPositionX -= 2;
                }
                while (currentPositionY < dimension && currentPositionX >= 0);

                // Moves three rows down and one column right. In the example, the downward sweep
                // reads (1,7) to (7,1) and stops at (9,-1), so the next sweep starts at (12,0).
                currentPositionY += 3;
                currentPositionX++;
            }
        }
        while (currentPositionY < dimension || currentPositionX < width);

        // A count other than the version's total raises FormatException.
        if (offset != this.version.getTotalCodewords())
            throw FormatException.getFormatInstance();

        return codewords;
    }
}
