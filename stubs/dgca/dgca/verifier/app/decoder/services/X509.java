// Stand-in for the green-certificate decoder library's certificate helper (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.services;

import java.security.PublicKey;
import java.security.cert.Certificate;

/** Gives the signature check the public key of the signer's certificate. */
public class X509 {

    public PublicKey getPublicKey(Certificate certificate) {
        return certificate.getPublicKey();
    }
}
