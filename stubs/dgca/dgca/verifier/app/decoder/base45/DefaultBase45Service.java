// Stand-in for the green-certificate decoder library's Base45 step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.base45;

import dgca.verifier.app.decoder.model.VerificationResult;

import java.io.ByteArrayOutputStream;

/** Base45 (RFC 9285): each 3 characters give 2 bytes, a last pair gives 1 byte. Bad text gives an empty array. */
public class DefaultBase45Service implements Base45Service {

    private static final String ALFABETO = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    @Override
    public byte[] decode(String input, VerificationResult verificationResult) {
        verificationResult.base45Decoded = false;
        if (input == null || input.length() % 3 == 1) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length(); i += 3) {
            int n = 0, peso = 1;
            int fine = Math.min(i + 3, input.length());
            for (int j = i; j < fine; j++) {
                int c = ALFABETO.indexOf(input.charAt(j));
                if (c < 0) return new byte[0];
                n += c * peso;
                peso *= 45;
            }
            if (fine - i == 3) {
                if (n > 0xFFFF) return new byte[0];
                out.write(n >> 8);
            } else if (n > 0xFF) {
                return new byte[0];
            }
            out.write(n & 0xFF);
        }
        verificationResult.base45Decoded = true;
        return out.toByteArray();
    }
}
