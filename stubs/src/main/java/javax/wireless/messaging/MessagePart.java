/*
 * Stand-in for the WMA 2.0 API (javax.wireless.messaging), which no registry
 * serves: the members that the MIDlet calls and those that read a message back.
 */
package javax.wireless.messaging;

public class MessagePart {
    private byte[] content;
    private String mimeType, contentLocation;

    public MessagePart(byte[] contents, int offset, int length, String mimeType,
                       String contentId, String contentLocation, String enc) {
        content = new byte[length];
        System.arraycopy(contents, offset, content, 0, length);
        this.mimeType = mimeType;
        this.contentLocation = contentLocation;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentLocation() {
        return contentLocation;
    }
}
