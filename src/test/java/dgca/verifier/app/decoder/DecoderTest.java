/*
 * Builds certificate QR strings inside the test and runs them through the decoder services in the
 * order the app chains them. The chain is prefix check, Base45, zlib, COSE, schema, CBOR, and
 * finally signature verification against CERT. qr() encodes a fixed vaccination record and signs
 * it with KEY. It can flip one signature bit, then deflates and Base45-encodes the result after a
 * chosen prefix. Each service writes its outcome into one shared VerificationResult, which the
 * tests check along with the decoded certificate.
 */
package dgca.verifier.app.decoder;

import static org.junit.Assert.*;

import com.upokecenter.cbor.CBORObject;

import dgca.verifier.app.decoder.base45.DefaultBase45Service;
import dgca.verifier.app.decoder.cbor.DefaultCborService;
import dgca.verifier.app.decoder.compression.DefaultCompressorService;
import dgca.verifier.app.decoder.cose.DefaultCoseService;
import dgca.verifier.app.decoder.cose.VerificationCryptoService;
import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.VerificationResult;
import dgca.verifier.app.decoder.prefixvalidation.DefaultPrefixValidationService;
import dgca.verifier.app.decoder.schema.DefaultSchemaValidator;
import dgca.verifier.app.decoder.services.X509;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** Certificates built and signed here (ES256 key and its self-signed certificate) go through the decoding chain. */
public class DecoderTest {

    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg7210gfXedEQcOVMCOmTeJnQZbz685j7CfYfRkqYWremhRANCAASLlZ85aYMi7/Ke5BcbJORrt0/8X+0dJ1DPj1OmH+/PxMUelSQalBi3XafU0LHiVzeuIc6D3dkPfuLQAaWIWiTa";
    /**
     * decodifica parses this with base64ToX509Certificate for the final signature check.
     */
    public static final String CERT = "MIIBfzCCASWgAwIBAgIUP7dJ1b6TN3ZrDGqMNrr462Tts6cwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJRFNDIHByb3ZhMCAXDTI2MTIxNzAyMjIxMFoYDzIxMjYxMTIzMDIyMjEwWjAUMRIwEAYDVQQDDAlEU0MgcHJvdmEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASLlZ85aYMi7/Ke5BcbJORrt0/8X+0dJ1DPj1OmH+/PxMUelSQalBi3XafU0LHiVzeuIc6D3dkPfuLQAaWIWiTao1MwUTAdBgNVHQ4EFgQUvK2ta+W2h5NrDiYWyVbiOdLgSdMwHwYDVR0jBBgwFoAUvK2ta+W2h5NrDiYWyVbiOdLgSdMwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiAM8fRAdkwj9FY1f8PPSoeZBQ1IaTlWAK1sM9LFxZSmDQIhAPlbtuBLGQg6OtyU/s4Iprr0WcQEmWRkKckRSHLRedyj";
    /**
     * The Base45 alphabet of 45 characters; a character's index in this string is its digit value.
     */
    private static final String B45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * prefisso is prepended unchanged, so a wrong prefix still carries otherwise valid data.
     * guastaFirma alters the signature only after signing.
     */
    public static String qr(String prefisso, boolean guastaFirma) throws Exception {
        String json = "{\"ver\":\"1.3.0\",\"nam\":{\"fn\":\"Rossi\",\"fnt\":\"ROSSI\",\"gn\":\"Mario\",\"gnt\":\"MARIO\"},\"dob\":\"1980-01-01\","
                + "\"v\":[{\"tg\":\"840539006\",\"mp\":\"EU/1/20/1528\",\"dn\":2,\"sd\":2,\"dt\":\"2021-06-01\",\"co\":\"IT\",\"ci\":\"URN:UVCI:01:IT:1\"}]}";
        CBORObject hcert = CBORObject.NewMap().Add(1, CBORObject.FromJSONString(json));
        byte[] payload = CBORObject.NewMap().Add(1, "IT").Add(-260, hcert).EncodeToBytes();
        // The protected header holds algorithm -7, which is ES256 in COSE, and key id 4;
        // decodifica checks this kid.
        byte[] protetto = CBORObject.NewMap().Add(1, -7).Add(4, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).EncodeToBytes();
        // The P1363 format gives the fixed-length r and s concatenation that COSE signatures use,
        // rather than DER.
        Signature firma = Signature.getInstance("SHA256withECDSAinP1363Format");
        firma.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
        // This is the COSE Sig_structure: context string, protected header bytes, empty external
        // data, and payload. The verifier must rebuild it byte for byte.
        firma.update(CBORObject.NewArray().Add("Signature1").Add(protetto).Add(new byte[0]).Add(payload).EncodeToBytes());
        byte[] sig = firma.sign();
        // Flipping one bit keeps the length and encoding intact. Decoding still succeeds and only
        // the signature check fails.
        if (guastaFirma) sig[5] ^= 1;
        // Tag 18 marks a COSE_Sign1 message; its unprotected header is an empty map.
        byte[] cose = CBORObject.FromObjectAndTag(CBORObject.NewArray().Add(protetto).Add(CBORObject.NewMap()).Add(payload).Add(sig), 18).EncodeToBytes();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // Closing the deflater through try-with-resources flushes the final block before zlib is
        // read.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) { out.write(cose); }
        byte[] b = zlib.toByteArray();
        StringBuilder s = new StringBuilder(prefisso);
        for (int i = 0; i < b.length; i += 2) {
            // n is the big-endian value of a byte pair, or of the lone last byte when the length
            // is odd.
            int n = i + 1 < b.length ? (b[i] & 0xFF) * 256 + (b[i + 1] & 0xFF) : b[i] & 0xFF;
            // Digits are written least significant first. Example: bytes 0x41 0x42 give n = 16706
            // = 11 + 11*45 + 8*2025, so the output is B, B, 8.
            s.append(B45.charAt(n % 45)).append(B45.charAt(n / 45 % 45));
            // A lone byte is at most 255, below 2025, so it needs only two characters.
            if (i + 1 < b.length) s.append(B45.charAt(n / 2025));
        }
        return s.toString();
    }

