// Stand-in for the green-certificate decoder library's (dgca.verifier.app.decoder) helper functions, written from the app's calls.
package dgca.verifier.app.decoder;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class ExtensionsKt {

    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Null when the text is not a Base64 DER X.509 certificate. */
    public static X509Certificate base64ToX509Certificate(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64.trim())));
        } catch (Exception e) {
            return null;
        }
    }
}
