/*
 * Stand-in for the phone's messaging in MicroEmulator, which opens "mms://"
 * through this class: it delivers to the outbox as the "sms://" one does.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
