package it.torrilia.evotracker_gps.greenpass.types;

/**
 * Test types with a validity window, as coded in the certificate's test entry.
 */
public enum TestType {

    MOLECULAR("LP6464-4"),
    RAPID("LP217198-3");

    private final String value;

    private TestType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
