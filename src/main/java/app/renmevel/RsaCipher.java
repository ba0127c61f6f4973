/*
 * Wraps the platform RSA provider for two separate jobs: generating a 2048-bit key pair as Base64
 * strings, and encrypting a short string with a Base64 public key under PKCS#1 v1.5 padding. The
 * methods share no state, and the public-key text from generateKeyPair has the X.509 form that
 * rsaEncrypt decodes.
 */
package app.renmevel;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
        private static String TAG = "q";

        /**
         * Returns {public, private}, each Base64 without line breaks, with the public key in X.509
         * and the private key in PKCS#8 encoding. If RSA is unavailable, slot 0 holds ERROR
         * GENERATING and slot 1 stays null.
         */
        public String[] generateKeyPair() {
            String miscKeys[] = new String[2];
            try {

                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048);
                KeyPair pair = keyGen.genKeyPair();

                byte[] publicKey = pair.getPublic().getEncoded();

                byte[] privateKey = pair.getPrivate().getEncoded();

                Logger.logInfo(TAG,"Keygen","PriKey generated");
                miscKeys[0] = Base64.encodeToString(publicKey,Base64.NO_WRAP);
                miscKeys[1] = Base64.encodeToString(privateKey,Base64.NO_WRAP);
                return miscKeys;

            } catch (NoSuchAlgorithmException nsae) {
                if (AppConfig.debug) {
                    nsae.printStackTrace();
                }
            }

            miscKeys[0] = "ERROR GENERATING";
            return miscKeys;
        }

    /**
     * The data is encoded with the default charset and must fit one block: a 2048-bit key allows
     * 256 - 11 = 245 bytes and returns 256 bytes.
     */
    public byte[] rsaEncrypt(String data, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException{


        byte[] publicBytes = Base64.decode(key, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] cipherData = cipher.doFinal(data.getBytes());

        return cipherData;
    }
    }
