/*
 * Reads one XML element at a time from a stream into a tree: parse fills name, attributes and
 * text, and each child parses its own element from the same stream. The getters give "" or an
 * empty stanza for anything missing, so chained lookups never meet null. decode and escape handle
 * the five predefined entities.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlStanza
{
  private static final String[] ENTITIES = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };
  public Vector children = new Vector();
  private String name = "";
  private String text = "";
  private Hashtable attributes = new Hashtable();
  
  // reads one whole element; tag is its opening tag when the caller has read that already
  public final void parse(String tag, InputStream in)
    throws IOException
  {
    // The declaration and the stream opening tag have no matching end tag, so they are skipped
    // until a real element starts.
    while ((tag.equals("")) || (tag.startsWith("?")) || (tag.startsWith("stream:stream")))
    {
      readUntil('<', in);
      tag = readUntil('>', in);
    }
    // A bare end tag, such as </stream:stream>, is reported as the end of the stream.
    if (tag.startsWith("/")) {
      throw new IOException("End of stream");
    }
    int i = 0;
    while ((i < tag.length()) && (" \t\r\n/".indexOf(tag.charAt(i)) == -1)) {
      i++;
    }
    this.name = tag.substring(0, i);
    int eq;
    while ((eq = tag.indexOf('=', i)) != -1)
    {
      // The char after '=' is the opening quote, ' or ", and the value runs to the next same
      // quote, so id="x" and id='x' both give x.
      int end = tag.indexOf(tag.charAt(eq + 1), eq + 2);
      this.attributes.put(tag.substring(i, eq).trim(), decode(tag.substring(eq + 2, end)));
      i = end + 1;
    }
    if (tag.endsWith("/")) {
      return;
    }
    while (true)
    {
      // Text around children is concatenated, so mixed content comes back joined.
      this.text = this.text + decode(readUntil('<', in));
      tag = readUntil('>', in);
      if (tag.startsWith("/")) {
        return;
      }
      XmlStanza child = new XmlStanza();
      child.parse(tag, in);
      this.children.addElement(child);
    }
  }
  
  public final String name()
  {
    return this.name;
  }
  
  public final String attribute(String n)
  {
    String value = (String)this.attributes.get(n);
    return value == null ? "" : value;
  }
  
  public final XmlStanza child(String n)
  {
    for (int i = 0; i < this.children.size(); i++)
    {
      XmlStanza child = (XmlStanza)this.children.elementAt(i);
      if (child.name.equals(n)) {
        return child;
      }
    }
    return new XmlStanza();
  }
  
  public final String childText(String n)
  {
    return child(n).text;
  }
  
  private static String readUntil(char stop, InputStream in)
    throws IOException
  {
    StringBuffer result = new StringBuffer();
    while (true)
    {
      int c = in.read();
      if (c == -1) {
        throw new IOException("End of stream");
      }
      // Lead bytes from 0xC0 start two- or three-byte UTF-8 sequences, which are rebuilt into one
      // char before the stop test.
      if (c >= 0xE0) {
        c = (c & 0x0F) << 12 | (in.read() & 0x3F) << 6 | in.read() & 0x3F;
      } else if (c >= 0xC0) {
        c = (c & 0x1F) << 6 | in.read() & 0x3F;
      }
      if (c == stop) {
        return result.toString();
      }
      result.append((char)c);
    }
  }
  
  private static String decode(String s)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Only one level is decoded: &amp;amp; gives &amp;, and an unknown entity is copied
      // unchanged.
      for (int k = 0; (c == '&') && (k < ENTITIES.length); k++) {
        if (s.startsWith(ENTITIES[k], i))
        {
          c = "<>\"'&".charAt(k);
          i += ENTITIES[k].length() - 1;
        }
      }
      result.append(c);
    }
    return result.toString();
  }
  
  public static String escape(String s)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      int k = "<>\"'&".indexOf(s.charAt(i));
      result.append(k == -1 ? s.substring(i, i + 1) : ENTITIES[k]);
    }
    return result.toString();
  }
}
