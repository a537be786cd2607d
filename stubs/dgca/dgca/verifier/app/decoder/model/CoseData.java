// Stand-in for the green-certificate decoder library's COSE result (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

/** The COSE_Sign1 payload (a CBOR web token) and the key id of its signer. */
public class CoseData {

    private final byte[] cbor;
    private final byte[] kid;

    public CoseData(byte[] cbor, byte[] kid) {
        this.cbor = cbor;
        this.kid = kid;
    }

    public byte[] getCbor() {
        return cbor;
    }

    public byte[] getKid() {
        return kid;
    }
}
