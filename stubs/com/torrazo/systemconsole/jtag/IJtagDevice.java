/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.jtag;

/** The type of a device node on a JTAG chain. */
public interface IJtagDevice {
}
