/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core;

import java.util.Collection;

public interface ISystemFilesystem {

    enum WellKnownLocation {
        connections
    }

    ISystemNode getConnectionPoint(WellKnownLocation location);

    /** The descendants of node that offer type, in tree order; a new collection each call. */
    Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> type);

    /** The first descendant of node named name, or null; a null node has no descendants. */
    ISystemNode findDescendantByName(ISystemNode node, String name);
}
