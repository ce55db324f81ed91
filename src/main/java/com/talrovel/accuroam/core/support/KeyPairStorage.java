/*
 * Keeps this device's RSA key pair and a server public key as app-private files, tied to the imsi
 * last saved under the lastImsi preference. getOrCreateKeyPair reuses the stored pair only when
 * the imsi matches and loading succeeds. Otherwise it deletes all three key files and generates a
 * fresh 2048-bit pair, which stays only in memory until saveKeyPair writes the files and then
 * records the imsi.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyPairStorage {
  public static KeyPair getOrCreateKeyPair(Context context, String imsi) throws NoSuchAlgorithmException {
    // A null imsi never matches, so it always leads to a new pair.
    if (imsi != null && imsi.equals(AccuRoamPreferences.getStringOrNull(context, "lastImsi"))) {
      try {
        // Any failure while loading, including a missing file or a bad encoding, is swallowed and
        // falls through to generating a new pair.
        return loadKeyPair(context);
      } catch (Exception e) {
        // pass, we'll create a new key pair
      }
    }
    
    // No usable key pair stored for this IMSI - create a new one.
    context.deleteFile("my_private.key");
    context.deleteFile("my_public.key");
    context.deleteFile("server_public.key");
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(2048, new SecureRandom());
    return keyGen.generateKeyPair();
  }
  
  public static void saveKeyPair(Context context, KeyPair keyPair, PublicKey serverPublicKey, String imsi) throws IOException {
    PrivateKey privateKey = keyPair.getPrivate();
    PublicKey publicKey = keyPair.getPublic();
    
    // Store the private key.
    PKCS8EncodedKeySpec x509KeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
    FileOutputStream fos = context.openFileOutput("my_private.key", Context.MODE_PRIVATE);
    // Writes the private key's PKCS#8 encoding.
    fos.write(x509KeySpec.getEncoded());
    fos.close();
    
    // Store the public key.
    X509EncodedKeySpec pKCS8KeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
    fos = context.openFileOutput("my_public.key", Context.MODE_PRIVATE);
    fos.write(pKCS8KeySpec.getEncoded());
    fos.close();
    
    // Store the server's public key.
    pKCS8KeySpec = new X509EncodedKeySpec(serverPublicKey.getEncoded());
    fos = context.openFileOutput("server_public.key", Context.MODE_PRIVATE);
    fos.write(pKCS8KeySpec.getEncoded());
    fos.close();
    
    // The imsi is recorded only after all three files are written, so if a write throws, the
    // stored imsi keeps its earlier value.
    AccuRoamPreferences.setString(context, "lastImsi", imsi);
  }
  
  public static KeyPair loadKeyPair(Context context) throws FileNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException {
    return decodeKeyPair(
      context.openFileInput("my_public.key"),
      context.openFileInput("my_private.key"));
  }

  /**
   * Any failure reaches the caller unwrapped; the checked key errors are declared, a read error
   * is not.
   */
  public static KeyPair decodeKeyPair(InputStream publicKeyStream, InputStream privateKeyStream)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    try {
      byte[] bPrivateKey = StreamUtil.readAllBytes(privateKeyStream);
      byte[] bPublicKey = StreamUtil.readAllBytes(publicKeyStream);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(bPublicKey));
      PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bPrivateKey));
      return new KeyPair(publicKey, privateKey);
    } catch (Throwable t) {
      // sneakyThrow never returns; throwing its result tells the compiler this path ends, so no
      // return is needed after the catch.
      throw KeyPairStorage.<RuntimeException>sneakyThrow(t);
    }
  }

  // Rethrows any exception, checked ones included, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so it checks nothing and the original object is thrown
    // as it is.
    throw (T) thrown;
  }
}
