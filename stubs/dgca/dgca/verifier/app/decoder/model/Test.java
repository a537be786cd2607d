// Stand-in for the green-certificate decoder library's certificate model (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

import com.google.gson.annotations.SerializedName;

public class Test {

    /** Test results as the certificate codes them (SNOMED CT). */
    public enum TestResult {
        DETECTED("260373001"),
        NOT_DETECTED("260415000");

        private final String value;

        TestResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @SerializedName("tt")
    private String typeOfTest;
    @SerializedName("nm")
    private String testName;
    @SerializedName("ma")
    private String testNameAndManufacturer;
    @SerializedName("sc")
    private String dateTimeOfCollection;
    @SerializedName("dr")
    private String dateTimeOfTestResult;
    @SerializedName("tr")
    private String testResult;
    @SerializedName("tc")
    private String testingCentre;
    @SerializedName("co")
    private String countryOfVaccination;
    @SerializedName("is")
    private String certificateIssuer;
    @SerializedName("ci")
    private String certificateIdentifier;

    public String getTypeOfTest() {
        return typeOfTest;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestNameAndManufacturer() {
        return testNameAndManufacturer;
    }

    public String getDateTimeOfCollection() {
        return dateTimeOfCollection;
    }

    public String getDateTimeOfTestResult() {
        return dateTimeOfTestResult;
    }

    public String getTestResult() {
        return testResult;
    }

    public String getTestingCentre() {
        return testingCentre;
    }

    public String getCountryOfVaccination() {
        return countryOfVaccination;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }

    public String getCertificateIdentifier() {
        return certificateIdentifier;
    }

    /** Null when the result code is none of the known ones. */
    public TestResult getTestResultType() {
        for (TestResult risultato : TestResult.values())
            if (risultato.getValue().equals(testResult)) return risultato;
        return null;
    }
}
