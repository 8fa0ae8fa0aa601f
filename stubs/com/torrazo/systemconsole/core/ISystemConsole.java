/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core;

import java.io.IOException;

public interface ISystemConsole {

    /** Reads the JTAG chain; the flag changes nothing in the stand-in. */
    void start(boolean flag) throws IOException;

    void waitForCurrentTasksToComplete();

    ISystemFilesystem getVirtualFilesystem();
}
