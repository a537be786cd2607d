// Stand-in for the green-certificate decoder library's zlib step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.compression;

import dgca.verifier.app.decoder.model.VerificationResult;

public interface CompressorService {
    byte[] decode(byte[] input, VerificationResult verificationResult);
}
