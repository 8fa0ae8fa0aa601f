/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.internal.plugin.jtag;

/** The type of a JTAG cable node (a USB Blaster). */
public class JtagCable {
}
