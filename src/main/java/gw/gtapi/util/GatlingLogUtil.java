/*
 * Command-line tool that scans a Gatling simulation log for lines starting with REQUEST. It
 * collects the distinct "<group> / <name>" ids and prints them sorted, between banner lines sized
 * to the longest id. getRequestIds does the reading, and main only checks for the single path
 * argument before printing.
 */
package gw.gtapi.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class GatlingLogUtil {

    /** Reads the Gatling simulation log file and extracts unique request ids,
     *  in the form "<group> / <name>" */
    public static List<String> getRequestIds(File logFile) throws IOException {
        final String SEP = " / ";
        Set<String> requestIds = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("REQUEST")) {
                    // Fields are tab-separated, with field 1 the group and field 2 the name, so
                    // "REQUEST\tcheckout\tsubmit" gives "checkout / submit". A missing group
                    // becomes empty, and a missing name prints as "null".
                    String[] parts = line.split("\t");
                    String group = parts.length > 1 ? parts[1] : "";
                    String name = parts.length > 2 ? parts[2] : null;
                    requestIds.add(group + SEP + name);
                }
            }
        }
        // The set removes duplicates, and sorting gives a stable alphabetical order.
        List<String> result = new ArrayList<>(requestIds);
        Collections.sort(result);
        return result;
    }

    private static void printRequestIdsTable(List<String> requestIds) {
        Optional<String> longestId = requestIds.stream().max(Comparator.comparingInt(String::length));
        if (longestId.isEmpty()) {
            System.out.println("No requests found");
        } else {
            int lineLen = longestId.get().length();
            System.out.println("=".repeat(lineLen));
            String HEADER_PREFIX = "---- Requests ";
            System.out.print(HEADER_PREFIX);
            // Pads the header with dashes to the banner width; e.g. a 20-character longest id adds
            // 6 dashes after the 14-character prefix, and narrower banners get no padding.
            if (HEADER_PREFIX.length() < lineLen) {
                System.out.println("-".repeat(lineLen - HEADER_PREFIX.length()));
            } else {
                System.out.println();
            }
            for (String id : requestIds) {
                System.out.println(id);
            }
            System.out.println("=".repeat(lineLen));
        }
    }

    /** Reads a log file, and prints all request ids found (in format "<group> / <name>") */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java " + GatlingLogUtil.class.getName() +
                    " path/to/simulation.log");
            System.exit(1);
        }
        List<String> requestIds = getRequestIds(new File(args[0]));
        printRequestIdsTable(requestIds);
    }
}
