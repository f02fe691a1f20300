/*
 * Starts the MIDlet against the portal and checks what the canvas shows after loading: three
 * served categories, two spotlights and the status text. It also checks that the catalogue is kept
 * in record store "I" exactly as it arrived. A second test spoils the category count and expects
 * nothing stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends EmulatorTestCase {
    @Test
    public void loadsThenShowsTheServedCatalogueAndKeepsIt() throws Exception {
        start();
        waitForScreen(1);
        assertFalse("the loading screen ran to its end", app.loadingCanvas.active);

        // Each category is an {id, name} pair, so {"1", "Birthday"} is the first.
        String[][] categories = (String[][]) get(canvas, "categories");
        assertEquals(3, categories.length);
        assertArrayEquals(new String[] {"1", "Birthday"}, categories[0]);
        assertEquals("Thank you", categories[2][1]);
        assertEquals("Be mine", get(canvas, "spotlightDescTwo"));
        assertNotNull(get(canvas, "spotlightImageOne"));
        assertNotNull(get(canvas, "spotlightImageTwo"));
        assertEquals("New cards every week: birthdays, love and thanks", get(canvas, "statusText"));

        RecordStore store = RecordStore.openRecordStore("I", false);
        // Record 1 holds a big-endian int length followed by that many catalogue bytes.
        DataInputStream cached = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        byte[] catalogue = new byte[cached.readInt()];
        cached.readFully(catalogue);
        // 0x1f 0x8b are the gzip magic bytes, so the stored copy is the compressed body, not the
        // parsed XML.
        assertEquals("kept gzip-encoded as it came", 0x1f, catalogue[0]);
        // Masked with 0xff because Java bytes are signed: 0x8b reads as -117.
        assertEquals(0x8b, catalogue[1] & 0xff);
    }

    @Test
    public void aBrokenCatalogueIsNotKept() throws Exception {
        // "three" cannot be read as a number, so loading ends on screen 20 instead of 1.
        edit("catalogue.xml", "<categoryamount>3", "<categoryamount>three");
        start();
        waitForScreen(20);
        // Opened with create set so the call succeeds when nothing was ever stored; zero records
        // means the broken catalogue was discarded.
        assertEquals(0, RecordStore.openRecordStore("I", true).getNumRecords());
    }
}
