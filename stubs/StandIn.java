// Stand-in for the servers the app talks to, which can't be had here: Google sign-in (HTTPS /accounts/ClientAuth
// and /accounts/IssueAuthToken), Google Talk (XMPP on port 5222 with Google's extensions) and the registration
// web site. Each line on standard input plays the other users: a stanza is delivered to its "to" (a shared-status
// one is stored too, as from the user's other client);
// "to|sender|subject|snippet" stores a mail and pushes new-mail to "to"; "end <e-mail>" ends that user's stream.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

public final class StandIn
{
  static final String HEADER = "<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"gmail.com\" version=\"1.0\"><stream:features>";
  static final Map<String, String> passwords = new LinkedHashMap<>(), sids = new HashMap<>(), tokens = new ConcurrentHashMap<>();
  static final Map<String, String[]> statuses = new ConcurrentHashMap<>();
  static final Map<String, Writer> online = new ConcurrentHashMap<>();
  static final Map<String, List<String>> kept = new ConcurrentHashMap<>();
  static final List<String[]> mails = new Vector<>();
  static final Set<String> userNames = new HashSet<>();
  static long lastDate = 0;

  public static void main(String[] args) throws Exception
  {
    start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      input(line);
    }
  }

  // the HTTPS key comes from -Djavax.net.ssl.keyStore
  public static void start() throws Exception
  {
    for (String line : Files.readAllLines(Paths.get("stubs/accounts"))) {
      passwords.put(line.split(" ")[0], line.split(" ")[1]);
    }
    HttpsServer web = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    web.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    web.createContext("/", StandIn::http);
    web.start();
    ServerSocket xmpp = new ServerSocket(5222, 0, InetAddress.getLoopbackAddress());
    new Thread(() -> serve(xmpp)).start();
  }

  static void http(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String path = exchange.getRequestURI().getPath();
    String body = "Error=BadAuthentication\n";
    if (path.endsWith("/ClientAuth") && passwords.getOrDefault(query.get("Email"), "").equals(query.get("Passwd")))
    {
      String sid = UUID.randomUUID().toString();
      sids.put(sid, query.get("Email"));
      body = "SID=" + sid + "\nLSID=" + UUID.randomUUID() + "\n";
    }
    else if (path.endsWith("/IssueAuthToken") && sids.containsKey(query.get("SID")))
    {
      body = UUID.randomUUID() + "\n";
      tokens.put(sids.get(query.get("SID")), body.trim());
    }
    else if (path.equals("/index.php"))
    {
      Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      String reason = null;
      for (String field : new String[] { "username", "email", "password" }) {
        reason = fields.getOrDefault(field, "").isEmpty() ? "Please fill in the field " + field : reason;
      }
      if (reason == null && !userNames.add(fields.get("username"))) {
        reason = "This user name is already taken";
      }
      body = reason == null ? "<html><body>Registration Complete</body></html>" : "<html><script>alert('" + reason + ".'); window.history.go(-1);</script></html>";
    }
    byte[] bytes = body.getBytes(UTF_8);
    exchange.sendResponseHeaders(body.startsWith("Error") ? 403 : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  // serves one connection, and has the next one accepted by another thread
  static void serve(ServerSocket xmpp)
  {
    String user = null;
    String full = null;
    Writer out = null;
    try (Socket socket = xmpp.accept())
    {
      new Thread(() -> serve(xmpp)).start();
      out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
      Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
      write(out, HEADER + "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>X-GOOGLE-TOKEN</mechanism></mechanisms></stream:features>");
      for (String stanza; (stanza = read(in)) != null && !stanza.startsWith("</"); )
      {
        String name = stanza.split("[ />]", 2)[0].substring(1);
        String to = attribute(stanza, "to");
        String xmlns = attribute(stanza, "xmlns");
        String answer = "";
        if (name.equals("auth"))
        {
          String[] credential = new String(Base64.getDecoder().decode(between(stanza, ">", "<")), UTF_8).split("\0");
          if (credential.length != 3 || !credential[2].equals(tokens.get(credential[1])))
          {
            write(out, "<failure xmlns=\"" + xmlns + "\"><not-authorized/></failure></stream:stream>");
            break;
          }
          user = credential[1];
          write(out, "<success xmlns=\"" + xmlns + "\"/>" + HEADER + "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>");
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
          for (String waiting : kept.getOrDefault(user, new Vector<>())) {
            write(out, waiting);
          }
          kept.remove(user);
          // Presence goes to every online user here, where a real XMPP server sends it only to
          // contacts subscribed to the sender.
          for (String other : online.keySet())
          {
            if (!other.equals(user)) {
              deliver(other, stanza.replaceFirst("<presence", "<presence to=\"" + other + "\" from=\"" + full + "\""));
            }
          }
        }
        else if (name.equals("iq"))
        {
          if (xmlns.endsWith("bind"))
          {
            full = user + "/" + between(stanza, "<resource>", "<");
            answer = "<bind xmlns=\"" + xmlns + "\"><jid>" + full + "</jid></bind>";
          }
          else if (xmlns.equals("jabber:iq:roster"))
          {
            // A real XMPP server returns the user's own stored roster; this stub lists every other
            // account in stubs/accounts with subscription both.
            for (String other : passwords.keySet()) {
              answer += other.equals(user) ? "" : "<item jid=\"" + other + "\" name=\"" + other.split("@")[0] + "\" subscription=\"both\"/>";
            }
            answer = "<query xmlns=\"" + xmlns + "\">" + answer + "</query>";
          }
          else if (xmlns.equals("google:shared-status") && stanza.contains("<status>"))
          {
            publish(user, stanza);
          }
          else if (xmlns.equals("google:shared-status"))
          {
            String[] status = statuses.getOrDefault(user, new String[] { "", "" });
            answer = "<query xmlns=\"" + xmlns + "\"><status>" + status[0] + "</status><show>" + status[1] + "</show></query>";
          }
          else if (xmlns.equals("google:mail:notify"))
          {
            String newerThan = attribute(stanza, "newer-than-time");
            for (String[] mail : mails)
            {
              if (mail[0].equals(user) && (newerThan.isEmpty() || mail[1].compareTo(newerThan) > 0)) {
                answer = "<mail-thread-info tid=\"" + mail[1] + "\" date=\"" + mail[1] + "\"><senders><sender name=\"" + mail[2] + "\"/></senders><subject>" + mail[3] + "</subject><snippet>" + mail[4] + "</snippet></mail-thread-info>" + answer;
              }
            }
            answer = "<mailbox xmlns=\"" + xmlns + "\" result-time=\"" + System.currentTimeMillis() + "\">" + answer + "</mailbox>";
          }
          // Any iq not matched above still gets an empty result here, where a real XMPP server
          // answers a request it does not support with an error.
          write(out, "<iq type=\"result\" to=\"" + full + "\" id=\"" + attribute(stanza, "id") + "\">" + answer + "</iq>");
        }
      }
    }
    catch (IOException e)
    {
      System.out.println("stream of " + user + " ended: " + e.getMessage());
    }
    if (user != null) {
      online.remove(user, out);
    }
  }

  public static synchronized void input(String line) throws IOException
  {
    String[] mail = line.split("\\|", 4);
    if (line.startsWith("<"))
    {
      if (line.contains("google:shared-status")) {
        publish(bare(attribute(line, "to")), line);
      }
      deliver(attribute(line, "to"), line);
    }
    else if (line.startsWith("end ") && online.containsKey(line.substring(4)))
    {
      Writer out = online.remove(line.substring(4));
      write(out, "</stream:stream>");
      out.close();
    }
    else if (mail.length == 4)
    {
      lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
      mails.add(new String[] { mail[0], Long.toString(lastDate), mail[1], mail[2], mail[3] });
      if (online.containsKey(mail[0])) {
        deliver(mail[0], "<iq type=\"set\" to=\"" + mail[0] + "\" id=\"mail\"><new-mail xmlns=\"google:mail:notify\"/></iq>");
      }
    }
  }

  static void publish(String user, String stanza)
  {
    statuses.put(user, new String[] { between(stanza, "<status>", "<"), between(stanza, "<show>", "<") });
    System.out.println(user + " publishes status '" + statuses.get(user)[0] + "', show '" + statuses.get(user)[1] + "'");
  }

  static void deliver(String to, String stanza) throws IOException
  {
    if (online.containsKey(bare(to)))
    {
      write(online.get(bare(to)), stanza);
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
      if (stanza.length() > 0 || c == '<') {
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

  static Map<String, String> form(String s) throws IOException
  {
    Map<String, String> fields = new HashMap<>();
    for (String pair : (s == null ? "" : s).split("&")) {
      fields.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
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
    int i = s.indexOf(start) + start.length();
    return i < start.length() ? "" : s.substring(i, s.indexOf(end, i));
  }

  static String bare(String jid)
  {
    return jid.split("/")[0];
  }
}
