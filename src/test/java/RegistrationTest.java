/*
 * Checks that sending from a phone with the settings record below first goes through registration
 * by SMS. After a recipient is typed and Send chosen, nothing leaves until Fire on screen 12,
 * which sends one SMS and has asked reg.php twice; then the card goes out as MMS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RegistrationTest extends EmulatorTestCase {
    @Test
    public void anUnregisteredPhoneRegistersBySmsThenSends() throws Exception {
        // Runs while start-up loading waits, so the record in store H exists before the MIDlet
        // reads it: a boolean, a string, a boolean, a server name and a string.
        start(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream settings = new DataOutputStream(bytes);
                settings.writeBoolean(false);
                settings.writeUTF("");
                settings.writeBoolean(false);
                settings.writeUTF("www.greetings.example");
                settings.writeUTF("");
                RecordStore store = RecordStore.openRecordStore("H", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        portal.paid = true;
        waitForScreen(1);
        pressOn(FIRE, 7);
        pressOn(FIRE, 8);
        type("5551234");
        press(DOWN, "Send chosen", () -> canvas.navState == 2);
        pressOn(FIRE, 10);
        assertEquals(0, outbox().length);

        pressOn(FIRE, 12);
        assertEquals(2, portal.count("reg.php"));
        assertEquals("to: sms://55501\ntext: GREET 1002\n", read(new File(outbox()[0], "message.txt")));

        pressOn(FIRE, 1);
        assertEquals(2, outbox().length);
        assertTrue(read(new File(outbox()[1], "message.txt")).startsWith("to: mms://5551234\n"));
    }
}
