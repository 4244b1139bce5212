/*
 * Checks that ApcCommands lines round-trip: a built command parses back, a raw reply keeps its
 * comma-holding values, a frame without values parses to null values, and names outside the
 * protocol give UNRECOGNIZED.
 */
package app.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApcCommandsTest {

    @Test
    public void aCommandWithAValueParsesBackToItsNameAndValue() {
        NamedValues parsed = ApcCommands.parseMessage(ApcCommands.buildCommandWithValue("APC05", "8"));
        assertEquals("APC05", parsed.name);
        assertArrayEquals(new String[]{"8"}, parsed.values);
    }

    @Test
    public void aReplyKeepsValuesThatHoldCommasAndDropsTheCarriageReturn() {
        // trim removes the trailing carriage return, and splitting on ';' leaves the commas inside
        // values, so the fourth value, "0,1,0", is then read as the hex numbers 0, 1, 0.
        NamedValues parsed = ApcCommands.parseMessage("APC02=1;3;T;0,1,0;1,0,0\r");
        assertArrayEquals(new String[]{"1", "3", "T", "0,1,0", "1,0,0"}, parsed.values);
        assertArrayEquals(new int[]{0, 1, 0}, ApcCommands.StringToHex(parsed.values[3], ","));
    }

    @Test
    public void aCommandWithoutValuesHasNone() {
        // With null values, frame emits only the name, and parseMessage finds no '=', so values
        // stays null rather than becoming an empty array.
        NamedValues parsed = ApcCommands.parseMessage(ApcCommands.frame(NamedValues.create("APC02", null)));
        assertEquals("APC02", parsed.name);
        assertNull(parsed.values);
    }

    @Test
    public void onlyTheProtocolsNamesAreRecognized() {
        assertEquals("HANGUP", ApcCommands.parseMessage("HANGUP").name);
        // APC24 is just past the accepted range of APC01 to APC23.
        assertEquals("UNRECOGNIZED", ApcCommands.parseMessage("APC24=1").name);
        assertEquals("UNRECOGNIZED", ApcCommands.parseMessage("hello").name);
    }
}
