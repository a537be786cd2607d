/*
 * App-side test outcome, where each constant carries its own name as its string value.
 */
package it.torrilia.evotracker_gps.greenpass.types;

public enum TestResult {

    DETECTED("DETECTED"),
    NOT_DETECTED("NOT_DETECTED");

    private final String value;

    private TestResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
