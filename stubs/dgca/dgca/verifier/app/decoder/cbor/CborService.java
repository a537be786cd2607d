// Stand-in for the green-certificate decoder library's payload step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cbor;

import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.VerificationResult;

public interface CborService {
    GreenCertificate decode(byte[] input, VerificationResult verificationResult);
}
