// Stand-in for the green-certificate decoder library's certificate model (dgca.verifier.app.decoder), written from the app's calls.
package dgca.verifier.app.decoder.model;

import com.google.gson.annotations.SerializedName;

public class Vaccination {

    @SerializedName("vp")
    private String vaccine;
    @SerializedName("mp")
    private String medicinalProduct;
    @SerializedName("ma")
    private String manufacturer;
    @SerializedName("dn")
    private int doseNumber;
    @SerializedName("sd")
    private int totalSeriesOfDoses;
    @SerializedName("dt")
    private String dateOfVaccination;
    @SerializedName("co")
    private String countryOfVaccination;
    @SerializedName("is")
    private String certificateIssuer;
    @SerializedName("ci")
    private String certificateIdentifier;

    public String getVaccine() {
        return vaccine;
    }

    public String getMedicinalProduct() {
        return medicinalProduct;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getDoseNumber() {
        return doseNumber;
    }

    public int getTotalSeriesOfDoses() {
        return totalSeriesOfDoses;
    }

    public String getDateOfVaccination() {
        return dateOfVaccination;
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
}
