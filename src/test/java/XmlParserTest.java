/*
 * Feeds XmlParser short strings and checks its events, where type 64 is a start tag and 16 an end
 * tag. One test covers empty elements, and the other covers inputs that must throw: a truncated
 * document or the wrong root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest {
    @Test
    public void anEmptyElementHoldsNoText() throws Exception {
        XmlParser parser = new XmlParser(new StringReader(
                "<?xml version=\"1.0\"?>\n<!-- catalogue -->\n<cataloguecheck><name></name><date/></cataloguecheck>"));
        // skip() moves past the declaration and comment so that require meets the root start tag.
        parser.skip();
        parser.require(64, null, "cataloguecheck");
        assertEquals("name", parser.read().getName());
        XmlEvent end = parser.read();
        // The event after <name> is its end, and its text is null rather than an empty string.
        assertEquals(16, end.type);
        assertNull(end.text);
        // The self-closed <date/> still yields a start and an end.
        assertEquals(64, parser.read().type);
        assertEquals(16, parser.read().type);
    }

    @Test
    public void aTruncatedDocumentThrowsInsteadOfEnding() throws Exception {
        XmlParser parser = new XmlParser(new StringReader("<catinfo><version>4</version>"));
        parser.require(64, null, "catinfo");
        assertEquals("version", parser.read().getName());
        assertEquals("4", parser.read().text);
        // Reading past the unclosed root must throw within ten reads instead of reporting an end.
        assertThrows(Exception.class, () -> {
            for (int i = 0; i < 10; i++)
                parser.read();
        });
        // require throws when the root element has another name.
        assertThrows(Exception.class, () -> new XmlParser(new StringReader("<other/>")).require(64, null, "catinfo"));
    }
}
