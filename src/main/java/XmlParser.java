import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the catalogue and the catalogue info; the parsing is
 * handed on to kXML 2.
 */
public final class XmlParser {
    private KXmlParser parser = new KXmlParser();
    private XmlEvent   pending;

    public XmlParser(Reader reader) throws XmlPullParserException {
        parser.setInput(reader);
    }

    // pass what stands before the root element
    public void skip() throws IOException, XmlPullParserException {
        XmlEvent ev = read();
        while(ev.type != 64)
            ev = read();
        pending = ev;
    }

    // read the next event; throw unless it is the one asked for
    public void require(int type, String namespace, String name)
    throws IOException, XmlPullParserException {
        XmlEvent ev = read();
        if(ev.type != type || (name != null && !name.equals(ev.getName())))
            throw new IOException("expected <"+name+"> at "+parser.getPositionDescription());
    }

    public XmlEvent read() throws IOException, XmlPullParserException {
        if(pending != null) {
            XmlEvent ev = pending;
            pending = null;
            return ev;
        }
        switch(parser.next()) {
            case XmlPullParser.START_TAG:
                return new XmlEvent(64, parser.getName(), null);
            case XmlPullParser.END_TAG:
                // an empty element holds no text
                return new XmlEvent(16, parser.getName(), null);
            case XmlPullParser.END_DOCUMENT:
                throw new IOException("read past the end of the document");
            default:
                return new XmlEvent(128, null, parser.getText());
        }
    }
}
