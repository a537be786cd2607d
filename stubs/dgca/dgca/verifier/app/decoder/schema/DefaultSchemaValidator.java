// Stand-in for the green-certificate decoder library's schema check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.schema;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import dgca.verifier.app.decoder.cbor.DefaultCborService;
import dgca.verifier.app.decoder.model.VerificationResult;

/**
 * Checks the certificate map for the fields every certificate has: "ver", "nam" with "fnt",
 * "dob", and exactly one non-empty list among "v", "t" and "r".
 */
public class DefaultSchemaValidator implements SchemaValidator {

    @Override
    public boolean validate(byte[] cbor, VerificationResult verificationResult) {
        verificationResult.schemaValid = false;
        try {
            CBORObject hcert = DefaultCborService.hcert(cbor);
            CBORObject nam = hcert.get("nam");
            int liste = 0;
            for (String chiave : new String[]{"v", "t", "r"}) {
                CBORObject lista = hcert.get(chiave);
                if (lista != null && lista.getType() == CBORType.Array && lista.size() > 0) liste++;
            }
            verificationResult.schemaValid = hcert.get("ver") != null && hcert.get("dob") != null
                    && nam != null && nam.get("fnt") != null && liste == 1;
        } catch (Exception ignored) {
        }
        return verificationResult.schemaValid;
    }
}
