/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core.services;

import java.util.List;

public interface IJtagChannelFactory {

    IJtagChannel create(List<JtagClaim> claims);

    /** A claim on one register of the channel; the stand-in's channel drives no hardware with it. */
    class JtagClaim {

        public JtagClaim(int index, boolean flag) {
        }
    }
}
