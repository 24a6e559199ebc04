/*
 * Plain JUnit tests of FileUtils. readFileBytes stops after the chunk that reaches the limit,
 * treats 0 as the whole file, and gives null for a null path. resolvePath joins a name to the
 * folder of the second path.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readFileBytesStopsAfterTheChunkThatReachesTheLimit() throws Exception {
        File file = folder.newFile("track.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[30000]);
        }
        // 30000 bytes with a limit of 10000 give 16384, one whole chunk, which is already past the
        // limit.
        assertEquals(16384, FileUtils.readFileBytes(file.getPath(), 10000).available());
        assertEquals(30000, FileUtils.readFileBytes(file.getPath(), 0).available());
        assertNull(FileUtils.readFileBytes(null, 0));
    }

    @Test
    public void resolvePathJoinsTheFolderOfTheSecondPath() {
        assertEquals("/data/x" + File.separator + "a.txt", FileUtils.resolvePath("a.txt", "/data/x/page.html"));
        // An address with a scheme comes back unchanged.
        assertEquals("file:///a.txt", FileUtils.resolvePath("file:///a.txt", "/data/x/page.html"));
        // When the folder is the root, the result is an empty string.
        assertEquals("", FileUtils.resolvePath("a.txt", "/page.html"));
    }
}
