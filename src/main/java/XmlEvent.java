/**
 * One event of the XmlParser: a start tag (type 64), an end tag (type 16)
 * or text (type 128).
 */
public final class XmlEvent {
    public int    type;
    public String text;
    private String name;

    public XmlEvent(int type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }
}
