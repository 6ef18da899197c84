package gw.gtapi.util.fileio;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;

/**
 * Static helpers for reading and writing JSON data files and for building package paths.
 */
public class FileIOUtils {

  /**
   * Saves JSON object data to file.
   *
   * @param obj
   * @param fileName
   */
  public static void saveDataToFile(JSONObject obj, String fileName) {
    try {
      File file = new File(fileName);
      file.setReadable(true);
      file.setWritable(true);
      try (FileWriter fileWriter = new FileWriter(file)) {
        fileWriter.write(obj.toJSONString());
        fileWriter.flush();
      }
    } catch (IOException e) {
      // Only the message is carried over; the IOException itself is not attached as the cause.
      throw new RuntimeException("FileIOUtils.saveDataToFile(): Failed to save test data " + e.getMessage());
    }
  }

  /**
   * Reads file and parsers is as JSON object.
   *
   * @param fileName
   * @return
   */
  public static JSONObject readJSONFile(String fileName) {
    JSONParser jsonParser = new JSONParser();
    JSONObject data = new JSONObject();
    try {
      // Try to open the file as a local file on the file system
      File file = new File(fileName);
      // A missing or unreadable file is not an error: the empty JSONObject created above is
      // returned.
      if (file.exists() && file.canRead()) {
        try (FileReader reader = new FileReader(file)) {
          data = (JSONObject) jsonParser.parse(reader);
        }
      }
    } catch (IOException | ParseException e) {
      // A file that is there but fails to read or parse is an error, like a failed save.
      throw new RuntimeException("FileIOUtils.readJSONFile(): Failed to read test data " + e.getMessage(), e);
    }
    return data;
  }

  /*
   * attempts to file the package path for using within the resources/data/structure
   *
   * @param moduleName
   * @param srcModuleName
   * @param packageName
   * @return
   */
  public static String setPath(String moduleName, String srcModuleName, String packageName) {
    // Example: working dir "/w/repo/api", moduleName "../api", srcModuleName "core", packageName
    // "a.b" gives "/w/repo//core/a/b".
    String userDirectory = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
    moduleName = moduleName.contains("../") ? moduleName.replace("../", "") : moduleName;
    return String.format("%s/%s", StringUtils.removeEnd(userDirectory, moduleName) + "/" + srcModuleName,
            packageName.replace(".", "/"));
  }

}
