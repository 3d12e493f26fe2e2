/*
 * Pairs an X.509 certificate with its private key and refuses to be built unless both are present.
 */
package com.daldevo.it.pdf;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A credential: a certificate and the private key that goes with it. */
public record Credential(X509Certificate certificate, PrivateKey privateKey) {

  public Credential {
    // Both parts are required, so code holding a Credential never finds either one null.
    if (certificate == null || privateKey == null) {
      throw new IllegalArgumentException("a credential needs both a certificate and a key");
    }
  }
}
