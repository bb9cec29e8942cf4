/*
 * Tests the native shared-memory wrapper by opening a 2048-byte mapping under a name, writing
 * through the handle or by name, and reading back by name. Failures are checked by the bracketed
 * code that ends each exception message. start records the handle so the After method can stop
 * sharing it.
 */
package phl.lib.memory.sharedMemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import org.junit.After;
import org.junit.Test;
import phl.lib.memory.sharedMemory.SharedMemory.SharedMemoryException;

public class SharedMemoryTest {

    private final SharedMemory memory = new SharedMemory(new File("target"));
    /**
     * Handle from the last start; zero means there is nothing for stop to release.
     */
    private int hMapFile;

    private interface Call {
        void run() throws SharedMemoryException;
    }

    private int start(String filename) throws SharedMemoryException {
        return hMapFile = memory.startSharing(filename, 2048);
    }

    /**
     * Passes only if the call throws SharedMemoryException with a message ending in the bracketed
     * code; a normal return fails the test.
     */
    private static void assertThrows(String code, Call call) {
        try {
            call.run();
            fail("no SharedMemoryException");
        }
        catch (SharedMemoryException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("[" + code + "]"));
        }
    }

    @After
    public void stop() throws SharedMemoryException {
        if (hMapFile != 0) {
            memory.stopSharing(hMapFile);
        }
    }

    @Test
    public void startSharingWritesThroughHandle() throws SharedMemoryException {
        memory.shareToHandle(start("test.handle"), "through the handle");
        assertEquals("through the handle", memory.read("test.handle"));
    }

    @Test
    public void shareWritesByName() throws SharedMemoryException {
        start("test.name");
        memory.share("test.name", "by name");
        assertEquals("by name", memory.read("test.name"));
    }

    @Test
    public void getHandleWrites() throws SharedMemoryException {
        start("test.get");
        memory.shareToHandle(memory.getHandle("test.get"), "got");
        assertEquals("got", memory.read("test.get"));
    }

    @Test
    public void stopSharingRemovesName() throws SharedMemoryException {
        memory.stopSharing(start("test.stop"));
        // Zeroed so the After method does not stop sharing this handle a second time.
        hMapFile = 0;
        assertThrows("SHARED_MEMORY_ERROR_OPENING_MAPPING_OBJECT", () -> memory.read("test.stop"));
    }

    @Test
    public void readGivesLatestTextInAtMost1024Bytes() throws SharedMemoryException {
        int h = start("test.rules");
        memory.share("test.rules", "a longer text");
        // A shorter text written after a longer one reads back alone, with no tail of the earlier
        // text.
        memory.shareToHandle(h, "short");
        assertEquals("short", memory.read("test.rules"));
        memory.shareToHandle(h, "gr\u00fc\u00dfe");
        assertEquals("gr\u00fc\u00dfe", memory.read("test.rules"));
        memory.share("test.rules", new String(new char[1500]).replace('\0', 'x'));
        // A 1500-character text reads back as 1024 characters, though the mapping was opened at
        // 2048 bytes.
        assertEquals(1024, memory.read("test.rules").length());
    }

    @Test
    public void unsharedNameThrows() {
        assertThrows("SHARED_MEMORY_ERROR_OPENING_MAPPING_OBJECT", () -> memory.read("test.unshared"));
        assertThrows("SHARED_MEMORY_ERROR_OPENING_MAPPING_OBJECT", () -> memory.share("test.unshared", "x"));
        // getHandle on an unshared name ends its message with a different code than read and share
        // do.
        assertThrows("*Unknown error code(1)*", () -> memory.getHandle("test.unshared"));
    }

    @Test
    public void startSharingOfRefusedNameThrows() {
        // A name containing a slash is refused when the mapping is created.
        assertThrows("SHARED_MEMORY_ERROR_CREATING_MAPPING_OBJECT", () -> start("test/refused"));
    }
}
