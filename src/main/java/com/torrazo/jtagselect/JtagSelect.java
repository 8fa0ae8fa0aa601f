/*
 * Finds JTAG cables through a System Console model, lets the user choose one in a modal table
 * dialog when there is more than one candidate, and opens a memory, virtual JTAG, device
 * programming, processor, byte stream or JTAG channel service on the chosen cable's device. The
 * discovery steps start a console, collect the JtagCable nodes under the connections point and
 * leave fs, usb_blasters and blaster_count in fields that later calls reuse. serachAVMM, serachVJ
 * and serachIDeviceProgram add one table row per matching service node, keep those nodes in
 * nodelist in row order and turn the chosen row into a 1-based cable number in selected_blaster.
 * The methods built on getBlaster and selectBlaster add one row per cable and store a 0-based
 * cable index instead. Because the dialog is modal, setVisible(true) blocks until the Select
 * button or a double-click records the row in selected and hides the dialog, and a selected value
 * other than -1 left by an earlier call skips the dialog.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Dialog that lets the user pick a USB Blaster and looks up System Console
 * services on it.
 */
public class JtagSelect extends javax.swing.JDialog {

    /**
     * Console instance; the discovery methods replace it with a newly started one on each call,
     * while getBlaster starts one only when fs is still null.
     */
    private ISystemConsole model;
    /**
     * Row index written by the Select button and double-click handlers, -1 while nothing is
     * chosen. Being public, a caller can preset it, and the lookup methods then use it without
     * showing the dialog.
     */
    public int selected;
    public String str;
    /**
     * Service nodes in table-row order for the first group of lookups, so nodelist[selected] is
     * the node behind the chosen row. getNodeList and getIDeviceProgramNodeList may store null
     * here for a cable whose device lacks the wanted service.
     */
    ISystemNode[] nodelist;
    /**
     * Virtual filesystem of the current console; getBlaster treats null as the sign that no
     * console has been started yet.
     */
    ISystemFilesystem fs = null;
    ISystemNode connections = null;
    /**
     * Cables in the filesystem's iteration order; every cable index or cable number in this class
     * counts positions in this collection.
     */
    Collection<ISystemNode> usb_blasters;
    /**
     * Incremented once per cable by each discovery pass, added to whatever it already held;
     * serachVJ, getNodeList and getIDeviceProgramNodeList then overwrite it with their number of
     * table rows.
     */
    int blaster_count = 0;
    /**
     * 1-based cable number when set by getActualBlasterCount, 0-based cable index when set by
     * selectBlaster or autoDetect, -1 when unset. serachPS and serachJtagUart step usb_blasters'
     * iterator this many times to reach their cable.
     */
    public int selected_blaster;

    /**
     * Creates new form JtagSelect with the given parent and modality.
     *
     * @param parent
     * @param modal
     */
    public JtagSelect(java.awt.Frame parent, boolean modal) {
        // Unlike the no-argument constructor, this one sets no window icon, column width, header
        // alignment or title.
        super(parent, modal);
        initComponents();
        // -1 marks that nothing has been chosen yet, as in JtagSelect().
        selected_blaster = -1;
        selected = -1;
    }

