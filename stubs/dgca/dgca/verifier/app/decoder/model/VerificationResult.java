// Stand-in for the green-certificate decoder library's verification result (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

/** Outcome of each decoding step; the certificate is valid only when every step succeeded. */
public class VerificationResult {

    public boolean contextPrefixValid;
    public boolean base45Decoded;
    public boolean zlibDecoded;
    public boolean cborDecoded;
    public boolean schemaValid;
    public boolean coseVerified;

    public boolean isValid() {
        return contextPrefixValid && base45Decoded && zlibDecoded && cborDecoded && schemaValid && coseVerified;
    }

    public boolean getCborDecoded() {
        return cborDecoded;
    }
}
