package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Common helpers.
 */
public final class Utilities {

    private Utilities() {}

    /**
     * Deletes the directory with all it holds, deepest first.
     * @param filter the paths to delete, null for all
     */
    public static void deleteDirectoryRecursive(Path directory, Predicate<Path> filter) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order puts each entry before its parent directory, so directories are empty
            // when their turn comes. The list is taken first so that the walk is closed before
            // deleting.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path p: paths) {
            // The filter is tested on directories too. A directory still holding a file that the
            // filter kept makes Files.deleteIfExists throw DirectoryNotEmptyException.
            if (filter == null || filter.test(p)) Files.deleteIfExists(p);
        }
    }

    /** The current date and time, e.g. "2026-12-12 22:28:47.123". */
    public static String formatCurrentDate() {
        // A new format on each call, since SimpleDateFormat is not thread-safe. Uses the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** A copy of the remaining bytes of the buffer; its position moves to the limit. */
    public static byte[] asByteArray(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** Decodes the %XX escapes of a URI path as UTF-8; '+' and malformed escapes stay as they are. */
    public static String decodeSpecialURIChars(String path) {
        // Without '%' the same string is returned as it is.
        if (path.indexOf('%') < 0) return path;
        ByteArrayOutputStream out = new ByteArrayOutputStream(path.length());
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi, lo;
            // Both hex digits must follow, so a trailing "%4" or a "%zz" stays literal.
            if (bytes[i] == '%' && i + 2 < bytes.length && (hi = Character.digit(bytes[i + 1], 16)) >= 0
                    && (lo = Character.digit(bytes[i + 2], 16)) >= 0) {
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        // Bytes are decoded together, so "%C3%BC" gives the single character "ü". Invalid UTF-8
        // becomes replacement characters.
        return out.toString(StandardCharsets.UTF_8);
    }
}
