/*
 * Runs one Google Talk (XMPP) client session on its own thread. The constructor finishes the whole
 * login before the thread starts: it gets a token over HTTPS, opens a socket, then walks the
 * stream, authentication, resource-binding and session steps. After that, run() sends the startup
 * queries and polls the socket, sending each parsed stanza to the contact list, mailbox and status
 * fields in the shared app objects. session.stopped is the one shared stop flag: any read or write
 * failure sets it, and send and the read helpers refuse to work once it is set.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class GoogleTalkThread
  extends Thread
{
  private MainApp app;
  private ChatSession session;
  /**
   * Both streams stay null until openSocket succeeds, and send skips writing while output is null.
   */
  private InputStream input = null;
  private OutputStream output = null;
  /**
   * True while a parse is running; the polling loop in run will not start another read while it is
   * set.
   */
  private boolean reading = false;
  
  /**
   * Blocking work runs in the constructor, so the caller is held up until login succeeds or fails;
   * on failure the session is already marked stopped before run can be called.
   */
  public GoogleTalkThread(ChatSession session, MainApp app)
  {
    this.app = app;
    this.session = session;
    MainApp.init();
    session.connecting = true;
    
    String resource = "Chatterbox Mobile";
    String domain = "gmail.com";
    
    String host = "socket://talk.google.com:5222";
    
    try
    {
      // The token is fetched before the socket opens, so a credential failure never opens a socket
      // connection.
      String authToken = fetchAuthToken(app.account.email, app.account.password);
      openSocket(host);
      
      // Each step reads one reply and checks only for the error form, so any other reply moves the
      // handshake on to the next step.
      send("<?xml version=\"1.0\"?><stream:stream to=\"" + domain + "\"" + " xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
      XmlStanza inStanza = readStanza();
      if (inStanza.name().equals("stream:error")) {
        throw new Exception("Error opening stream");
      }
      // The SASL X-GOOGLE-TOKEN mechanism takes the base64 token built by fetchAuthToken as the
      // body of the auth element.
      send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"X-GOOGLE-TOKEN\">" + authToken + "</auth>");
      inStanza = readStanza();
      if (inStanza.name().equals("failure")) {
        throw new Exception("GOOGLE authorization error");
      }
      // XMPP requires a new stream header after SASL succeeds; binding and session setup only work
      // on this restarted stream.
      send("<?xml version=\"1.0\"?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\"" + " xmlns=\"jabber:client\" to=\"" + domain + "\" version=\"1.0\">");
      
      inStanza = readStanza();
      if (inStanza.name().equals("stream:error")) {
        throw new Exception("Error opening second stream");
      }
      send("<iq type=\"set\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>" + resource + "</resource></bind></iq>");
      
      inStanza = readStanza();
      if (inStanza.attribute("type").equals("error")) {
        throw new Exception("Error binding resource");
      }
      send("<iq to=\"" + domain + "\" type=\"set\" id=\"sess\">" + "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
      
      inStanza = readStanza();
      if (inStanza.attribute("type").equals("error")) {
        throw new Exception("Error opening session");
      }
    }
    catch (Exception e)
    {
      Alert alert = new Alert("Google Connection Error", "Failed to connect to Google server!", null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      app.display.setCurrent(alert);
      // Any handshake exception ends up here, so the user sees one generic alert whatever step
      // failed.
      app.account.state = 0;
      session.stopped = true;
      return;
    }
  }
  
  /**
   * When the constructor failed, session.stopped is already set: send turns into a shutdown call
   * and the polling loop never runs.
   */
  public final void run()
  {
    // Two setup queries go first, and the later ones are sent only if neither came back with type
    // error.
    send("<iq type=\"get\" id=\"6\"><query xmlns=\"google:relay\"/></iq>");
    XmlStanza inStanza = readStanza();
    if (inStanza.attribute("type").equals("error")) {
      this.session.stopped = true;
    } else {
      send("<iq type=\"set\" to=\"" + this.app.account.email + "\" id=\"15\">" + "<usersetting xmlns=\"google:setting\">" + "<autoacceptrequests value=\"false\"/>" + "<mailnotifications value=\"true\"/>" + "</usersetting></iq>");
      
      inStanza = readStanza();
      if (inStanza.attribute("type").equals("error")) {
        this.session.stopped = true;
      }
    }
    if (!this.session.stopped)
    {
      send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
      
      send("<presence><show></show><status></status></presence>");
      
      send("<iq type=\"get\" id=\"23\"><query xmlns=\"google:mail:notify\" q=\"(!label:^s) (!label:^k) ((label:^u) (label:^i) (!label:^vm))\"/></iq>" + "<iq type=\"get\" to=\"" + this.app.account.email + "\" id=\"21\">" + "<query xmlns=\"google:shared-status\"/></iq>");
    }
    // The title shows the part of the account jid before the first "@".
    this.app.mainScreen.screen.setTitle("Contact list of " + this.app.account.jid.substring(0, this.app.account.jid.indexOf("@")));
    
    // Each pass sleeps 20 ms, plus 500 ms more when no bytes are waiting, so an idle connection is
    // polled about twice a second.
    while (!this.session.stopped) {
      try
      {
        Thread.sleep(20L);
        // Data is only read when available() reports bytes, so the parse below starts with input
        // already waiting.
        if ((this.input.available() <= 0) || (this.reading)) {
          Thread.sleep(500L);
        } else {
          inStanza = readStanzaNonBlocking();
          if (!inStanza.name().equals(""))
          {
            // A stanza is tested against every handler below rather than an else-chain, so one
            // stanza can trigger more than one of them.
            if ((inStanza.name().equals("iq")) && (inStanza.child("query").attribute("xmlns").equals("jabber:iq:roster")))
            {
              Vector queryElements = inStanza.child("query").children;
              // The "to" address of the roster reply is stored as the user's own full jid.
              this.app.mainScreen.ownJid = inStanza.attribute("to");
              
              for (int i = 0; i < queryElements.size(); i++)
              {
                XmlStanza item = (XmlStanza)queryElements.elementAt(i);
                // Only roster items with mutual subscription or a pending outgoing request are
                // added; jids are lowercased so later presence and messages match the same entry.
                if (item.attribute("subscription").equals("both")) {
                  this.app.mainScreen.contacts.updateContact(item.attribute("jid").toLowerCase(), item.attribute("name"), null, null);
                }
                if (item.attribute("ask").equals("subscribe")) {
                  this.app.mainScreen.contacts.updateContact(item.attribute("jid").toLowerCase(), item.attribute("name"), null, null);
                }
              }
            }
            if (((inStanza.name().equals("presence")) || (inStanza.name().equals("message"))) && (!inStanza.attribute("type").equals("error")))
            {
              // An incoming subscribe request opens a dialog on top of whatever screen is current,
              // and still falls through to the contact update below.
              if ((inStanza.name().equals("presence")) && (inStanza.attribute("type").equals("subscribe"))) {
                new SubscriptionDialog(this.app.display, this.session, this.app.display.getCurrent(), 
                  inStanza.attribute("from"), this.app.account.jid);
              }
              if ((!inStanza.attribute("type").equals("unsubscribe")) && (!inStanza.attribute("type").equals("unsubscribed")))
              {
                // With no type attribute the show child supplies the state, so a plain presence
                // with show "away" passes "away", while one with type "unavailable" passes
                // "unavailable".
                this.app.mainScreen.contacts.updateContact(inStanza.attribute("from").toLowerCase(), null, 
                  inStanza.attribute("type").equals("") ? inStanza.childText("show") : inStanza.attribute("type"), 
                  inStanza.childText("status"));
              }
            }
            // Messages reach the update above too, so the sender's entry is touched before the
            // body is stored.
            if ((inStanza.name().equals("message")) && (!inStanza.attribute("type").equals("error"))) {
              this.app.mainScreen.contacts.addMessage(inStanza.attribute("from").toLowerCase(), 
                inStanza.childText("body"), inStanza.attribute("id"));
            }
            if ((inStanza.name().equals("iq")) && (inStanza.child("query").attribute("xmlns").equals("jabber:iq:version"))) {
              // Version queries always get error 501 feature-not-implemented.
              send("<iq type=\"error\" to=\"" + inStanza.attribute("from") + "\"><query xmlns=\"jabber:iq:version\"/>" + "<error code=\"501\" type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            }
            // A non-empty result-time attribute on the mailbox child marks a mail query result.
            if ((inStanza.name().equals("iq")) && (!inStanza.child("mailbox").attribute("result-time").equals("")))
            {
              Vector mails = inStanza.child("mailbox").children;
              // Mails are walked from last to first, so the one at index 0 is handled last and its
              // date and tid become the newer-than markers for the next query.
              for (int i = mails.size() - 1; i >= 0; i--)
              {
                XmlStanza item = (XmlStanza)mails.elementAt(i);
                if (i == 0)
                {
                  this.app.mainScreen.newerThanTime = item.attribute("date");
                  this.app.mainScreen.newerThanTid = item.attribute("tid");
                }
                this.app.mainScreen.mailBox.addMail(item.child("senders").child("sender").attribute("name"), 
                  item.childText("subject"), item.childText("snippet"));
              }
              if (mails.size() > 0)
              {
                this.app.mainScreen.mailBox.show();
                this.app.mainScreen.playSound("/imgs/ring.mid");
              }
            }
            if ((inStanza.name().equals("iq")) && (inStanza.child("new-mail").attribute("xmlns").equals("google:mail:notify"))) {
              // A new-mail push starts a fresh query, adding each newer-than attribute only when a
              // marker is set, so the first query after login has neither.
              send("<iq type=\"get\"><query xmlns=\"google:mail:notify\"" + (this.app.mainScreen.newerThanTime.equals("") ? "" : " newer-than-time=\"" + this.app.mainScreen.newerThanTime + "\"") + (this.app.mainScreen.newerThanTid.equals("") ? "" : " newer-than-tid=\"" + this.app.mainScreen.newerThanTid + "\"") + " q=\"(!label:^s) (!label:^k) ((label:^u) (label:^i) (!label:^vm))\"/></iq>");
            }
            if ((inStanza.name().equals("iq")) && (inStanza.child("query").attribute("xmlns").equals("google:shared-status")))
            {
              // The server's status text is taken only after this client has pushed its own, or on
              // the first login, so a saved local status is not overwritten on later logins.
              if ((this.statusSent) || (this.app.account.loginCount == 0)) {
                this.app.account.statusText = inStanza.child("query").childText("status");
              }
              // Server show maps to local modes: empty is 0, "away" is 1, any other value is 3; so
              // "dnd" gives 3 and "xa" also gives 3.
              int showMode = inStanza.child("query").childText("show").equals("") ? 0 : inStanza.child("query").childText("show").equals("away") ? 1 : 3;
              
              // Local mode 2 is reduced to 1 before the comparison, so an extended-away user
              // compares as away.
              if (this.app.account.showMode == 2) {
                this.app.account.showMode = 1;
              }
              // On a mismatch with notifyLevel above zero the local mode wins and is pushed;
              // otherwise the server's mode is adopted.
              if ((showMode != this.app.account.showMode) && (this.app.account.notifyLevel > 0)) {
                this.sendPresence();
              } else {
                this.app.account.showMode = showMode;
              }
              // The local status is pushed only once per connection, on the first shared-status
              // reply after a later login.
              if ((!this.statusSent) && (this.app.account.loginCount > 0))
              {
                this.statusSent = true;
                sendPresence();
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        this.session.stopped = true;
      }
    }
    this.session.shutdown();
  }
  
  /**
   * Set after the first sendPresence from the shared-status handler, and read there to decide
   * whether the server's status text is accepted.
   */
  private boolean statusSent = false;
  
  /**
   * Makes two HTTPS requests: ClientAuth returns SID= and LSID= lines, which are passed on to
   * IssueAuthToken, and the single line that comes back is the token.
   */
  private String fetchAuthToken(String email, String password)
    throws Exception
  {
    String getParameters = "Email=" + MainApp.urlEncode(email) + "&Passwd=" + MainApp.urlEncode(password) + "&PersistentCookie=false&source=googletalk";
    HttpsConnection connection;
    try
    {
      String url = "https://www.google.com:443/accounts/ClientAuth?" + getParameters;
      connection = (HttpsConnection)Connector.open(url);
      this.app.showStatus("Connecting to Google!");
      
      DataInputStream responseStream = connection.openDataInputStream();
      
      String sSID = readLine(responseStream);
      // The request is also abandoned if the session was stopped while the response was awaited.
      if ((!sSID.startsWith("SID=")) || (this.session.stopped)) {
        throw new Exception("Invalid response");
      }
      // Removing the prefixes: "SID=abc" becomes "abc" (4 characters cut) and "LSID=xyz" becomes
      // "xyz" (5 characters cut).
      sSID = sSID.substring(4, sSID.length());
      String sLSID = readLine(responseStream);
      sLSID = sLSID.substring(5, sLSID.length());
      
      String sParam = "SID=" + sSID + "&LSID=" + sLSID + "&service=mail&Session=true";
      responseStream.close();
      connection.close();
      
      url = "https://www.google.com:443/accounts/IssueAuthToken?" + sParam;
      connection = (HttpsConnection)Connector.open(url);
      
      responseStream = connection.openDataInputStream();
      String sToken = readLine(responseStream);
      
      // X-GOOGLE-TOKEN credential: base64 of "\0" + email + "\0" + token
      sToken = Base64Encoder.encode(("\0" + email + "\0" + sToken).getBytes());
      
      responseStream.close();
      connection.close();
      
      return sToken;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }
  
  /**
   * Reads bytes up to a newline (10), dropping it, and maps each byte straight to a char; an
   * exception, including end of stream, is caught, and the text read so far is returned.
   */
  private static String readLine(DataInputStream stream)
  {
    String result = "";
    try
    {
      int answer = 0;
      while ((answer = stream.readByte()) != -1)
      {
        if (answer == 10) {
          break;
        }
        result = result + (char)answer;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Keepalive is turned on so the idle connection stays open between the loop's polls.
   */
  private void openSocket(String host)
    throws Exception
  {
    SocketConnection socket = null;
    
    try
    {
      this.app.showStatus("Init connection to Chatterbox Server");
      socket = (SocketConnection)Connector.open(host);
      socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      this.input = socket.openInputStream();
      this.output = socket.openOutputStream();
    }
    catch (Exception e)
    {
      if (socket != null) {
        socket.close();
      }
      if (this.input != null) {
        this.input.close();
      }
      if (this.output != null) {
        this.output.close();
      }
      // Only the message is rethrown, so the constructor's single catch handles it like any
      // handshake failure.
      throw new Exception(e.getMessage());
    }
  }
  
  /**
   * Blocks until a stanza with a non-empty name is parsed or the session stops; on stop it returns
   * an empty stanza, so callers must handle an empty name.
   */
  private XmlStanza readStanza()
  {
    this.reading = true;
    XmlStanza stanza = new XmlStanza();
    if (this.session.stopped)
    {
      this.session.shutdown();
      return stanza;
    }
    while (!this.session.stopped)
    {
      try
      {
        stanza.parse("", this.input);
      }
      catch (Exception e)
      {
        this.session.stopped = true;
      }
      // The flag is cleared after each attempt, even a failed one, so the polling loop is not left
      // locked out.
      this.reading = false;
      if (!stanza.name().equals("")) {
        break;
      }
    }
    return stanza;
  }
  
  /**
   * Makes one parse attempt; the result can have an empty name, which run skips.
   */
  private XmlStanza readStanzaNonBlocking()
  {
    this.reading = true;
    XmlStanza stanza = new XmlStanza();
    if (this.session.stopped)
    {
      this.session.shutdown();
      return stanza;
    }
    if (!this.session.stopped)
    {
      try
      {
        stanza.parse("", this.input);
      }
      catch (Exception e)
      {
        this.session.stopped = true;
      }
      this.reading = false;
    }
    return stanza;
  }
  
  /**
   * Once the session is stopped, every send calls shutdown instead of writing, so a send after a
   * failure tears the session down.
   */
  public final void send(String s)
  {
    if (this.session.stopped)
    {
      this.session.shutdown();
      return;
    }
    try
    {
      if (this.output != null)
      {
        this.output.write(ChatSession.encode(s).getBytes());
        this.output.flush();
      }
    }
    catch (Exception e)
    {
      // A write failure only sets the flag; the polling loop notices it and runs shutdown.
      this.session.stopped = true;
    }
  }
  
  /**
   * Pushes the full shared-status state: the current status and show, plus the default, dnd and
   * away status lists built from the main screen's saved statuses.
   */
  private void sendPresence()
  {
    // Modes map to show values: 0 is empty, 1 "away", 2 "xa", 3 "dnd".
    String show = "";
    if (this.app.account.showMode == 1) {
      show = "away";
    }
    if (this.app.account.showMode == 2) {
      show = "xa";
    }
    if (this.app.account.showMode == 3) {
      show = "dnd";
    }
    String availableStatus = "<iq type=\"set\" to=\"" + this.app.account.email + "\">" + "<query xmlns=\"google:shared-status\">" + "<status>" + XmlStanza.escape(this.app.account.getStatusText()) + "</status>" + "<show>" + show + "</show>";
    
    // show is reused to build each list; stop records whether the current text is already in the
    // list for the active mode.
    show = ""; boolean stop = false;
    for (int i = 0; i < this.app.mainScreen.availableStatuses.size(); i++)
    {
      show = show + "<status>" + XmlStanza.escape(this.app.mainScreen.availableStatuses.elementAt(i).toString()) + "</status>";
      if ((this.app.mainScreen.availableStatuses.elementAt(i).toString().equals(this.app.account.getStatusText())) && (this.app.mainScreen.account.showMode == 0)) {
        stop = true;
      }
    }
    // The current text goes at the front of the active mode's list only if it is non-blank and not
    // already there: with mode 1, text "Lunch" and saved away statuses ["Busy"], the away list is
    // Lunch then Busy.
    if ((!stop) && (this.app.account.showMode == 0) && (!this.app.account.getStatusText().trim().equals("")))
    {
      show = "<status>" + XmlStanza.escape(this.app.account.getStatusText()) + "</status>" + show;
    }
    availableStatus = availableStatus + "<status-list show=\"default\">" + show + "</status-list>";
    
    show = ""; stop = false;
    for (int i = 0; i < this.app.mainScreen.dndStatuses.size(); i++)
    {
      show = show + "<status>" + XmlStanza.escape(this.app.mainScreen.dndStatuses.elementAt(i).toString()) + "</status>";
      if ((this.app.mainScreen.dndStatuses.elementAt(i).toString().equals(this.app.mainScreen.account.getStatusText())) && (this.app.account.showMode == 3)) {
        stop = true;
      }
    }
    if ((!stop) && (this.app.account.showMode == 3) && (!this.app.account.getStatusText().trim().equals("")))
    {
      show = "<status>" + XmlStanza.escape(this.app.account.getStatusText()) + "</status>" + show;
    }
    availableStatus = availableStatus + "<status-list show=\"dnd\">" + show + "</status-list>";
    
    show = ""; stop = false;
    for (int i = 0; i < this.app.mainScreen.awayStatuses.size(); i++)
    {
      show = show + "<status>" + XmlStanza.escape(this.app.mainScreen.awayStatuses.elementAt(i).toString()) + "</status>";
      if ((this.app.mainScreen.awayStatuses.elementAt(i).toString().equals(this.app.account.getStatusText())) && (this.app.account.showMode == 1)) {
        stop = true;
      }
    }
    if ((!stop) && (this.app.account.showMode == 1) && (!this.app.account.getStatusText().trim().equals("")))
    {
      show = "<status>" + XmlStanza.escape(this.app.account.getStatusText()) + "</status>" + show;
    }
    availableStatus = availableStatus + "<status-list show=\"away\">" + show + "</status-list>";
    
    send(availableStatus + "</query></iq>");
  }
}
