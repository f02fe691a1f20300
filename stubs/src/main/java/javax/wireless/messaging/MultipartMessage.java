/*
 * Stand-in for the WMA 2.0 API (javax.wireless.messaging), which no registry
 * serves: the members that the MIDlet calls and those that read a message back.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    String getSubject();

    void setSubject(String subject);

    boolean addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();
}
