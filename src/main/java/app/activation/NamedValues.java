package app.activation;

/**
 * One command or reply of the accessory's serial protocol: its name and its values (null when it
 * has none).
 */
public class NamedValues {
    public String name;
    public String[] values;

    public static NamedValues create(String name, String[] values) {
        NamedValues namedValues = new NamedValues();
        namedValues.name = name;
        namedValues.values = values;
        return namedValues;
    }
}
