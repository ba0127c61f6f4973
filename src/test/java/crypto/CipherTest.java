/*
 * Tests AesCipher from this package and RsaCipher. For AES, deriveKey turns a text into a key of
 * the asked length, each encryption of the same text differs, and decryption succeeds only with
 * the same key. Input that is not ciphertext throws GeneralSecurityException. For RSA, text
 * encrypted with the generated public key must decrypt with the generated private key through the
 * JDK cipher.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.util.Base64;
import app.renmevel.RsaCipher;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void aesRoundTripsAndRefusesAnotherKey() throws Exception {
        // The second argument is the key length, in characters.
        String key = AesCipher.deriveKey("challenge", 32);
        assertEquals(32, key.length());
        AesCipher cipher = new AesCipher();
        String encrypted = cipher.encrypt("{\"ip\":\"10.0.0.2\"}", key);
        assertNotEquals(encrypted, cipher.encrypt("{\"ip\":\"10.0.0.2\"}", key)); // a fresh IV each time
        assertEquals("{\"ip\":\"10.0.0.2\"}", new AesCipher().decrypt(encrypted, key));
        try {
            // Decrypting with a key derived from another text must throw rather than return wrong
            // text.
            cipher.decrypt(encrypted, AesCipher.deriveKey("other", 32));
            fail();
        } catch (GeneralSecurityException expected) {
        }
        try {
            cipher.decrypt("Decryption failed", key); // a plain server answer
            fail();
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void rsaEncryptsForTheGeneratedPrivateKey() throws Exception {
        // keys[0] is the public key and keys[1] the private key, a PKCS#8 encoding in Base64
        // without line breaks.
        String[] keys = new RsaCipher().generateKeyPair();
        byte[] encrypted = new RsaCipher().rsaEncrypt("session-key-1234", keys[0]);
        // With PKCS#1 padding, one RSA block is 256 bytes for a 2048-bit key.
        assertEquals(256, encrypted.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypts with the JDK's own cipher, so the check does not depend on RsaCipher
        // decrypting.
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(keys[1], Base64.NO_WRAP))));
        assertEquals("session-key-1234", new String(cipher.doFinal(encrypted)));
    }
}
