/*
 * Answers a contact request: the constructor builds the form and shows it at once, and either
 * command sends a presence reply through the session and restores the given screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SubscriptionDialog
  extends Form
  implements CommandListener
{
  public Command accept = new Command("Accept", Command.OK, 1);
  public Command deny = new Command("Deny", Command.CANCEL, 1);
  private Display display;
  private ChatSession session;
  private Displayable returnScreen;
  private String from;
  
  public SubscriptionDialog(Display display, ChatSession session, Displayable returnScreen, String from, String ownJid)
  {
    super("Subscription request");
    this.display = display;
    this.session = session;
    this.returnScreen = returnScreen;
    this.from = from;
    // ownJid must contain '@'; only the user part is shown, e.g. alice.
    append(from + " wants to add " + ownJid.substring(0, ownJid.indexOf("@")) + " to the contact list.");
    addCommand(this.accept);
    addCommand(this.deny);
    setCommandListener(this);
    display.setCurrent(this);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    this.session.send("<presence to=\"" + this.from + "\" type=\"" + (c == this.accept ? "subscribed" : "unsubscribed") + "\"/>");
    this.display.setCurrent(this.returnScreen);
  }
}
