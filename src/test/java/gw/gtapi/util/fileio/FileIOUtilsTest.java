/*
 * Checks the JSON file helpers: a JSON object saved to a temp file reads back equal, reading
 * leaves no open descriptor on that file, a missing file reads as an empty object, and setPath
 * joins a directory, a folder and a dotted package into one path.
 */
package gw.gtapi.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.junit.Test;

public class FileIOUtilsTest {

  @Test
  public void savedDataIsReadBack() throws IOException {
    File file = Files.createTempFile("data", ".json").toFile();
    JSONObject data = new JSONObject();
    data.put("accountNumber", "A-1");
    data.put("count", 3L);
    FileIOUtils.saveDataToFile(data, file.getPath());
    assertEquals(data, FileIOUtils.readJSONFile(file.getPath()));
    // the reader is closed again: no descriptor of this process still points at the file
    for (File descriptor : new File("/proc/self/fd").listFiles()) {
      assertNotEquals(file.getCanonicalFile(), descriptor.getCanonicalFile());
    }

    // A path with nothing behind it yields an empty object rather than an exception.
    assertTrue(FileIOUtils.readJSONFile(file.getPath() + ".missing").isEmpty());
  }

  @Test
  public void setPathBuildsThePackagePath() {
    // In a working directory /w/mod the call gets "../mod" and expects "/w//core/a/b", with the
    // dots turned into slashes.
    String userDirectory = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
    String module = new File(userDirectory).getName();
    String parent = new File(userDirectory).getParent();
    assertEquals(parent + "//core/a/b", FileIOUtils.setPath("../" + module, "core", "a.b"));
  }
}
