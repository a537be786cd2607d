// Stand-in for the green-certificate decoder library's certificate model (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

import com.google.gson.annotations.SerializedName;

public class Person {

    @SerializedName("fnt")
    private String standardisedFamilyName;
    @SerializedName("fn")
    private String familyName;
    @SerializedName("gnt")
    private String standardisedGivenName;
    @SerializedName("gn")
    private String givenName;

    public String getStandardisedFamilyName() {
        return standardisedFamilyName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getStandardisedGivenName() {
        return standardisedGivenName;
    }

    public String getGivenName() {
        return givenName;
    }
}
