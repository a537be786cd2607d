// Stand-in for the green-certificate decoder library's certificate model (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The library's GreenCertificate also reads the "ver" schema version, as schemaVersion; this stub
 * maps no "ver", so that value is only checked on the raw map by DefaultSchemaValidator.
 */
public class GreenCertificate {

    @SerializedName("nam")
    private Person person;
    @SerializedName("dob")
    private String dateOfBirth;
    @SerializedName("v")
    private List<Vaccination> vaccinations;
    @SerializedName("t")
    private List<Test> tests;
    @SerializedName("r")
    private List<RecoveryStatement> recoveryStatements;

    public Person getPerson() {
        return person;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public List<Vaccination> getVaccinations() {
        return vaccinations;
    }

    public List<Test> getTests() {
        return tests;
    }

    public List<RecoveryStatement> getRecoveryStatements() {
        return recoveryStatements;
    }
}
