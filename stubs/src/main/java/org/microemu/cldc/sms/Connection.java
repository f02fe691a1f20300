/*
 * Stand-in for the phone's messaging in MicroEmulator, which opens "sms://"
 * through this class: a message sent here is delivered to the folder outbox/
 * of the working directory, one numbered folder a message, and one line on
 * the console says what was sent to whom.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type argument is ignored, and every message is one object that is both text and
     * multipart. WMA returns a message of the requested type and throws IllegalArgumentException
     * for an unknown type.
     */
    public Message newMessage(String type) {
        OutboxMessage message = new OutboxMessage();
        message.setAddress(address);
        return message;
    }

    public synchronized void send(Message message) throws IOException {
        OutboxMessage sent = (OutboxMessage) message;
        File outbox = new File("outbox");
        outbox.mkdirs();
        File folder = new File(outbox, String.valueOf(outbox.list().length + 1));
        folder.mkdirs();
        PrintStream text = new PrintStream(new FileOutputStream(new File(folder, "message.txt")), true, "UTF-8");
        text.println("to: " + sent.address);
        if (sent.subject != null) {
            text.println("subject: " + sent.subject);
        }
        if (sent.text != null) {
            text.println("text: " + sent.text);
        }
        for (int i = 0; i < sent.parts.size(); i++) {
            MessagePart part = (MessagePart) sent.parts.elementAt(i);
            String file = "part" + (i + 1) + "-" + part.getContentLocation();
            text.println(file + ": " + part.getMIMEType());
            OutputStream out = new FileOutputStream(new File(folder, file));
            out.write(part.getContent());
            out.close();
        }
        text.close();
        System.out.println("outbox: sent to " + sent.address + ": "
                + (sent.subject != null ? sent.subject + ", " + sent.parts.size() + " parts" : sent.text)
                + " (" + folder + ")");
    }

    public void close() {
    }

    /** A message of either kind: a text or a multipart one. */
    static class OutboxMessage implements TextMessage, MultipartMessage {
        String address, text, subject;
        Vector parts = new Vector();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * Always accepts the part and returns true, whereas WMA throws SizeExceededException when
         * a part would push the message past its size limit.
         */
        public boolean addMessagePart(MessagePart part) {
            parts.addElement(part);
            return true;
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] array = new MessagePart[parts.size()];
            parts.copyInto(array);
            return array;
        }
    }
}
