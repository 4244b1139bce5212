package app.listeners;

import com.elrivio.appi.appismart.R;

/**
 * Resources attributes
 */
public final class StyleableAttrs {

    /**
     * attrsCompact equals attrsFull without its fourth entry (showHelp). Any index above 2 is
     * therefore one lower in the compact set, for example 4 becomes 3.
     */
    public static final int[] attrsFull = R.styleable.CheckableToggleButton;

    public static final int[] attrsCompact = R.styleable.ToggleButton;
}
