// Stand-in for the green-certificate decoder library's zlib step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.compression;

import dgca.verifier.app.decoder.model.VerificationResult;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/** Inflates the zlib stream with java.util.zip; null when it is not one or inflates past MAX_BYTES. */
public class DefaultCompressorService implements CompressorService {

    private static final int MAX_BYTES = 1024 * 1024;

    @Override
    public byte[] decode(byte[] input, VerificationResult verificationResult) {
        verificationResult.zlibDecoded = false;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(input);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null;
                out.write(buffer, 0, n);
                if (out.size() > MAX_BYTES) return null;
            }
            verificationResult.zlibDecoded = true;
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
