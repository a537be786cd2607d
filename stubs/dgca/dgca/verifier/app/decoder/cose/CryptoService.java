// Stand-in for the green-certificate decoder library's signature check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cose;

import dgca.verifier.app.decoder.model.VerificationResult;

import java.security.cert.Certificate;

public interface CryptoService {
    void validate(byte[] cose, Certificate certificate, VerificationResult verificationResult);
}
