/*
 * Rewrites class names inside a byte stream such as Java serialization data. It matches each name
 * in length-prefixed forms and splices in the replacement in the same form. The constructor
 * precomputes those forms, and refactor then scans the input one byte at a time against all of
 * them.
 */
package owg.y4.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SerializableRefactor {
  /**
   * Three blocks of equal size, each keeping the caller's order, so every even index is a search
   * string and the next index is its replacement. The blocks are, in order: "[L…;" descriptors,
   * the same descriptors with dots turned into slashes, and the bare names.
   */
  public final String[] searchAndReplace;
    
  public SerializableRefactor(String... searchAndReplace) {
      // Arguments must come in complete pairs; this check runs only when assertions are enabled.
      assert (searchAndReplace.length % 2) == 0;
      this.searchAndReplace = new String[searchAndReplace.length * 3];
      int i = 0;
      for (int j = 0; j < searchAndReplace.length; j++, i++)
          this.searchAndReplace[i] = size(searchAndReplace[j].length() + 3) + "[L" + searchAndReplace[j] + ";";
      for (int j = 0; j < searchAndReplace.length; j++, i++)
          this.searchAndReplace[i] = size(searchAndReplace[j].length() + 3) + "[L" + searchAndReplace[j].replace('.', '/') + ";";
      for (int j = 0; j < searchAndReplace.length; j++, i++)
          this.searchAndReplace[i] = size(searchAndReplace[j].length()) + searchAndReplace[j];
  }

  /**
   * Two chars holding the high byte and then the low byte of the length, so 300 becomes chars 1
   * and 44, matching how input bytes are read as chars 0–255.
   */
  private String size(int length) {
      return String.valueOf(new char[]{(char)((length & 0xFF00) >> 8), (char)(length & 0xFF)});
  }

  /**
   * Bytes are read one by one as chars 0-255. On a match, the bytes before the match are copied,
   * then the replacement as ISO-8859-1 bytes, and pending is cleared.
   */
  public byte[] refactor(InputStream in) throws IOException {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();

      int len = 0, read;
      final StringBuilder pending = new StringBuilder();
      while (true) {
          read = in.read();
          if (read >= 0) pending.append((char)read);
          else break; // end of stream

          len++;
          for (int i = 0; i < searchAndReplace.length; i += 2) {
              // A match can only end at the byte just appended, because any earlier match was
              // already handled and cleared. So len minus the pattern length is the count of bytes
              // before it.
              if (pending.indexOf(searchAndReplace[i]) != -1) {
                  int j = len - searchAndReplace[i].length();
                  for (int k = 0; j > 0; j--, k++) {
                      bos.write((byte)pending.charAt(k));
                  }
                  bos.write(searchAndReplace[i+1].getBytes(StandardCharsets.ISO_8859_1));
                  len = 0;
                  pending.setLength(0);
              }
          }
      }

      // Bytes after the last match are copied unchanged at end of stream.
      for (int i = 0; i < pending.length(); i++) {
          bos.write((byte)pending.charAt(i));
      }

      return bos.toByteArray();
  }
}
