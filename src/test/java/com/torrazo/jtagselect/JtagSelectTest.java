package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.ISLDService;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import static com.torrazo.jtagselect.MainTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The searches that other programs call, on the tests' chain, where the device is on the second
 * cable.
 */
public class JtagSelectTest {

    /** Plays the user: once the picker shows, selects row and clicks Select. */
    static void pickRow(JtagSelect js, int row) {
        // The search that shows the picker runs on the test thread after pickRow returns, so this
        // thread polls in 50 ms steps until the picker shows.
        Thread user = new Thread(() -> {
            try {
                while (!js.isShowing()) {
                    Thread.sleep(50);
                }
                // These casts hold only while the button sits at index 0 and the table's scroll
                // pane at index 1. Any exception, a failed cast included, ends the thread without
                // reaching the test.
                SwingUtilities.invokeAndWait(() -> {
                    JScrollPane pane = (JScrollPane) js.getContentPane().getComponent(1);
                    ((JTable) pane.getViewport().getView()).changeSelection(row, 0, false, false);
                    ((JButton) js.getContentPane().getComponent(0)).doClick();
                });
            } catch (Exception ex) {
            }
        });
        // As a daemon, a thread still polling for a picker that never shows cannot keep the JVM
        // alive.
        user.setDaemon(true);
        user.start();
    }

    @Before
    public void setUp() throws Exception {
        // System properties are JVM-wide and useChain replaces this one, so every test starts from
        // chain.txt.
        System.setProperty("systemconsole.connections", MainTest.chainFile());
    }

    @Test
    public void serachAVMMOpensTheMemoryOfTheDebugNode() throws Exception {
        JtagSelect js = new JtagSelect();
        IMemoryService m = js.serachAVMM("EP4CE22");
        // getInterface returns the node itself, so assertSame checks the exact node. isOpen turns
        // true only after open is called on it.
        assertSame(service(js, "debug", IMemoryService.class), m);
        assertTrue(m.isOpen());
    }

    @Test
    public void serachVJOpensThePortOrEveryPort() throws Exception {
        JtagSelect js = new JtagSelect();
        ISLDService m = js.serachVJ("EP4CE22", "1");
        assertSame(service(js, "(110:8 v0 #1)", ISLDService.class), m);
        assertTrue(m.isOpen());
        JtagSelect any = new JtagSelect();
        m = any.serachVJ("EP4CE22", "");
        assertSame(service(any, "(110:8 v0 #1)", ISLDService.class), m);
    }

    @Test
    public void serachVJRowsArePortsOnTheirCables() throws Exception {
        MainTest.useChain("B1 | JtagCable\nB1/EP4CE22 | IJtagDevice\nB1/EP4CE22/(110:8 v0 #0) | ISLDService\n"
                + "B1/EP4CE22/(110:8 v0 #1) | ISLDService\nB2 | JtagCable\nB2/EP4CE22 | IJtagDevice\n"
                + "B2/EP4CE22/(110:8 v0 #2) | ISLDService\nB2/EP4CE22/cpu | IProcessorService\n");
        JtagSelect js = new JtagSelect();
        // The test expects row 2 to be port #2, the only port on B2. serachPS then finds cpu,
        // which only B2 has.
        pickRow(js, 2);
        ISLDService m = js.serachVJ("EP4CE22", "");
        assertSame(service(js, "(110:8 v0 #2)", ISLDService.class), m);
        assertSame(service(js, "cpu", IProcessorService.class), js.serachPS());
    }

    @Test
    public void serachIDeviceProgramOpensTheProgrammer() throws Exception {
        JtagSelect js = new JtagSelect();
        IDeviceProgram m = js.serachIDeviceProgram("EP4CE22");
        assertSame(service(js, "program", IDeviceProgram.class), m);
        assertTrue(m.isOpen());
    }

    @Test
    public void serachIDeviceProgram2OpensTheProgrammer() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        assertSame(service(js, "program", IDeviceProgram.class), js.serachIDeviceProgram2("EP4CE22"));
    }

    @Test
    public void serachPSUsesTheCableOfTheFirstSearch() throws Exception {
        JtagSelect js = new JtagSelect();
        // serachPS names no device, so it must come after a search that has fixed the cable.
        js.serachAVMM("EP4CE22");
        IProcessorService ps = js.serachPS();
        assertSame(service(js, "processor", IProcessorService.class), ps);
        assertTrue(ps.isOpen());
    }

    @Test
    public void serachPS2OpensTheProcessor() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        assertSame(service(js, "processor", IProcessorService.class), js.serachPS2());
    }

    @Test
    public void serachJtagUartSkipsOtherStreams() throws Exception {
        JtagSelect js = new JtagSelect();
        js.serachAVMM("EP4CE22");
        assertSame(service(js, "jtaguart (110:128 v3 #0)", IByteStreamService.class), js.serachJtagUart());
    }

    @Test
    public void serachJtagUart2SkipsOtherStreams() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        assertSame(service(js, "jtaguart (110:128 v3 #0)", IByteStreamService.class), js.serachJtagUart2());
    }

    @Test
    public void serachJtagUartsFailWithoutAJtagUart() throws Exception {
        // The only byte stream here is named stream, not jtaguart, so both searches give the same
        // message.
        MainTest.useChain("B | JtagCable\nB/EP4CE22 | IJtagDevice\nB/EP4CE22/debug | IJTAGDebug IMemoryService\n"
                + "B/EP4CE22/stream (110:128 v3 #1) | IByteStreamService\n");
        JtagSelect js = new JtagSelect();
        js.serachAVMM("EP4CE22");
        assertEquals("could not find Jtag-Uart", assertThrows(Exception.class, js::serachJtagUart).getMessage());
        JtagSelect js2 = new JtagSelect();
        js2.autoDetect("EP4CE22");
        assertEquals("could not find Jtag-Uart", assertThrows(Exception.class, js2::serachJtagUart2).getMessage());
    }

    @Test
    public void theRowPickedDecidesTheCable() throws Exception {
        // Both cables have a node named master, and MainTest.service would return B1's first
        // match. So the expected node is looked up under B2.
        MainTest.useChain("B1 | JtagCable\nB1/EP4CE22 | IJtagDevice\nB1/EP4CE22/master | IMemoryService\n"
                + "B2 | JtagCable\nB2/EP4CE22 | IJtagDevice\nB2/EP4CE22/master | IMemoryService\n");
        JtagSelect js = new JtagSelect();
        pickRow(js, 1);
        js.autoDetect("EP4CE22");
        IMemoryService m = js.serachAVMM2("EP4CE22");
        assertSame(js.fs.findDescendantByName(js.fs.findDescendantByName(js.connections, "B2"), "master")
                .getInterface(IMemoryService.class), m);
    }

    @Test
    public void aDialogWithAParentFrameSearches() throws Exception {
        MainTest.useChain("B | JtagCable\nB/EP4CE22 | IJtagDevice\nB/EP4CE22/master | IMemoryService\n");
        // Creating a Frame needs a display. On a headless JVM this line throws HeadlessException.
        JtagSelect js = new JtagSelect(new Frame(), true);
        js.autoDetect("EP4CE22");
        assertSame(service(js, "master", IMemoryService.class), js.serachAVMM2("EP4CE22"));
    }
}
