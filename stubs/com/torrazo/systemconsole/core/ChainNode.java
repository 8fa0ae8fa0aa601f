/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the chain file. It is itself each service that its line names, and getInterface hands
 * it out only for those.
 */
class ChainNode implements ISystemNode, IJtagDevice, IMemoryService, ISLDService, IDeviceProgram,
        IProcessorService, IByteStreamService, IJTAGDebug, IDebugMarker, IJtagChannelFactory {

    final Set<String> types = new HashSet<>();
    final Map<InfoKey, Object> info = new EnumMap<>(InfoKey.class);
    String id;
    private final ChainNode parent;
    private final String name;
    private final List<ISystemNode> children = new ArrayList<>();
    private boolean open;

    ChainNode(ChainNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The child named name, added when there is none yet. */
    ChainNode child(String name) {
        for (ISystemNode child : children) {
            if (child.getName().equals(name)) {
                return (ChainNode) child;
            }
        }
        ChainNode child = new ChainNode(this, name);
        children.add(child);
        return child;
    }

    public Object getInterface(Class<?> type) {
        return types.contains(type.getSimpleName()) ? this : null;
    }

    public List<ISystemNode> getChildren() {
        return children;
    }

    public String getPath() {
        return parent == null ? "/" + name : parent.getPath() + "/" + name;
    }

    public String getName() {
        return name;
    }

    public ISystemNode getParent() {
        return parent;
    }

    /** The path, followed by the JTAG ID on a device that has one. */
    public String toString() {
        return id == null ? getPath() : getPath() + " " + id;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
    }

    public Map<InfoKey, Object> getDebugInformation() {
        return info;
    }

    public IJtagChannel create(List<JtagClaim> claims) {
        return new IJtagChannel() {
        };
    }
}
