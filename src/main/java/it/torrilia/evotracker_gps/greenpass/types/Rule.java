package it.torrilia.evotracker_gps.greenpass.types;

/**
 * One entry of the verification settings list saved under "validation_rules", read with Gson.
 * name is compared with ValidationRulesEnum values, type holds the vaccine code the rule applies to
 * (or a generic type), value the number of days or hours as text.
 */
public class Rule {

    public String name;
    public String type;
    public String value;
}
