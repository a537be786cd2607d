// Stand-in for the green-certificate decoder library's prefix check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.prefixvalidation;

import dgca.verifier.app.decoder.model.VerificationResult;

/** Strips the "HC1:" context prefix; a text without it is recorded as invalid and gives nothing to decode. */
public class DefaultPrefixValidationService implements PrefixValidationService {

    private static final String PREFIX = "HC1:";

    @Override
    public String decode(String input, VerificationResult verificationResult) {
        verificationResult.contextPrefixValid = input != null && input.startsWith(PREFIX);
        return verificationResult.contextPrefixValid ? input.substring(PREFIX.length()) : "";
    }
}
