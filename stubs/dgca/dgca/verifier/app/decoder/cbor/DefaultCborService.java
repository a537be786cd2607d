// Stand-in for the green-certificate decoder library's payload step (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cbor;

import com.google.gson.Gson;
import com.upokecenter.cbor.CBORObject;

import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.VerificationResult;

/**
 * The payload is a CBOR web token whose claim -260 holds, under key 1, the certificate map
 * (keys "nam", "dob", "v", "t", "r"); the map is read through its JSON form into GreenCertificate.
 */
public class DefaultCborService implements CborService {

    private static final int CLAIM_HCERT = -260;
    private static final int HCERT_V1 = 1;

    @Override
    public GreenCertificate decode(byte[] input, VerificationResult verificationResult) {
        verificationResult.cborDecoded = false;
        try {
            GreenCertificate certificato = new Gson().fromJson(hcert(input).ToJSONString(), GreenCertificate.class);
            verificationResult.cborDecoded = certificato != null;
            return certificato;
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate map of the token; throws when the token has none. */
    public static CBORObject hcert(byte[] cwt) {
        CBORObject hcert = CBORObject.DecodeFromBytes(cwt).get(CBORObject.FromObject(CLAIM_HCERT));
        CBORObject certificato = hcert != null ? hcert.get(CBORObject.FromObject(HCERT_V1)) : null;
        if (certificato == null) throw new IllegalArgumentException("No health certificate in the token");
        return certificato;
    }
}
