/*
 * Drives the card MIDlet through the emulator to compose and send an e-card. With portal.paid set,
 * the send must leave one MMS in the outbox holding the recipient, subject, typed text and card
 * image. With paid cleared, a second send is billed but nothing more reaches the outbox.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SendTest extends EmulatorTestCase {
    /**
     * Walks from the first menu entry through screens 4 and 7 to the compose screen, screen 8,
     * which the no-recipient check below expects to stay on.
     */
    private void openCompose() throws Exception {
        waitForScreen(1);
        select(0);
        pressOn(FIRE, 4);
        pressOn(FIRE, 7);
        pressOn(FIRE, 8);
    }

    @Test
    public void sendsTheCardByMmsOnlyWhenPaid() throws Exception {
        start();
        // Set before composing so that the send at the end is billed as paid.
        portal.paid = true;
        openCompose();
        press(UP, "Send chosen", () -> canvas.navState == 2);
        // With Send chosen but no recipient typed, FIRE is consumed (keyFire drops back to false)
        // yet the screen does not change.
        press(FIRE, "fire taken", () -> !(Boolean) get(canvas, "keyFire"));
        assertEquals("no recipient: nothing happens", 8, canvas.screenState);
        press(DOWN, "recipient chosen", () -> canvas.navState == 0);
        type("5551234");
        type("Happy birthday Sam");
        pressOn(FIRE, 24);

        assertEquals(1, outbox().length);
        File sent = outbox()[0];
        String message = read(new File(sent, "message.txt"));
        assertTrue(message, message.startsWith("to: mms://5551234\nsubject: Birthday balloons\n"));
        assertEquals("Happy birthday Sam", read(new File(sent, "part1-Message")));
        // Part two must match the 176x128 colour birthday card byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(data, "cards/birthday1_176_128colour.gif").toPath()),
                Files.readAllBytes(new File(sent, "part2-ecard.gif").toPath()));
        assertEquals("Your card has been sent.", get(canvas, "statusText"));

        portal.paid = false;
        pressOn(FIRE, 1);
        openCompose();
        type("5559876");
        press(DOWN, "Send chosen", () -> canvas.navState == 2);
        pressOn(FIRE, 24);
        // pay.php is asked once per send attempt, so 2 counts both rounds, while the outbox still
        // holds only the first message.
        assertEquals(2, portal.count("pay.php"));
        assertEquals("unpaid: nothing is sent", 1, outbox().length);
    }
}
