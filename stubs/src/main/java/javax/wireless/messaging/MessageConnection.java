/*
 * Stand-in for the WMA 2.0 API (javax.wireless.messaging), which no registry
 * serves: the members that the MIDlet calls and those that read a message back.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
