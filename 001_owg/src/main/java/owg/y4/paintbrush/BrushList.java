/*
 * A list of strings that registers its own serializer with ShallowSerializerUtil when the class
 * loads. Each element is written in quotes with CharEscaper escapes and read back by parse.
 */
package owg.y4.paintbrush;

import java.util.ArrayList;
import java.util.Collection;

import owg.util.stringescaper.CharEscaper;
import owg.y4.plugins.ShallowSerializerUtil;

public class BrushList extends ArrayList<String> {
  protected static CharEscaper esc;
  static {
    // Registration runs before esc is assigned; print and parse only read esc when they are
    // called.
    ShallowSerializerUtil.registerListSerializer(
      BrushList.class,
      String.class,
      (i) -> print(i),
      (type,str,ref) -> parse(str)
    );
    esc = new CharEscaper('\\', '"', '"', 'n', '\n', 'r', '\r', ',', '.');
  }
  protected static String print(String bm) {
    return "\""+esc.escape(bm)+"\"";
  }
  protected static String parse(String bm) {
    // Unquoted text is returned as is; quoted text loses its first and last char and is then
    // unescaped.
    if (!bm.startsWith("\"")) return bm;
    return esc.unescape(bm.substring(1,bm.length()-1));
  }
  public BrushList() {
    super();
  }
  public BrushList(Collection<String> elements) {
    super(elements);
  }
}