    /**
     * Creates new form JtagSelect without a parent.
     */
    public JtagSelect() {
        initComponents();
        selected_blaster = -1;
        selected = -1;
        // The icon is looked up relative to this class's package; when the resource is missing the
        // default window icon stays.
        URL filename = getClass().getResource("resources/favicon.PNG");
        if (filename != null) {
            this.setIconImage(new ImageIcon(filename, "Icon").getImage());
        }
        // Auto-resize is off, so this width is kept as set rather than fitted to the
        // 310-pixel-wide scroll pane.
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(350);
        JTableHeader header = jTable1.getTableHeader();
        DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
        headerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        this.setTitle("Select a Blaster");
    }

    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Modality is what makes setVisible(true) block in the lookup methods until a handler
        // hides the dialog, so they can read selected on the next line.
        setModal(true);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jButton1.setText("Select");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 120, 100, -1));

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Starts with one column and no rows; the discovery methods append rows later with addRow.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "    Blaster"}) {

            boolean[] canEdit = new boolean[]{
                false
            };

            // canEdit holds one entry for the single column, and it is false, so no cell can be
            // edited.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTable1.setColumnSelectionAllowed(true);
        jTable1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);
        jTable1.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.getColumnModel().getColumn(0).setResizable(false);

        getContentPane().add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 310, 100));

        pack();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // getSelectedRow gives -1 when no row is selected, so pressing Select with nothing chosen
        // leaves selected at -1. Hiding the dialog releases the caller blocked in
        // setVisible(true).
        selected = jTable1.getSelectedRow();
        setVisible(false);

    }

    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {
        // A single click only selects the row; a double click both records it and closes the
        // dialog, like the Select button.
        if (evt.getClickCount() == 2) {
            selected = jTable1.getSelectedRow();
            setVisible(false);
        }
    }

    // AVMM service
    public IMemoryService serachAVMM(String finding_device) throws Exception {
        // getNodeList fills nodelist with one IJTAGDebug node per cable holding the device and
        // sets selected, possibly by showing the dialog; the memory service is then asked of that
        // row's node.
        getNodeList(finding_device);
        IMemoryService m = null;
        try {
            // The catch also takes an index error when selected is still -1 and a
            // NullPointerException for a null nodelist entry, so both end in the same message box
            // and exception.
            m = (IMemoryService) nodelist[selected].getInterface(IMemoryService.class);
        } catch (Exception ex) {
            JFrame frame = new JFrame();
            // A temporary frame owns the message box and is disposed once the user dismisses it.
            JOptionPane.showMessageDialog(frame, "Please configure FPGA with a BTS design");      
            frame.dispose();
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }
        // The service is opened only when it is not already open, so a service opened by an
        // earlier lookup is returned as it is.
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open SystemConsole interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    // Virtual JTAG (SLD)
    public ISLDService serachVJ(String finding_device, String port) throws Exception {
        // device_count counts cables whose tree holds the named device; port_count counts matching
        // child nodes summed over all cables.
        int device_count = 0;
        int port_count = 0;
        int valid_usb[] = new int[256];
        int valid_count = 0;
        for (int i = 0; i < valid_usb.length; i++) {
            valid_usb[i] = 0;
        }
        try {
            // A fresh console is created and started on each call, and the filesystem is read only
            // after waitForCurrentTasksToComplete returns.
            model = SystemConsoleProvider.createDefault();
            model.start(true);
            model.waitForCurrentTasksToComplete();
            fs = model.getVirtualFilesystem();
            connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
            usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);
            // The loop only counts the cables, adding to the value blaster_count already had.
            for (ISystemNode ub : usb_blasters) {
                blaster_count++;
            }
        } catch (Exception ex) {
            throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
        }
        // The cable count is kept here because blaster_count is overwritten with the row count
        // after the loop, while getActualBlasterCount must walk valid_usb by cable.
        int keep_blaster_count=blaster_count;
        if (blaster_count == 0) {
            throw new Exception("USB Blaster could not find\r\nPlease check the connection");
        }
        try {
            // Each nodelist entry is filled in the same step as its table row, so the row picked
            // in the dialog indexes nodelist directly. The array starts at the cable count and
            // grows when a cable gives more than one row.
            nodelist = new ISystemNode[blaster_count];
            int l = 0;
            for (ISystemNode ub : usb_blasters) {
                try {
                    ISystemNode sn0 = fs.findDescendantByName(ub, finding_device);
                    if (sn0 != null) {
                        device_count++;
                        // valid_usb gets one slot per cable in iteration order, counting the
                        // cable's rows (matching ports) below. getActualBlasterCount uses it to
                        // turn the chosen row back into a cable. There is room for 256 cables.
                        valid_usb[valid_count++] = 0;
                        // When the device has no ISLDService node, iterator().next() throws and
                        // the empty catch below drops this cable, leaving its valid_usb slot at 0.
                        // The node found only confirms a service exists; rows come from the
                        // device's direct children.
                        ISystemNode sn = fs.findDescendantsByType(sn0, ISLDService.class).iterator().next();                        
                        if (sn != null) {
                            for (ISystemNode child : sn0.getChildren()) {
                                String child_path = child.getPath();
                                String comp = "";
                                // An empty port matches every child whose path contains "(110:8
                                // v0". Otherwise "#", the port and ")" are appended to the pattern.
                                if (port.length() == 0) {
                                    comp = "(110:8 v0";
                                } else {
                                    comp = "(110:8 v0 #" + port + ")";
                                }
                                // With port "2" a child path must contain "(110:8 v0 #2)"; with an
                                // empty port every child whose path holds "(110:8 v0" matches, so
                                // one device can give several rows.
                                if (child_path.contains(comp)) {
                                    port_count++;
                                    valid_usb[valid_count - 1]++;
                                    System.out.println(child_path);
                                    sn = child;
                                    // Grows the array by one slot at a time once the rows
                                    // outnumber its length.
                                    if (l == nodelist.length) {
                                        nodelist = Arrays.copyOf(nodelist, l + 1);
                                    }
                                    nodelist[l++] = sn;         
                                    // The row label is the name of the matched child's
                                    // grandparent, then "->", then its parent's name.
                                    String devpath = sn.getParent().getParent().getName();
                                    devpath = devpath + "->" + sn.getParent().getName();
                                    String row_text = devpath + "\r\n";
                                    DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                                    Object[] data = {row_text};
                                    Tmodel.addRow(data);
                                }
                            }
                        }
                    } else {
                        valid_usb[valid_count++] = 0;
                    }
                } catch (Exception ex) {
                }
            }
            // From here blaster_count holds the number of rows, so the test below asks about rows
            // rather than cables.
            blaster_count=l;
        } catch (Exception ex) {
            throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
        }
        if (device_count == 0) {
            throw new Exception("Could not find device " + finding_device);
        }
        if (port_count == 0) {
            throw new Exception("Could not find port " + port + " on " + finding_device);
        }
        // A selected value left from an earlier call is reused as is, and selected_blaster is then
        // not recomputed.
        if (selected == -1) {
            // port_count rises in the same branch that adds a row, so both tests ask whether there
            // is more than one row to choose from.
            if (blaster_count>1 || port_count > 1) {
                this.setVisible(true);
                // When the modal dialog returns, selected holds the chosen row or -1, and that is
                // mapped back to a 1-based cable number.
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            } else if (blaster_count== 0 || blaster_count== 1) {
                // A single row is taken without showing the dialog.
                selected = 0;
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            }
        }
        ISLDService m = null;
        try {
            // With selected still -1 after the dialog was closed without a choice, this index
            // fails and the catch reports it as a missing Virtual-JTAG interface.
            m = (ISLDService) nodelist[selected].getInterface(ISLDService.class);
        } catch (Exception ex) {
            throw new Exception("Could not get Virtual-JTAG interface on " + finding_device + "\n\r" + ex);
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    // Device programming service
    public IDeviceProgram serachIDeviceProgram(String finding_device) throws Exception {
        // Fills nodelist with one IDeviceProgram node per cable holding the device and settles
        // selected before the node is read.
        getIDeviceProgramNodeList(finding_device);        
        IDeviceProgram m = null;
        try {
            m = (IDeviceProgram) nodelist[selected].getInterface(IDeviceProgram.class);
        } catch (Exception ex) {
            throw new Exception("Could not get programmable interface on " + finding_device + "\n\r" + ex);
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    // Maps a selection index to the 1-based index of the matching blaster, or 0 if none.
    // valid_usb holds the number of rows that each blaster gave.
    private int getActualBlasterCount(int selected, int blaster_count, int[] valid_usb) {
        int selected_usb = 0;
        int count = 0;
        // Example: valid_usb {2, 0, 3} and selected 3 skip the first cable (count becomes 2), skip
        // the empty second one, and stop at the third because 2 + 3 > 3, returning 3. selected -1
        // returns the first cable with rows; selected 5 matches none and returns 0.
        for (int k = 0; k < blaster_count; k++) {
            if (valid_usb[k] > 0) {
                if (count + valid_usb[k] > selected) {
                    selected_usb = k + 1;
                    break;
                } else {
                    count += valid_usb[k];
                }
            }
        }
        return selected_usb;
    }

    public void setPosition(int x, int y) {
        this.setLocation(x, y);
    }

    public void setWindowSize(int width, int height) {
        this.setSize(width, height);
    }

    /**
     * Same scan as serachVJ, but adds one row per cable holding the device and stores that
     * device's first IJTAGDebug node; serachAVMM reads nodelist from here.
     */
    private void getNodeList(String finding_device) throws Exception {
        int device_count = 0;
        int valid_usb[] = new int[256];
        int valid_count = 0;
        for (int i = 0; i < valid_usb.length; i++) {
            valid_usb[i] = 0;
        }
        try {
            model = SystemConsoleProvider.createDefault();
            model.start(true);
            model.waitForCurrentTasksToComplete();
            fs = model.getVirtualFilesystem();
            connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
            usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);
            for (ISystemNode ub : usb_blasters) {
                blaster_count++;
            }
        } catch (Exception ex) {
            throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
        }
        int keep_blaster_count=blaster_count;
        if (blaster_count == 0) {
            throw new Exception("No USB Blaster detected.\r\nPlease check connections and restart the program.");
        }
        try {
            nodelist = new ISystemNode[blaster_count];
            int l = 0;
            for (ISystemNode ub : usb_blasters) {
                try {
                    ISystemNode sn0 = fs.findDescendantByName(ub, finding_device);
                    if (sn0 != null) {
                        device_count++;
                        // Each matching cable gives exactly one row here, so its valid_usb slot is
                        // 1 and getActualBlasterCount maps row k to the k-th matching cable.
                        valid_usb[valid_count++] = 1;
                        try {
                            // A device without an IJTAGDebug node makes next() throw, which the
                            // catch below handles.
                            ISystemNode sn = fs.findDescendantsByType(sn0, IJTAGDebug.class).iterator().next();
                            if (sn != null) {
                                nodelist[l++] = sn;
                                String devpath = ub.getName();
                                devpath = devpath + "->" + finding_device;
                                String row_text = devpath + "\r\n";
                                DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                                Object[] data = {row_text};
                                Tmodel.addRow(data);
                            }
                        } catch (Exception ex) {
                            // The row and a null entry are still added, so row indices and
                            // nodelist stay aligned; the null only fails later when serachAVMM
                            // asks it for a service.
                            nodelist[l++] = null;
                            String devpath = ub.getName();
                            devpath = devpath + "->" + finding_device;
                            String row_text = devpath + "\r\n";
                            DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                            Object[] data = {row_text};
                            Tmodel.addRow(data);
                        }
                    } else {
                        valid_usb[valid_count++] = 0;
                    }
                } catch (Exception ex) {
                    // A lookup failure on this cable records it as giving no rows, keeping
                    // valid_usb in step with the cable order.
                    valid_usb[valid_count++] = 0;
                }
            }
            // blaster_count now holds the number of rows rather than the number of cables.
            blaster_count=l;
        } catch (Exception ex) {
            throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
        }
        if (device_count == 0) {
            throw new Exception("Could not find device " + finding_device);
        }
        if (selected == -1) {
            // More than one cable holding the device opens the dialog; one cable is taken without
            // asking.
            if (blaster_count>1 || device_count > 1) {
                this.setVisible(true);
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            } else if (blaster_count== 0 || blaster_count== 1) {
                selected = 0;
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            }
        }
    }

    /**
     * Same as getNodeList except that the stored node is the device's first IDeviceProgram node;
     * it is public, so a caller can fill the table and settle the selection without opening a
     * service.
     */
    public void getIDeviceProgramNodeList(String finding_device) throws Exception {
        int device_count = 0;
        int valid_usb[] = new int[256];
        int valid_count = 0;
        for (int i = 0; i < valid_usb.length; i++) {
            valid_usb[i] = 0;
        }
        try {
            model = SystemConsoleProvider.createDefault();
            model.start(true);
            model.waitForCurrentTasksToComplete();
            fs = model.getVirtualFilesystem();
            connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
            usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);
            for (ISystemNode ub : usb_blasters) {
                blaster_count++;
            }
        } catch (Exception ex) {
            throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
        }
        int keep_blaster_count=blaster_count;
        if (blaster_count == 0) {
            throw new Exception("No USB Blaster detected.\r\nPlease check connections and restart the program.");
        }
        try {
            nodelist = new ISystemNode[blaster_count];
            int l = 0;
            for (ISystemNode ub : usb_blasters) {
                try {
                    ISystemNode sn0 = fs.findDescendantByName(ub, finding_device);
                    if (sn0 != null) {
                        device_count++;
                        valid_usb[valid_count++] = 1;
                        try {
                            ISystemNode sn = fs.findDescendantsByType(sn0, IDeviceProgram.class).iterator().next();
                            if (sn != null) {
                                nodelist[l++] = sn;
                                String devpath = ub.getName();
                                devpath = devpath + "->" + finding_device;
                                String row_text = devpath + "\r\n";
                                DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                                Object[] data = {row_text};
                                Tmodel.addRow(data);
                            }
                        } catch (Exception ex) {
                            // As in getNodeList, a device lacking the service still gets a row
                            // with a null entry, so the row index and nodelist agree.
                            nodelist[l++] = null;
                            String devpath = ub.getName();
                            devpath = devpath + "->" + finding_device;
                            String row_text = devpath + "\r\n";
                            DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                            Object[] data = {row_text};
                            Tmodel.addRow(data);
                        }
                    } else {
                        valid_usb[valid_count++] = 0;
                    }
                } catch (Exception ex) {
                    valid_usb[valid_count++] = 0;
                }
            }
            blaster_count=l;
        } catch (Exception ex) {
            throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
        }
        if (device_count == 0) {
            throw new Exception("Could not find device " + finding_device);
        }
        if (selected == -1) {
            if (blaster_count > 1 || device_count > 1) {
                this.setVisible(true);
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            } else if (blaster_count == 0 || blaster_count == 1) {
                selected = 0;
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            }
        }
    }

    //Processor Service
    public IProcessorService serachPS() throws Exception {
        ISystemNode ub = null;
        // Relies on an earlier discovery call having filled usb_blasters and fs. With
        // selected_blaster 2 the loop calls next() twice and lands on the second cable; with -1
        // the first cable is taken.
        if (selected_blaster == -1) {
            ub = usb_blasters.iterator().next();
        } else {
            Iterator<ISystemNode> it = usb_blasters.iterator();
            for (int i = 0; i < selected_blaster && it.hasNext(); i++) {
                ub = it.next();
            }
        }
        // When the cable has no processor service node, next() throws and that exception leaves
        // this method without a message.
        ISystemNode ips = fs.findDescendantsByType(ub, IProcessorService.class).iterator().next();
        IProcessorService ps = (IProcessorService) ips.getInterface(IProcessorService.class);
        if (!ps.isOpen()) {
            try {
                ps.open();
            } catch (Exception ex) {
                throw new Exception("Could not open IProcessorService\n\r" + ex);
            }
        }
        return ps;
    }

    //Jtag-uart service
    public IByteStreamService serachJtagUart() throws Exception {
        ISystemNode ub = null;
        IByteStreamService jus = null;
        // Same cable choice as serachPS: -1 means the first cable, otherwise a 1-based count of
        // iterator steps.
        if (selected_blaster == -1) {
            ub = usb_blasters.iterator().next();
        } else {
            Iterator<ISystemNode> it = usb_blasters.iterator();
            for (int i = 0; i < selected_blaster && it.hasNext(); i++) {
                ub = it.next();
            }
        }
        // Non-matching nodes are removed from the returned collection, so each pass's
        // iterator().next() yields a new candidate. This requires the collection to support
        // remove. The loop stops at the first path containing comp; when none does, uss ends
        // null and the search fails.
        Collection<ISystemNode> ibs = fs.findDescendantsByType(ub, IByteStreamService.class);
        // The pass count is fixed from the initial size, so the loop makes at most that many
        // attempts while the collection shrinks.
        int stream_count = ibs.size();
        // MFG:110 ID:128 INST:0 VER:3
        String comp = "(110:128 v3 #0)";
        ISystemNode uss = null;
        for (int i = 0; i < stream_count; i++) {
            uss = ibs.iterator().next();
            if (uss.getPath().contains(comp)) {
                break;
            }
            ibs.remove(uss);
            uss = null;
        }
        // A match found earlier is kept because the break skips the remove and reset; the stream
        // is returned without an isOpen or open step.
        if (uss != null) {
            jus = (IByteStreamService) uss.getInterface(IByteStreamService.class);
        }
        if (jus == null) {
            throw new Exception("could not find Jtag-Uart");
        }
        return jus;
    }

    private void getBlaster() throws Exception {
        // Works only while no cable has been chosen; with selected_blaster set, it adds no rows
        // and starts nothing.
        if (selected_blaster == -1) {
            try {
                // A console and cable list left by an earlier call are reused rather than started
                // again.
                if (fs == null) {
                    model = SystemConsoleProvider.createDefault();
                    model.start(true);
                    model.waitForCurrentTasksToComplete();
                    fs = model.getVirtualFilesystem();
                    connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
                    usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);
                    for (ISystemNode ub : usb_blasters) {
                        blaster_count++;
                    }
                }
            } catch (Exception ex) {
                throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
            }
            // The count check runs even when the cables came from an earlier call.
            if (blaster_count == 0) {
                throw new Exception("No USB Blaster detected.\r\nPlease check connections and restart the program.");
            }
            try {
                // One row per cable, in usb_blasters order, so selectBlaster can use a row index
                // as a cable index. A cable with children A and B shows as its name, "->", then
                // "A: B: ".
                for (ISystemNode ub : usb_blasters) {
                    List<ISystemNode> children = ub.getChildren();
                    String node_list = "";
                    for (int c = 0; c < children.size(); c++) {
                        ISystemNode tmp_node = children.get(c);
                        node_list = node_list + tmp_node.getName() + ": ";

                    }
                    String devpath = ub.getName();
                    devpath = devpath + "->" + node_list;
                    String row_text = devpath + "\r\n";
                    DefaultTableModel Tmodel = (DefaultTableModel) this.jTable1.getModel();
                    Object[] data = {row_text};
                    Tmodel.addRow(data);
                }
            } catch (Exception ex) {
                throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
            }
        }
    }

    /**
     * Resolves selected to a cable in usb_blasters order and stores it 0-based in
     * selected_blaster. getActualBlasterCount, by contrast, stores a 1-based value. getBlaster
     * adds the table rows in the same order, so a row index is a cable index. A selected value
     * other than -1 is reused without asking. With zero or one cable, the first is taken silently.
     * Closing the dialog with no row chosen throws. If selected matches no cable, null is returned.
     */
    private ISystemNode selectBlaster() throws Exception {
        if (selected == -1) {
            if (blaster_count > 1) {
                // The modal dialog blocks here until a handler records a row in selected and hides
                // the window.
                this.setVisible(true);
                if (selected == -1) {
                    throw new Exception("No USB Blaster selected");
                }
                selected_blaster = selected;
            } else if (blaster_count == 0 || blaster_count == 1) {
                selected = 0;
                selected_blaster = selected;
            }
        } else {
            selected_blaster = selected;
        }
        // Walks usb_blasters counting from 0 until the count equals selected_blaster.
        int l = 0;
        ISystemNode return_ub = null;
        for (ISystemNode ub : usb_blasters) {
            if (l == selected_blaster) {
                return_ub = ub;
                break; 

            }
            l++;
        }
        return return_ub;
    }

    private ISystemNode getDevice(ISystemNode ub, String finding_device) throws Exception {
        // The device is looked up by name under the chosen cable; a null result means it is
        // absent.
        ISystemNode sn0 = fs.findDescendantByName(ub, finding_device);
        if (sn0 == null) {
            throw new Exception("Could not find device " + finding_device);
        }
        return sn0;
    }

    private ISystemNode getDevicebyID(ISystemNode ub, String finding_device) throws Exception {
        // Returns the first IJtagDevice node, in the collection's order, whose string form
        // contains the given text; callers send text holding "0x" here.
        Collection<ISystemNode> possibleNodes = fs.findDescendantsByType(ub, IJtagDevice.class);
        for (ISystemNode node : possibleNodes) {
            String dev = node.toString();
            if (dev.contains(finding_device)) {
                return node;
            }
        }
        throw new Exception("Could not find device " + finding_device);
    }

    /**
     * Returns the first node of the given service type under sn0; when there is none, next()
     * throws and the user is shown the same message box as in serachAVMM.
     */
    private ISystemNode getServiceClass(ISystemNode sn0, Class serviceClass) throws Exception {
        ISystemNode sn = null;
        try {
            sn = fs.findDescendantsByType(sn0, serviceClass).iterator().next();
        } catch (Exception ex) {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Please configure FPGA with a BTS design");      
            frame.dispose();
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }
        return sn;
    }

    /**
     * Get ISystemNode by its MFG, INST, VER and ID.
     */
    private ISystemNode getPort(ISystemNode sn0, String port) throws Exception {
        ISystemNode sn = null;
        for (ISystemNode child : sn0.getChildren()) {
            // Reads the debug information of each direct child of the device to compare its
            // instance, encoded ID and version with the port.
            IDebugMarker idebug = (IDebugMarker) child.getInterface(IDebugMarker.class);
            Map info_map = idebug.getDebugInformation();
            Object sld_instance = info_map.get(IDebugMarker.InfoKey.SLD_INSTANCE);
            Object sld_encoded_id = info_map.get(IDebugMarker.InfoKey.SLD_ENCODED_ID);
            Object sld_version = info_map.get(IDebugMarker.InfoKey.VERSION);
            int diff = 0;
            // The instance is compared with the port text exactly as given, not with its decoded
            // number.
            if (sld_instance.toString().compareTo(port) != 0) {
                diff++;
            }
            // Integer.decode accepts decimal, 0x hex or leading-zero octal. With port "2" the
            // expected ID is the decimal text of 0x406E00 + 2, which is "4222466". A port "010"
            // decodes to 8 but must still equal "010" as instance text.
            String expected_id = Integer.toString(0x406E00 + Integer.decode(port));
            if (sld_encoded_id.toString().compareTo(expected_id) != 0) {
                diff++;
            }
            // The version must be exactly "0" as text.
            if (sld_version.toString().compareTo("0") != 0) {
                diff++;
            }
            // Only a child with no mismatches is taken, and the first such child in getChildren
            // order wins.
            if (diff == 0) {
                sn = child;
                break;
            }
        }
        if (sn == null) {
            throw new Exception("Could not find port " + port);
        }
        return sn;
    }

    //IDeviceProgram
    /**
     * Search Programming interface.
     *
     * @param finding_device
     * @return If it is success to open a interface, return instance of
     * IDeviceProgram corresponds to finding_device.
     * @throws Exception
     */
    public IDeviceProgram serachIDeviceProgram2(String finding_device) throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        ISystemNode sn0 = null;
        // Text holding "0x" is matched against device string forms; other text is matched as a
        // node name.
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }
        // The first IDeviceProgram node under the device is used; when there is none, next()
        // throws and the exception leaves this method unchanged.
        ISystemNode sn = fs.findDescendantsByType(sn0, IDeviceProgram.class).iterator().next();
        IDeviceProgram m = (IDeviceProgram) sn.getInterface(IDeviceProgram.class);
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    //Virtual JTAG (SLD)
    /**
     * Search Virtual-JTAG interface.
     *
     * @param finding_device
     * @param port
     * @return If it is success to open a interface, return instance of
     * ISLDService corresponds to port in finding_device.
     * @throws Exception
     */
    public ISLDService serachVJ2(String finding_device, String port) throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }
        // getPort throws when no child of the device matches the port's instance, ID and version.
        ISystemNode sn = getPort(sn0, port);
        ISLDService m = null;
        try {
            m = (ISLDService) sn.getInterface(ISLDService.class);
        } catch (Exception ex) {
            throw new Exception("Could not get Virtual-JTAG interface on " + finding_device + "\n\r" + ex);
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    //Virtual JTAG (IJtagChannelFactory)
    /**
     * Search Virtual-JTAG interface.
     *
     * @param finding_device
     * @param port
     * @return the JTAG channel created on port in finding_device.
     * @throws Exception
     */
    public IJtagChannel serachVJ_direct(String finding_device, String port) throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }        
        ISystemNode sn = getPort(sn0, port);
        IJtagChannelFactory m = null;
        try {
            // Eight claims are built for indices 0 to 7, each with false as its second argument,
            // and handed to create; failures in getInterface or create share the one message.
            m = (IJtagChannelFactory) sn.getInterface(IJtagChannelFactory.class);
            List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<>();
            claims.add(new IJtagChannelFactory.JtagClaim(0, false));
            claims.add(new IJtagChannelFactory.JtagClaim(1, false));
            claims.add(new IJtagChannelFactory.JtagClaim(2, false));
            claims.add(new IJtagChannelFactory.JtagClaim(3, false));
            claims.add(new IJtagChannelFactory.JtagClaim(4, false));
            claims.add(new IJtagChannelFactory.JtagClaim(5, false));
            claims.add(new IJtagChannelFactory.JtagClaim(6, false));
            claims.add(new IJtagChannelFactory.JtagClaim(7, false));
            // The created channel is returned directly, without the isOpen and open step the other
            // lookups use.
            return m.create(claims);
        } catch (Exception ex) {
            throw new Exception("Could not get Virtual-JTAG interface on " + finding_device + "\n\r" + ex);
        }
    }

    //AvalonMM (master)
    /**
     * Search AvalonMM interface.
     *
     * @param finding_device
     * @return If it is success to open a interface, return instance of
     * IMemoryService corresponds to finding_device.
     * @throws Exception
     */
    public IMemoryService serachAVMM2(String finding_device) throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }
        // The memory master is the device's descendant named "master"; if it is absent, sn is null
        // and the resulting exception is reported as a missing BTS design.
        ISystemNode sn = fs.findDescendantByName(sn0, "master");
        IMemoryService m = null;
        try {
            m = (IMemoryService) sn.getInterface(IMemoryService.class);
        } catch (Exception ex) {          
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open SystemConsole interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    //Processor Service
    /**
     * Search IProcessorService.
     *
     * @return If it is success to open a interface, return instance of
     * IProcessorService.
     * @throws Exception
     */
    public IProcessorService serachPS2() throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        // The first processor service node under the chosen cable is used; when there is none,
        // next() throws.
        ISystemNode ips = fs.findDescendantsByType(ub, IProcessorService.class).iterator().next();
        IProcessorService ps = (IProcessorService) ips.getInterface(IProcessorService.class);
        if (!ps.isOpen()) {
            try {
                ps.open();
            } catch (Exception ex) {
                throw new Exception("Could not open IProcessorService\n\r" + ex);
            }
        }
        return ps;
    }

    //Jtag-uart service
    /**
     * Search Jtag-Uart interface.
     *
     * @return Jtag-uart interface.
     * @throws Exception
     */
    public IByteStreamService serachJtagUart2() throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();
        // Same remove-and-retry scan as serachJtagUart, but a path only needs to contain
        // "jtaguart"; the stream is returned without being opened.
        Collection<ISystemNode> ibs = fs.findDescendantsByType(ub, IByteStreamService.class);
        int stream_count = ibs.size();
        String comp = "jtaguart";
        ISystemNode uss = null;
        for (int i = 0; i < stream_count; i++) {
            uss = ibs.iterator().next();
            if (uss.getPath().contains(comp)) {
                break;
            }
            ibs.remove(uss);
            uss = null;
        }
        IByteStreamService jus = null;
        if (uss != null) {
            jus = (IByteStreamService) uss.getInterface(IByteStreamService.class);
        }
        if (jus == null) {
            throw new Exception("could not find Jtag-Uart");
        }
        return jus;
    }

    /**
     * Query system to determine if a single USB Blaster with the corresponding
     * JTAG chain exists, and set {@code selected_blaster} accordingly.
     *
     * @param finding_device
     * @throws Exception
     */
    public void autoDetect(String finding_device) throws Exception {
        ISystemNode sn0 = null;
        int numOfTargetDevice = 0;
        int i = 0;
        // getBlaster fills usb_blasters only while selected_blaster is -1; otherwise this uses the
        // cables from an earlier call.
        getBlaster();  //set usb_blasters
        int size = usb_blasters.size();
        // One flag per cable in usb_blasters order: 1 when the device was found under that cable.
        int[] activeBlaster = new int[size];
        for (ISystemNode ub : usb_blasters) {
            try {
                if (finding_device.contains("0x")) {
                    sn0 = getDevicebyID(ub, finding_device);
                } else {
                    sn0 = getDevice(ub, finding_device);
                }
                numOfTargetDevice++;
                activeBlaster[i] = 1;
            } catch (Exception ex) {
                // Any failure of the device lookup, including the not-found exception, marks the
                // cable as not holding the device.
                activeBlaster[i] = 0;
            }
            i++;
        }

        // Several matching cables lead to selectBlaster, whose dialog lists every cable from
        // getBlaster's rows, not only the matching ones.
        if (numOfTargetDevice > 1) {
            selectBlaster();
        } else {
            // Picks the first flagged cable: flags {0, 1, 0} give selected 1. With no flag set the
            // loop ends at the cable count, so {0, 0} gives 2, which selectBlaster later matches
            // to no cable and returns null.
            int l = 0;
            for (l=0; l< usb_blasters.size(); l++) {
              if (activeBlaster[l] == 1) {
                  break;
              }
            }               
            selected=l; 
            selected_blaster = selected;
        }
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Its row index is what the handlers write to selected; rows are added by the discovery
     * methods.
     */
    private javax.swing.JTable jTable1;
}
