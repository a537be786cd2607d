/*
 * Copies the given and family names, in both plain and standardised form, from the decoder
 * library's Person when constructed, and exposes them through getters.
 */
package it.torrilia.evotracker_gps.greenpass.types;

import dgca.verifier.app.decoder.model.Person;

public class PersonModel {

    /**
     * The null initialisers are overwritten by the constructor.
     */
    String standardisedGivenName = null;

    String standardisedFamilyName;

    String givenName = null;

    String familyName;

    public PersonModel(Person person)
    {
        standardisedFamilyName = person.getStandardisedFamilyName();
        familyName = person.getFamilyName();
        standardisedGivenName = person.getStandardisedGivenName();
        givenName = person.getGivenName();
    }

    public String getStandardisedFamilyName() {
        return standardisedFamilyName;
    }

    public String getStandardisedGivenName() {
        return standardisedGivenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }
}
