package app.activation;

/**
 * Builds and parses the lines of the accessory's serial protocol. A line is the command name, then,
 * when it has values, '=' and the values separated by ';' (values may hold commas), e.g.
 * "APC05=8" or "APC02=1;3;T;...". The socket adds and strips the line end.
 */
public class ApcCommands {
    public static final String UNRECOGNIZED = "UNRECOGNIZED";
    public static final String VALUE_START = "=";
    public static final String VALUE_SEPARATOR = ";";

    public static String buildCommand(String name) {
        return name;
    }

    public static String buildCommandWithValue(String name, String value) {
        return name + VALUE_START + value;
    }

    public static String frame(NamedValues command) {
        if (command.values == null || command.values.length == 0)
            return buildCommand(command.name);
        return buildCommandWithValue(command.name, String.join(VALUE_SEPARATOR, command.values));
    }

    /**
     * Names other than APC01 to APC23, ANSWER and HANGUP give UNRECOGNIZED.
     */
    public static NamedValues parseMessage(String line) {
        String message = line == null ? "" : line.trim();
        int start = message.indexOf(VALUE_START);
        String name = start < 0 ? message : message.substring(0, start);
        String[] values = start < 0 ? null : message.substring(start + 1).split(VALUE_SEPARATOR, -1);
        if (!name.matches("APC(0[1-9]|1[0-9]|2[0-3])|ANSWER|HANGUP"))
            return NamedValues.create(UNRECOGNIZED, values);
        return NamedValues.create(name, values);
    }

    /**
     * Reads a list of hexadecimal numbers separated by separator, e.g. "0,1,0".
     */
    public static int[] StringToHex(String s, String separator) {
        String[] parts = s.split(separator);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            numbers[i] = Integer.parseInt(parts[i].trim(), 16);
        return numbers;
    }
}
