// Stand-in for the servers the app talks to, which can't be had here: Google sign-in (HTTPS /accounts/ClientAuth
// and /accounts/IssueAuthToken), Google Talk (XMPP on port 5222 with Google's extensions) and the registration
// web site. Each line on standard input plays the other users: a stanza is delivered to its "to";
// "to|sender|subject|snippet" stores a mail and pushes new-mail to "to"; "end <e-mail>" ends that user's stream.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn
{
  static final String HEADER = "<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"gmail.com\" version=\"1.0\">";
  static final Map<String, String> passwords = new LinkedHashMap<>();
  static final Map<String, String> sids = new ConcurrentHashMap<>();
  static final Map<String, String> tokens = new ConcurrentHashMap<>();
  static final Map<String, String[]> statuses = new ConcurrentHashMap<>();
  static final Map<String, Writer> online = new ConcurrentHashMap<>();
  static final Map<String, List<String>> kept = new ConcurrentHashMap<>();
  static final List<String[]> mails = new Vector<>();
  static final Set<String> userNames = Collections.synchronizedSet(new HashSet<>());
  static long lastDate = 0;

  public static void main(String[] args) throws Exception
  {
    start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; )
    {
      input(line);
    }
  }

  public static void start() throws Exception
  {
    for (String line : Files.readAllLines(Paths.get("stubs/accounts")))
    {
      passwords.put(line.split(" ")[0], line.split(" ")[1]);
    }
    char[] secret = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream("stubs/keystore.p12"), secret);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, secret);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer web = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    web.setHttpsConfigurator(new HttpsConfigurator(ssl));
    web.createContext("/", StandIn::http);
    web.start();
    ServerSocket xmpp = new ServerSocket(5222, 0, InetAddress.getLoopbackAddress());
    new Thread(() ->
    {
      while (true)
      {
        try
        {
          Socket socket = xmpp.accept();
          new Thread(() -> serve(socket)).start();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }).start();
  }

  static void http(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String body = "Not found\n";
    int code = 404;
    if (path.equals("/accounts/ClientAuth") && passwords.containsKey(query.get("Email")))
    {
      code = query.get("Email") != null && passwords.get(query.get("Email")).equals(query.get("Passwd")) ? 200 : 403;
      String sid = fresh();
      sids.put(sid, query.get("Email"));
      body = code == 200 ? "SID=" + sid + "\nLSID=" + fresh() + "\n" : "Error=BadAuthentication\n";
    }
    else if (path.equals("/accounts/IssueAuthToken") && sids.containsKey(query.get("SID")))
    {
      code = 200;
      body = fresh() + "\n";
      tokens.put(sids.get(query.get("SID")), body.trim());
    }
    else if (path.equals("/index.php") && "register".equals(query.get("task")))
    {
      code = 200;
      Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String reason = null;
      for (String field : new String[] { "username", "email", "password" })
      {
        if (fields.getOrDefault(field, "").isEmpty())
        {
          reason = "Please fill in the field " + field + ".";
        }
      }
      if (reason == null && !userNames.add(fields.get("username")))
      {
        reason = "This user name is already taken.";
      }
      body = reason == null ? "<html><body>Registration Complete</body></html>" : "<html><script>alert('" + reason + "'); window.history.go(-1);</script></html>";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  static void serve(Socket socket)
  {
    String user = null;
    String full = null;
    Writer out = null;
    try
    {
      Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      write(out, HEADER + "<stream:features><mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>X-GOOGLE-TOKEN</mechanism></mechanisms></stream:features>");
      for (String stanza; (stanza = read(in)) != null && !stanza.startsWith("</"); )
      {
        String name = stanza.split("[ />]", 2)[0].substring(1);
        String to = attribute(stanza, "to");
        String xmlns = attribute(stanza, "xmlns");
        if (name.equals("auth"))
        {
          String[] credential = new String(Base64.getDecoder().decode(between(stanza, ">", "<")), StandardCharsets.UTF_8).split("\0");
          if (credential.length != 3 || !credential[2].equals(tokens.get(credential[1])))
          {
            write(out, "<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure></stream:stream>");
            break;
          }
          user = credential[1];
          write(out, "<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>" + HEADER + "<stream:features><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>");
        }
        else if (user == null)
        {
          break;
        }
        else if (to.contains("@") && !bare(to).equals(user))
        {
          deliver(to, stanza.replaceFirst("<" + name, "<" + name + " from=\"" + full + "\""));
        }
        else if (name.equals("presence"))
        {
          online.put(user, out);
          for (String waiting : kept.getOrDefault(user, new ArrayList<>()))
          {
            write(out, waiting);
          }
          kept.remove(user);
          for (String other : online.keySet())
          {
            if (!other.equals(user))
            {
              deliver(other, stanza.replaceFirst("<presence", "<presence to=\"" + other + "\" from=\"" + full + "\""));
            }
          }
        }
        else if (name.equals("iq"))
        {
          String answer = "";
          if (xmlns.equals("urn:ietf:params:xml:ns:xmpp-bind"))
          {
            full = user + "/" + between(stanza, "<resource>", "</resource>");
            answer = "<bind xmlns=\"" + xmlns + "\"><jid>" + full + "</jid></bind>";
          }
          else if (xmlns.equals("jabber:iq:roster"))
          {
            for (String other : passwords.keySet())
            {
              answer += other.equals(user) ? "" : "<item jid=\"" + other + "\" name=\"" + other.split("@")[0] + "\" subscription=\"both\"/>";
            }
            answer = "<query xmlns=\"" + xmlns + "\">" + answer + "</query>";
          }
          else if (xmlns.equals("google:shared-status") && attribute(stanza, "type").equals("set"))
          {
            statuses.put(user, new String[] { between(stanza, "<status>", "</status>"), between(stanza, "<show>", "</show>") });
          }
          else if (xmlns.equals("google:shared-status"))
          {
            String[] status = statuses.getOrDefault(user, new String[] { "", "" });
            answer = "<query xmlns=\"" + xmlns + "\"><status>" + status[0] + "</status><show>" + status[1] + "</show></query>";
          }
          else if (xmlns.equals("google:mail:notify"))
          {
            answer = mailbox(user, attribute(stanza, "newer-than-time"));
          }
          write(out, "<iq type=\"result\" to=\"" + full + "\" id=\"" + attribute(stanza, "id") + "\">" + answer + "</iq>");
        }
      }
    }
    catch (IOException e)
    {
      System.out.println("connection of " + user + " ended: " + e);
    }
    if (user != null && out != null)
    {
      online.remove(user, out);
    }
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  static String mailbox(String user, String newerThan)
  {
    String threads = "";
    for (String[] mail : mails)
    {
      if (mail[0].equals(user) && (newerThan.isEmpty() || Long.parseLong(mail[1]) > Long.parseLong(newerThan)))
      {
        threads = "<mail-thread-info tid=\"" + mail[1] + "\" date=\"" + mail[1] + "\"><senders><sender name=\"" + mail[2] + "\"/></senders><subject>" + mail[3] + "</subject><snippet>" + mail[4] + "</snippet></mail-thread-info>" + threads;
      }
    }
    return "<mailbox xmlns=\"google:mail:notify\" result-time=\"" + System.currentTimeMillis() + "\">" + threads + "</mailbox>";
  }

  public static synchronized void input(String line) throws IOException
  {
    if (line.startsWith("<"))
    {
      deliver(attribute(line, "to"), line);
    }
    else if (line.startsWith("end "))
    {
      Writer out = online.remove(line.substring(4).trim());
      if (out != null)
      {
        write(out, "</stream:stream>");
        out.close();
      }
    }
    else if (line.contains("|"))
    {
      String[] mail = line.split("\\|", 4);
      lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
      mails.add(new String[] { mail[0], Long.toString(lastDate), mail[1], mail[2], mail[3] });
      if (online.containsKey(mail[0]))
      {
        deliver(mail[0], "<iq type=\"set\" to=\"" + mail[0] + "\" id=\"mail" + lastDate + "\"><new-mail xmlns=\"google:mail:notify\"/></iq>");
      }
    }
  }

  static void deliver(String to, String stanza) throws IOException
  {
    Writer out = online.get(bare(to));
    if (out != null)
    {
      write(out, stanza);
      return;
    }
    System.out.println("kept for " + bare(to) + ": " + stanza);
    kept.computeIfAbsent(bare(to), k -> new Vector<>()).add(stanza);
  }

  // one whole element, skipping <?xml?> and the opening <stream:stream>; null at the end of the stream
  static String read(Reader in) throws IOException
  {
    StringBuilder stanza = new StringBuilder();
    int depth = 0;
    for (int c; (c = in.read()) != -1; )
    {
      if (stanza.length() > 0 || c == '<')
      {
        stanza.append((char) c);
      }
      if (c == '>' && stanza.length() > 0)
      {
        String tag = stanza.substring(stanza.lastIndexOf("<"));
        if (tag.startsWith("<?") || tag.startsWith("<stream:stream"))
        {
          stanza.setLength(0);
        }
        else if ((depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1) <= 0)
        {
          return stanza.toString();
        }
      }
    }
    return null;
  }

  static synchronized void write(Writer out, String s) throws IOException
  {
    out.write(s);
    out.flush();
  }

  static Map<String, String> form(String s) throws UnsupportedEncodingException
  {
    Map<String, String> fields = new HashMap<>();
    for (String pair : (s == null ? "" : s).split("&"))
    {
      if (pair.indexOf('=') > 0)
      {
        fields.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
      }
    }
    return fields;
  }

  static String attribute(String stanza, String name)
  {
    Matcher m = Pattern.compile("\\s" + name + "=(['\"])(.*?)\\1").matcher(stanza);
    return m.find() ? m.group(2) : "";
  }

  static String between(String s, String start, String end)
  {
    int i = s.indexOf(start);
    return i == -1 ? "" : s.substring(i + start.length(), s.indexOf(end, i + start.length()));
  }

  static String bare(String jid)
  {
    return jid.split("/")[0];
  }

  static String fresh()
  {
    return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
  }
}
