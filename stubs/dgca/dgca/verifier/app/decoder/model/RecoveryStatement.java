// Stand-in for the green-certificate decoder library's certificate model (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

import com.google.gson.annotations.SerializedName;

public class RecoveryStatement {

    @SerializedName("fr")
    private String dateOfFirstPositiveTest;
    @SerializedName("co")
    private String countryOfVaccination;
    @SerializedName("is")
    private String certificateIssuer;
    @SerializedName("df")
    private String certificateValidFrom;
    @SerializedName("du")
    private String certificateValidUntil;
    @SerializedName("ci")
    private String certificateIdentifier;

    public String getDateOfFirstPositiveTest() {
        return dateOfFirstPositiveTest;
    }

    public String getCountryOfVaccination() {
        return countryOfVaccination;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }

    public String getCertificateValidFrom() {
        return certificateValidFrom;
    }

    public String getCertificateValidUntil() {
        return certificateValidUntil;
    }

    public String getCertificateIdentifier() {
        return certificateIdentifier;
    }
}
