/*
 * Gives scripts in a GraalVM context a minimal crypto object whose getRandomValues is backed by
 * Java's SecureRandom. inject must be called with the context's bindings. It binds this instance
 * as __javaRandom__ and evaluates a JavaScript object whose getRandomValues first checks that the
 * argument is an integer typed array. It then asks randomBytes for exactly that many bytes and
 * writes them over the array in place.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.ScriptExecutionException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

@RequiredArgsConstructor
public class ScriptedCrypto {
  private static final String JAVASCRIPT_ID = "js";

  private final Context context;

  @HostAccess.Export
  public Value randomBytes(int size) {
    // The size comes from the typed array's byteLength; a negative value would fail here with
    // NegativeArraySizeException.
    byte[] randomBytes = new byte[size];
    try {
      // A fresh DRBG SecureRandom instance is used for each call; if the platform lacks that
      // algorithm, the checked exception is rethrown unchecked.
      SecureRandom.getInstance("DRBG").nextBytes(randomBytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }

    // The bytes are handed to the script as a JS Uint8Array built from their literal form
    return context.eval(JAVASCRIPT_ID, "new Uint8Array(" + Arrays.toString(randomBytes) + ")");
  }

  public void inject(Value bindings) {
    // getRandomValues in the JS 'crypto' object calls back into randomBytes via __javaRandom__
    bindings.putMember("__javaRandom__", this);
    bindings.putMember("crypto", context.eval(Objects.requireNonNull(createCryptoSource())));
  }

  private Source createCryptoSource() {
    // Viewing buff.buffer through a Uint8Array over byteOffset and byteLength fills the array's
    // bytes whatever its element type. For example, a Uint32Array of length 4 requests and
    // receives 16 random bytes.
    String source = "({" + "getRandomValues: function(buff) {"
        + " if (!(buff instanceof Int8Array || buff instanceof Uint8Array || buff instanceof Int16Array"
        + " || buff instanceof Uint16Array || buff instanceof Int32Array || buff instanceof Uint32Array "
        + "|| buff instanceof Uint8ClampedArray)) throw new TypeError('getRandomValues input should be integer array');"
        + " new Uint8Array(buff.buffer, buff.byteOffset, buff.byteLength).set(__javaRandom__.randomBytes(buff.byteLength)); return buff; }" + "})";

    try {
      // The source is marked internal and named crypto.
      return Source.newBuilder(JAVASCRIPT_ID, source, "crypto").internal(true).build();
    } catch (IOException e) {
      throw new ScriptExecutionException("It's not possible to create 'crypto' source.", e);
    }
  }
}
