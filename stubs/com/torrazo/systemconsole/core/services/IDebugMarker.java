/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core.services;

import java.util.Map;

public interface IDebugMarker {

    enum InfoKey {
        SLD_INSTANCE, SLD_ENCODED_ID, VERSION
    }

    Map<InfoKey, Object> getDebugInformation();
}
