/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core;

import java.util.List;

public interface ISystemNode {

    /** The node itself as the given service, or null when the node does not offer it. */
    Object getInterface(Class<?> type);

    List<ISystemNode> getChildren();

    String getPath();

    String getName();

    ISystemNode getParent();
}
