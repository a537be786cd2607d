// Stand-in for the green-certificate decoder library's schema check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.schema;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface SchemaValidator {
    boolean validate(byte[] cbor, VerificationResult verificationResult);
}
