/*
 * Tests run in name order against one MIDlet started once in headless MicroEmulator, so each step
 * relies on the screens, account and server data left by the step before. StandIn.input scripts
 * the other users and the server, and waitFor polls because the app reacts on its own threads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet's own screens in MicroEmulator against the stand-in, in the order of one user's day.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainAppTest
{
  static MainApp app;

  /**
   * The servers must listen before the MIDlet starts; loading it with the system class loader lets
   * the cast to MainApp succeed.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    StandIn.start();
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainApp" });
    app = (MainApp) MIDletBridge.getCurrentMIDlet();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Up to 100 polls 100 ms apart, about ten seconds; the final assert turns a timeout into a
    // failure.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  static Displayable select(int index, Displayable expected) throws InterruptedException
  {
    app.services.setSelectedIndex(index, true);
    // Calls the listener as the IMPLICIT list would on a selection.
    app.commandAction(List.SELECT_COMMAND, app.services);
    waitFor(() -> app.display.getCurrent() == expected);
    return expected;
  }

  static void signIn(String password) throws InterruptedException
  {
    app.email.setString("alice@gmail.com");
    app.password.setString(password);
    app.commandAction(app.ok, select(1, app.signInForm));
  }

  static String contacts()
  {
    String lines = "";
    for (int i = 0; i < app.mainScreen.screen.size(); i++) {
      lines += app.mainScreen.screen.getString(i) + "\n";
    }
    return lines;
  }

  /**
   * kept fills only for users without a connection, which here is every user but alice; this
   * returns that user's first kept stanza.
   */
  static String keptFor(String user) throws InterruptedException
  {
    waitFor(() -> StandIn.kept.containsKey(user));
    return StandIn.kept.get(user).get(0);
  }

  @Test
  public void step01SignIn() throws Exception
  {
    // A wrong password must end at state 0 with the error Alert; the two mails and the shared
    // status then wait on the server for the good sign-in.
    signIn("wrong");
    waitFor(() -> app.display.getCurrent() instanceof Alert && app.account.state == 0);
    assertEquals("Google Connection Error", app.display.getCurrent().getTitle());
    StandIn.input("alice@gmail.com|Bob|Lunch|At noon");
    StandIn.input("alice@gmail.com|Carol|Report|Due today");
    StandIn.input("<iq type='set' to='alice@gmail.com'><query xmlns='google:shared-status'><status>Out to lunch</status><show>away</show></query></iq>");
    // '+' and '&' would change a query string unless encoded.
    signIn("alice+pw&1");
    waitFor(() -> "Contact list of alice".equals(app.mainScreen.screen.getTitle()));
  }

  @Test
  public void step02Roster() throws Exception
  {
    // The roster names each other account by its user part.
    waitFor(() -> contacts().equals("bob\ncarol\n"));
    // A pending ask='subscribe' is expected to add a row showing the bare JID; subscription='from'
    // alone adds none.
    StandIn.input("<iq type='set' to='alice@gmail.com'><query xmlns='jabber:iq:roster'><item jid='dave@gmail.com' ask='subscribe'/><item jid='eve@gmail.com' subscription='from'/></query></iq>");
    waitFor(() -> contacts().equals("bob\ncarol\ndave@gmail.com\n"));
  }

  @Test
  public void step03Presence() throws Exception
  {
    StandIn.input("<presence from='bob@gmail.com/pc' to='alice@gmail.com'><show>away</show><status>Fishing</status></presence>");
    waitFor(() -> contacts().startsWith("bob away Fishing\n"));
    // This presence has no status, and the row drops Fishing: since updateContact keeps old values
    // on null, the app must pass an empty status.
    StandIn.input("<presence from='bob@gmail.com/pc' to='alice@gmail.com'><show>dnd</show></presence>");
    waitFor(() -> contacts().startsWith("bob dnd\n"));
  }

  @Test
  public void step04Subscription() throws Exception
  {
    // dave is accepted and erin denied; each dialog must restore the screen that was current
    // before it.
    for (String asker : new String[] { "dave", "erin" })
    {
      Displayable before = app.display.getCurrent();
      StandIn.input("<presence from='" + asker + "@gmail.com/x' to='alice@gmail.com' type='subscribe'/>");
      waitFor(() -> app.display.getCurrent() instanceof SubscriptionDialog);
      SubscriptionDialog dialog = (SubscriptionDialog) app.display.getCurrent();
      dialog.commandAction(asker.equals("dave") ? dialog.accept : dialog.deny, dialog);
      waitFor(() -> app.display.getCurrent() == before);
    }
    // Both replies are kept because neither asker is online; the server adds from with the app's
    // bound resource.
    assertEquals("<presence from=\"alice@gmail.com/Chatterbox Mobile\" to=\"dave@gmail.com/x\" type=\"subscribed\"/>", keptFor("dave@gmail.com"));
    assertTrue(keptFor("erin@gmail.com").contains("type=\"unsubscribed\""));
  }

  @Test
  public void step05Message() throws Exception
  {
    StandIn.input("<message from='carol@gmail.com/pc' to='alice@gmail.com' type='chat'><body>Hi &amp; bye</body></message>");
    waitFor(() -> app.display.getCurrent() instanceof Alert);
    // The title is the contact's name, not the JID; the body arrives entity-decoded.
    assertEquals("carol", app.display.getCurrent().getTitle());
    assertEquals("Hi & bye", ((Alert) app.display.getCurrent()).getString());
  }

  @Test
  public void step06VersionQuery() throws Exception
  {
    StandIn.input("<iq type='get' from='carol@gmail.com/pc' to='alice@gmail.com/Chatterbox Mobile' id='v'><query xmlns='jabber:iq:version'/></iq>");
    // An unsupported get must be answered with an error addressed to the asker's full JID.
    assertTrue(keptFor("carol@gmail.com").matches("<iq .*type=\"error\" to=\"carol@gmail.com/pc\">.*<feature-not-implemented .*"));
  }

  @Test
  public void step07Mail() throws Exception
  {
    MailBox mailBox = app.mainScreen.mailBox;
    // The two mails stored before sign-in come first, in order; the push for Dan must add a third
    // and bring the mailbox forward.
    assertEquals(2, mailBox.size());
    assertEquals("Carol: Report", ((StringItem) mailBox.get(1)).getLabel());
    assertEquals("Due today", ((StringItem) mailBox.get(1)).getText());
    StandIn.input("alice@gmail.com|Dan|News|Read me");
    waitFor(() -> mailBox.size() == 3 && app.display.getCurrent() == mailBox);
    assertEquals("Dan: News", ((StringItem) mailBox.get(2)).getLabel());
  }

  @Test
  public void step08SharedStatusAndConnectionEnd() throws Exception
  {
    // The shared status given before sign-in is expected as text plus showMode 1 for away.
    assertEquals("Out to lunch", app.account.statusText);
    assertEquals(1, app.account.showMode);
    StandIn.input("end alice@gmail.com");
    // Ending the stream must bring state 0 and the Offline title, as ChatSession.shutdown sets
    // them.
    waitFor(() -> app.account.state == 0 && "Offline".equals(app.mainScreen.screen.getTitle()));
    app.account.statusText = "Tea & cake";
    signIn("alice+pw&1");
    // The next sign-in is expected to publish the local status, XML-escaped, keeping the away
    // show.
    waitFor(() -> StandIn.statuses.get("alice@gmail.com")[0].equals("Tea &amp; cake"));
    assertEquals("away", StandIn.statuses.get("alice@gmail.com")[1]);
  }

  @Test
  public void step09Registration() throws Exception
  {
    // First an empty e-mail that the server refuses, then a valid form; the condition takes either
    // the changed services row or a failure Alert with that text.
    for (String expected : new String[] { "Please fill in the field email", "Add new profile..." })
    {
      app.userName.setString("newbie");
      app.registerEmail.setString(expected.startsWith("Please") ? "" : "newbie@example.org");
      app.registerPassword.setString("secret");
      app.commandAction(app.ok, select(0, app.registerForm));
      waitFor(() -> app.display.getCurrent() == app.services && app.services.getString(0).equals(expected) || app.display.getCurrent().getTitle().equals("Regesteraion Failure") && ((Alert) app.display.getCurrent()).getString().equals(expected));
    }
    // Row 0 no longer reads Register..., so it now opens sign-in.
    select(0, app.signInForm);
  }

  @Test
  public void xmlStanza() throws Exception
  {
    XmlStanza stanza = new XmlStanza();
    // The declaration, the stream header and the whitespace before the iq are skipped.
    stanza.parse("", new ByteArrayInputStream("<?xml version='1.0'?><stream:stream a='b'> <iq type=\"result\" id='x'><query><item jid='a'/><item jid=\"b\"><t>&lt;&quot;&apos;&gt;&amp;amp;</t></item></query></iq>".getBytes()));
    assertEquals("iq", stanza.name());
    assertEquals("result", stanza.attribute("type"));
    assertEquals("x", stanza.attribute("id"));
    assertEquals("", stanza.attribute("to"));
    assertEquals("", stanza.child("none").name());
    XmlStanza query = stanza.child("query");
    assertEquals(2, query.children.size());
    assertEquals("a", ((XmlStanza) query.children.elementAt(0)).attribute("jid"));
    assertEquals("<\"'>&amp;", ((XmlStanza) query.children.elementAt(1)).childText("t"));
    // A closing stream tag and input ending mid-element must both raise IOException.
    for (String end : new String[] { "</stream:stream>", "<a><b>" })
    {
      try
      {
        new XmlStanza().parse("", new ByteArrayInputStream(end.getBytes()));
        fail(end);
      }
      catch (IOException e)
      {
      }
    }
  }

  @Test
  public void base64Padding()
  {
    assertEquals("YWJj", Base64Encoder.encode("abc".getBytes()));
    assertEquals("YWI=", Base64Encoder.encode("ab".getBytes()));
    assertEquals("YQ==", Base64Encoder.encode("a".getBytes()));
  }

  @Test
  public void contactListKeepsValuesAndFoldsFullJids()
  {
    List screen = new List("", List.IMPLICIT);
    // A null Display is enough, since only addMessage uses it.
    ContactList contacts = new ContactList(null, screen);
    // Nulls keep earlier values and a full JID folds onto the bare one; a new contact with no name
    // shows its bare JID.
    contacts.updateContact("x@y", "X", "away", "Out");
    contacts.updateContact("x@y/phone", null, "dnd", null);
    contacts.updateContact("z@y/pc", null, null, null);
    assertEquals(2, screen.size());
    assertEquals("X dnd Out", screen.getString(0));
    assertEquals("z@y", screen.getString(1));
  }
}
