// Stand-in for the green-certificate decoder library's prefix check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.prefixvalidation;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface PrefixValidationService {
    String decode(String input, VerificationResult verificationResult);
}
