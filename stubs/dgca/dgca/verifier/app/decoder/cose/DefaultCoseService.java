// Stand-in for the green-certificate decoder library's COSE step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cose;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.VerificationResult;

/**
 * Reads a COSE_Sign1 message (RFC 8152: [protected, unprotected, payload, signature], tag 18 optional)
 * with the CBOR library; the key id (label 4) is taken from the protected header, else from the unprotected one.
 */
public class DefaultCoseService implements CoseService {

    static final int HEADER_ALG = 1;
    static final int HEADER_KID = 4;

    @Override
    public CoseData decode(byte[] input, VerificationResult verificationResult) {
        try {
            CBORObject[] sign1 = leggiSign1(input);
            CBORObject kid = header(sign1, HEADER_KID);
            return new CoseData(sign1[2].GetByteString(), kid != null ? kid.GetByteString() : null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The four elements of the message; throws when it is not a COSE_Sign1. */
    static CBORObject[] leggiSign1(byte[] input) {
        CBORObject messaggio = CBORObject.DecodeFromBytes(input);
        if (messaggio.isTagged() && messaggio.getMostOuterTag().ToInt32Checked() != 18)
            throw new IllegalArgumentException("Not a COSE_Sign1 message");
        messaggio = messaggio.Untag();
        if (messaggio.getType() != CBORType.Array || messaggio.size() != 4)
            throw new IllegalArgumentException("Not a COSE_Sign1 message");
        byte[] protetto = messaggio.get(0).GetByteString();
        CBORObject headerProtetto = protetto.length > 0 ? CBORObject.DecodeFromBytes(protetto) : CBORObject.NewMap();
        return new CBORObject[]{headerProtetto, messaggio.get(1), messaggio.get(2), messaggio.get(3), messaggio.get(0)};
    }

    static CBORObject header(CBORObject[] sign1, int label) {
        CBORObject chiave = CBORObject.FromObject(label);
        CBORObject valore = sign1[0].get(chiave);
        return valore != null ? valore : sign1[1].get(chiave);
    }
}
