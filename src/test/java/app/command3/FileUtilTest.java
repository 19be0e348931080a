/*
 * Checks that FileUtil.readFileBytes returns a file's bytes for its own path, but returns null for
 * a path that climbs 64 levels above its start before leading back down to the same file.
 */
package app.command3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPathRisingAboveItsStartIsNotRead() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "note".getBytes("UTF-8"));
        // climbs past the file system's root, where ".." stays, and down to the same file
        String rising = "../".repeat(64) + file.getAbsolutePath().substring(1);

        // The plain path reads back the written bytes, so the null on the next line comes only
        // from the rising form of the path.
        assertArrayEquals("note".getBytes("UTF-8"), FileUtil.readFileBytes(file.getPath(), ""));
        assertNull(FileUtil.readFileBytes(rising, ""));
    }
}
