/* Stand-in for the System Console Java API (see stubs/ in the README): the real one drives JTAG cables and FPGA boards. */
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.IDebugMarker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the connections tree from the text file that the system property
 * systemconsole.connections names, in place of scanning the cables. One node a line:
 * "path | types | information", where path is under the connections point with "/" between the
 * names, types are the simple names of the types that the node offers (JtagCable, IJtagDevice,
 * the services), and information holds KEY=VALUE debug information (IDebugMarker.InfoKey names,
 * which also make the node an IDebugMarker) or a device's JTAG ID (0x...). Lines starting with #
 * are comments.
 */
class ChainConsole implements ISystemConsole, ISystemFilesystem {

    private final ChainNode connections = new ChainNode(null, "connections");

    public void start(boolean flag) throws IOException {
        String file = System.getProperty("systemconsole.connections");
        if (file == null) {
            throw new IOException("No JTAG chain: the system property systemconsole.connections is not set");
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file));
        } catch (IOException ex) {
            throw new IOException("Could not read the JTAG chain file " + file + ": " + ex);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = (line + " | | ").split("\\|");
            ChainNode node = connections;
            for (String name : fields[0].trim().split("/")) {
                node = node.child(name);
            }
            for (String type : fields[1].trim().split("\\s+")) {
                node.types.add(type);
            }
            for (String item : fields[2].trim().split("\\s+")) {
                if (item.startsWith("0x")) {
                    node.id = item;
                } else if (!item.isEmpty()) {
                    String[] pair = item.split("=", 2);
                    node.info.put(IDebugMarker.InfoKey.valueOf(pair[0]), pair[1]);
                    node.types.add("IDebugMarker");
                }
            }
        }
    }

    public void waitForCurrentTasksToComplete() {
        // start has read the whole chain: nothing is pending.
    }

    public ISystemFilesystem getVirtualFilesystem() {
        return this;
    }

    public ISystemNode getConnectionPoint(WellKnownLocation location) {
        return connections;
    }

    public Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> type) {
        List<ISystemNode> found = new ArrayList<>();
        for (ISystemNode child : node == null ? List.<ISystemNode>of() : node.getChildren()) {
            if (child.getInterface(type) != null) {
                found.add(child);
            }
            found.addAll(findDescendantsByType(child, type));
        }
        return found;
    }

    public ISystemNode findDescendantByName(ISystemNode node, String name) {
        for (ISystemNode child : node == null ? List.<ISystemNode>of() : node.getChildren()) {
            ISystemNode found = child.getName().equals(name) ? child : findDescendantByName(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
