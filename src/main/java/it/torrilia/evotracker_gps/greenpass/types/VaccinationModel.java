/*
 * Copies a decoder-library Vaccination into a CertificateData entry and decides, from the dose
 * numbers and the product, whether the dose is a booster.
 */
package it.torrilia.evotracker_gps.greenpass.types;

import dgca.verifier.app.decoder.model.Vaccination;

public class VaccinationModel implements CertificateData {

    String vaccine;
    String medicinalProduct;
    String manufacturer;
    int doseNumber;
    int totalSeriesOfDoses;
    String dateOfVaccination;
    String countryOfVaccination;
    String certificateIssuer;
    String certificateIdentifier;

    public VaccinationModel(Vaccination vaccination)
    {
        vaccine = vaccination.getVaccine();
        medicinalProduct = vaccination.getMedicinalProduct();
        manufacturer = vaccination.getManufacturer();
        doseNumber = vaccination.getDoseNumber();
        totalSeriesOfDoses = vaccination.getTotalSeriesOfDoses();
        dateOfVaccination =vaccination.getDateOfVaccination();
        countryOfVaccination = vaccination.getCountryOfVaccination();
        certificateIssuer = vaccination.getCertificateIssuer();
        certificateIdentifier = vaccination.getCertificateIdentifier();
    }

    public String getMedicinalProduct() {
        return medicinalProduct;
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

    /**
     * For the JANSEN product, any dose from the second on is a booster. For other products, a dose
     * is a booster from the third on, or when the dose number exceeds the series total. For
     * example, dose 2 of 1 is a booster, but dose 2 of 2 is not.
     */
    public boolean isBooster() {
        if (isJansen()) {
            return doseNumber >= 2;
        } else {
            return doseNumber >= 3 || doseNumber > totalSeriesOfDoses;
        }
    }

    private boolean isJansen() {
        // medicinalProduct must be non-null here, because equals is called on it.
        return medicinalProduct.equals(MedicinalProduct.JANSEN.getValue());
    }
}