    /** The chain as the app runs it; null where a step yields nothing. */
    private static GreenCertificate decodifica(String qr, VerificationResult result) {
        Certificate cert = ExtensionsKt.base64ToX509Certificate(CERT);
        byte[] cose = new DefaultCompressorService().decode(new DefaultBase45Service().decode(
                new DefaultPrefixValidationService().decode(qr, result), result), result);
        // The wrong-prefix test relies on this early return to get null back.
        if (cose == null) return null;
        CoseData coseData = new DefaultCoseService().decode(cose, result);
        // The kid must be the eight bytes that qr() put in the protected header.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, coseData.getKid());
        new DefaultSchemaValidator().validate(coseData.getCbor(), result);
        GreenCertificate gc = new DefaultCborService().decode(coseData.getCbor(), result);
        // Verification runs after the certificate is decoded. A bad signature therefore still
        // returns a certificate, with the failure recorded only in result.
        new VerificationCryptoService(new X509()).validate(cose, cert, result);
        return gc;
    }

    @Test
    public void certificatoFirmatoValido() throws Exception {
        VerificationResult result = new VerificationResult();
        GreenCertificate gc = decodifica(qr("HC1:", false), result);
        assertTrue(result.isValid());
        assertEquals("ROSSI", gc.getPerson().getStandardisedFamilyName());
        assertEquals("Mario", gc.getPerson().getGivenName());
        assertEquals(2, gc.getVaccinations().get(0).getTotalSeriesOfDoses());
        assertEquals("EU/1/20/1528", gc.getVaccinations().get(0).getMedicinalProduct());
        // No test entry was encoded, so the tests list is null.
        assertNull(gc.getTests());
    }

    @Test
    public void firmaAlterataNonValida() throws Exception {
        VerificationResult result = new VerificationResult();
        assertNotNull(decodifica(qr("HC1:", true), result));
        // The CBOR step succeeded and only the COSE check failed, so the bit flip affects
        // verification alone.
        assertTrue(result.getCborDecoded());
        assertFalse(result.coseVerified);
        assertFalse(result.isValid());
    }

    @Test
    public void prefissoErratoNonDecodifica() throws Exception {
        VerificationResult result = new VerificationResult();
        // The chain stops before any CBOR is read, so null comes back and the prefix flag is
        // false.
        assertNull(decodifica(qr("HC2:", false), result));
        assertFalse(result.contextPrefixValid);
        assertFalse(result.isValid());
    }
}
