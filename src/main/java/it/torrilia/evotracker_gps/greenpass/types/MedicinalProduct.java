/*
 * Known vaccine products, each tied to the product string that a vaccination record carries.
 * VaccinationModel compares against JANSEN's value to choose its booster rule.
 */
package it.torrilia.evotracker_gps.greenpass.types;

public enum MedicinalProduct {
    JANSEN("EU/1/20/1525"),
    SPUTNIK("Sputnik-V"),
    MODERNA("EU/1/20/1507"),
    PFIZER("EU/1/20/1528"),
    ASTRAZENECA("EU/1/21/1529"),
    COVISHIELD("Covishield"),
    R_COVI("R-COVI"),
    COVID19_RECOMBINANT("Covid-19-recombinant");

    private final String name;

    MedicinalProduct(String s) {
        name = s;
    }

    public String getValue() {
        return this.name;
    }
}
