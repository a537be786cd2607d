// Stand-in for the green-certificate decoder library's Base45 step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.base45;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface Base45Service {
    byte[] decode(String input, VerificationResult verificationResult);
}
