// Stand-in for the green-certificate decoder library's COSE step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cose;

import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.VerificationResult;

public interface CoseService {
    CoseData decode(byte[] input, VerificationResult verificationResult);
}
