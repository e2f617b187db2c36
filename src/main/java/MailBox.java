/*
 * A Form listing received mail, one StringItem per mail labelled "sender: subject" with the
 * snippet as its text; show brings it up, and its only command, Back, returns to the screen given
 * at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MailBox
  extends Form
  implements CommandListener
{
  private Display display;
  private Displayable returnScreen;
  
  public MailBox(Display display, Displayable returnScreen)
  {
    super("Mail box");
    this.display = display;
    this.returnScreen = returnScreen;
    addCommand(new Command("Back", Command.BACK, 1));
    setCommandListener(this);
  }
  
  public final void addMail(String sender, String subject, String snippet)
  {
    append(new StringItem(sender + ": " + subject, snippet));
  }
  
  public final void show()
  {
    this.display.setCurrent(this);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    // Every command leads back, so c and d are not checked.
    this.display.setCurrent(this.returnScreen);
  }
}
