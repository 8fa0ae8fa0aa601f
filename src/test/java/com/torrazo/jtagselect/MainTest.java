package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISLDService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Main's functions, joined as Main joins them: autoDetect, then the search.
 */
public class MainTest {

    static String chainFile() throws Exception {
        // Going through the URI decodes escapes such as spaces. It works only while chain.txt is a
        // file on disk, not inside a jar.
        return new File(MainTest.class.getResource("/chain.txt").toURI()).getPath();
    }

    /** Points the System Console stand-in at a chain file holding text. */
    static void useChain(String text) throws Exception {
        // The property names this temp file until the next setUp.
        File file = File.createTempFile("chain", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        System.setProperty("systemconsole.connections", file.getPath());
    }

    /** The service that the node named name offers, from the tree the search used. */
    static Object service(JtagSelect js, String name, Class<?> type) {
        // Takes the first depth-first node with this name. If none exists, this throws
        // NullPointerException.
        return js.fs.findDescendantByName(js.connections, name).getInterface(type);
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("systemconsole.connections", chainFile());
    }

    @Test
    public void function0OpensTheAvalonMaster() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        IMemoryService m = js.serachAVMM2("EP4CE22");
        assertSame(service(js, "master", IMemoryService.class), m);
        assertTrue(m.isOpen());
    }

    @Test
    public void function1CreatesAChannelOnThePort() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        assertNotNull(js.serachVJ_direct("EP4CE22", "1"));
    }

    @Test
    public void function2OpensTheVirtualJtagPort() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE22");
        ISLDService m = js.serachVJ2("EP4CE22", "1");
        assertSame(service(js, "(110:8 v0 #1)", ISLDService.class), m);
        assertTrue(m.isOpen());
    }

    @Test
    public void aDeviceIsFoundByItsJtagId() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("0x020F30DD");
        assertSame(service(js, "master", IMemoryService.class), js.serachAVMM2("0x020F30DD"));
    }

    @Test
    public void searchesSayWhatIsMissing() throws Exception {
        JtagSelect js = new JtagSelect();
        js.autoDetect("EP4CE99");
        assertTrue(assertThrows(Exception.class, () -> js.serachAVMM2("EP4CE99"))
                .getMessage().contains("Could not find device EP4CE99"));

        JtagSelect port = new JtagSelect();
        port.autoDetect("EP4CE22");
        assertTrue(assertThrows(Exception.class, () -> port.serachVJ2("EP4CE22", "2"))
                .getMessage().contains("Could not find port 2"));

        // An empty chain leaves no cable node, so autoDetect fails before any search.
        useChain("");
        assertTrue(assertThrows(Exception.class, () -> new JtagSelect().autoDetect("EP4CE22"))
                .getMessage().contains("No USB Blaster detected"));
    }

    @Test
    public void mainEndsWhenTheSearchFails() throws Exception {
        // Main runs in a child JVM so its exit code can be checked. The chain goes in by -D
        // because this JVM's properties do not carry over. stderr is merged so the message can be
        // read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dsystemconsole.connections=" + chainFile(),
                Main.class.getName(), "EP4CE99", "0").redirectErrorStream(true).start();
        // The limit turns a Main that never ends into a failure instead of a hung test run.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("Main did not end");
        }
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Could not find device EP4CE99"));
    }
}
