// Stand-in for the green-certificate decoder library's signature check (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.cose;

import com.upokecenter.cbor.CBORObject;

import dgca.verifier.app.decoder.model.VerificationResult;
import dgca.verifier.app.decoder.services.X509;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

/**
 * Checks the COSE_Sign1 signature with java.security over the Sig_structure
 * ["Signature1", protected, h'', payload]: ES256 (alg -7, raw r|s) or PS256 (alg -37).
 */
public class VerificationCryptoService implements CryptoService {

    private static final int ES256 = -7;
    private static final int PS256 = -37;

    private final X509 x509;

    public VerificationCryptoService(X509 x509) {
        this.x509 = x509;
    }

    @Override
    public void validate(byte[] cose, Certificate certificate, VerificationResult verificationResult) {
        verificationResult.coseVerified = false;
        try {
            CBORObject[] sign1 = DefaultCoseService.leggiSign1(cose);
            CBORObject alg = DefaultCoseService.header(sign1, DefaultCoseService.HEADER_ALG);
            CBORObject daFirmare = CBORObject.NewArray().Add("Signature1").Add(sign1[4])
                    .Add(CBORObject.FromObject(new byte[0])).Add(sign1[2]);
            byte[] firma = sign1[3].GetByteString();
            PublicKey chiave = x509.getPublicKey(certificate);
            Signature verifica;
            if (alg != null && alg.AsInt32Value() == ES256) {
                verifica = Signature.getInstance("SHA256withECDSA");
                firma = rawToDer(firma);
            } else if (alg != null && alg.AsInt32Value() == PS256) {
                verifica = Signature.getInstance("RSASSA-PSS");
                verifica.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            } else {
                return;
            }
            verifica.initVerify(chiave);
            verifica.update(daFirmare.EncodeToBytes());
            verificationResult.coseVerified = verifica.verify(firma);
        } catch (Exception e) {
            verificationResult.coseVerified = false;
        }
    }

    /** r|s (two equal halves) to the DER SEQUENCE of two INTEGERs that java.security reads. */
    private static byte[] rawToDer(byte[] raw) {
        int meta = raw.length / 2;
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, meta)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, meta, raw.length)).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + r.length + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }
}
