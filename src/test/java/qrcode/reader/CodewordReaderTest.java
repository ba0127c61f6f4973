/*
 * Tests CodewordReader.readCodewords on Data Matrix symbols drawn by ZXing's DataMatrixWriter. The
 * expected bytes are what ZXing's encoder computes for the same text, through the encoded helper.
 * The symbols cover one data region and four data regions. Matrices whose size matches no symbol
 * must throw FormatException.
 */
package qrcode.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import org.junit.Test;

public class CodewordReaderTest {

    private static byte[] read(BitMatrix symbol) throws FormatException {
        return new CodewordReader(symbol).readCodewords();
    }

    /** The codewords the encoder placed in the symbol: data, then error correction. */
    private static byte[] encoded(String text) {
        // encodeHighLevel returns one char per data codeword. SymbolInfo.lookup picks the symbol
        // for that many codewords, and encodeECC200 appends that symbol's error correction.
        String data = HighLevelEncoder.encodeHighLevel(text);
        String all = ErrorCorrection.encodeECC200(data, SymbolInfo.lookup(data.length()));
        byte[] bytes = new byte[all.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Each char holds a codeword from 0 to 255; casting to byte makes values above 127
            // negative, matching the reader's bytes.
            bytes[i] = (byte) all.charAt(i);
        }
        return bytes;
    }

    @Test
    public void readsTheCodewordsOfOneAndOfSeveralDataRegions() throws Exception {
        // A width and height of 0 let the writer use the symbol's own size.
        BitMatrix square = new DataMatrixWriter().encode("AB", BarcodeFormat.DATA_MATRIX, 0, 0);
        // "AB" gives two data codewords, which fit the 10 x 10 symbol.
        assertEquals(10, square.getHeight());
        byte[] codewords = read(square);
        assertEquals(66, codewords[0]); // ASCII encodation: the character code plus one
        assertArrayEquals(encoded("AB"), codewords);

        // 32 x 32: four data regions, whose separating rows and columns are removed first
        String text = "0123456789 the quick brown fox jumps over the lazy dog, THE QUICK BROWN FOX";
        BitMatrix big = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        assertEquals(32, big.getHeight());
        assertArrayEquals(encoded(text), read(big));
    }

    @Test
    public void oddOrUnknownSizesAreFormatErrors() {
        // The pairs are rows and columns: odd sizes, a size too small, and 30 x 30, which is no
        // Data Matrix size.
        for (int[] size : new int[][]{{11, 11}, {6, 6}, {30, 30}, {12, 13}}) {
            try {
                // BitMatrix takes the width first, so size[1] is the column count.
                read(new BitMatrix(size[1], size[0]));
                fail(size[0] + "x" + size[1]);
            } catch (FormatException expected) {
            }
        }
    }
}
