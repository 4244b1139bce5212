package app.listeners;

/**
 * Resources attributes
 */
public final class StyleableAttrs {

    /**
     * attrsCompact equals attrsFull without its fourth entry. Any index above 2 is therefore one
     * lower in the compact set, for example 4 becomes 3.
     */
    public static final int[] attrsFull = {16842766,
            16843014,
            16843087,
            2130903420,
            2130903438};

    public static final int[] attrsCompact = {16842766,
            16843014,
            16843087,
            2130903438};
}
