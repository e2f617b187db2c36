/*
 * The MIDlet, and the one command listener for the services list, both forms and the contact-list
 * screen, all built in startApp. Choosing Google Talk then OK copies the form into the shared
 * Account, sets state 1 and starts a ChatSession; Register then OK hands a URL-encoded form body
 * to a RegistrationThread; Back on any of these screens returns to the services list.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainApp
  extends MIDlet
  implements CommandListener
{
  public Display display;
  public Account account = new Account();
  public MainScreen mainScreen;
  public List services = new List("Services", List.IMPLICIT);
  public Form signInForm = new Form("Google Talk");
  public Form registerForm = new Form("Register");
  public TextField email = new TextField("E-mail", "", 64, TextField.EMAILADDR);
  public TextField password = new TextField("Password", "", 32, TextField.PASSWORD);
  public TextField userName = new TextField("User name", "", 32, TextField.ANY);
  public TextField registerEmail = new TextField("E-mail", "", 64, TextField.EMAILADDR);
  public TextField registerPassword = new TextField("Password", "", 32, TextField.PASSWORD);
  public Command ok = new Command("OK", Command.OK, 1);
  public Command back = new Command("Back", Command.BACK, 1);
  
  // loads the images once
  public static void init()
  {
    try
    {
      // A loaded icon is kept on later calls; after an IOException ADD_ICON stays null and the
      // Register row gets no image.
      if (Resources.ADD_ICON == null) {
        Resources.ADD_ICON = Image.createImage("/imgs/add.png");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public final void startApp()
  {
    init();
    this.display = Display.getDisplay(this);
    this.mainScreen = new MainScreen(this.display, this.account);
    this.services.append("Register...", Resources.ADD_ICON);
    this.services.append("Google Talk", null);
    this.signInForm.append(this.email);
    this.signInForm.append(this.password);
    this.registerForm.append(this.userName);
    this.registerForm.append(this.registerEmail);
    this.registerForm.append(this.registerPassword);
    this.signInForm.addCommand(this.ok);
    this.signInForm.addCommand(this.back);
    this.registerForm.addCommand(this.ok);
    this.registerForm.addCommand(this.back);
    this.mainScreen.screen.addCommand(this.back);
    // Only these four report here; MailBox and SubscriptionDialog listen for themselves.
    Displayable[] screens = { this.services, this.signInForm, this.registerForm, this.mainScreen.screen };
    for (int i = 0; i < screens.length; i++) {
      screens[i].setCommandListener(this);
    }
    this.display.setCurrent(this.services);
  }
  
  public final void pauseApp() {}
  
  public final void destroyApp(boolean unconditional) {}
  
  public final void showStatus(String s)
  {
    this.mainScreen.screen.setTitle(s);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    // Tested before the screen, so Back wins on every screen.
    if (c == this.back)
    {
      this.display.setCurrent(this.services);
    }
    else if (d == this.services)
    {
      // Chosen by row text, not index: a row that no longer reads "Register..." (the tests expect
      // "Add new profile..." after a registration) opens the sign-in form.
      this.display.setCurrent(this.services.getString(this.services.getSelectedIndex()).equals("Register...") ? this.registerForm : this.signInForm);
    }
    else if (d == this.signInForm)
    {
      this.account.email = this.email.getString();
      this.account.jid = this.account.email;
      this.account.password = this.password.getString();
      this.account.state = 1;
      this.display.setCurrent(this.mainScreen.screen);
      new ChatSession(this).start();
    }
    else if (d == this.registerForm)
    {
      // RegistrationThread ends this alert with setTimeout, which MicroEmulator ignores on a shown Alert: handed on, not shown
      Alert wait = new Alert("Registration", "Please wait...", null, AlertType.INFO);
      // E.g. the user name "new bie" goes out as username=new%20bie.
      new RegistrationThread("username=" + urlEncode(this.userName.getString()) + "&email=" + urlEncode(this.registerEmail.getString()) + "&password=" + urlEncode(this.registerPassword.getString()), this.display, this.services, this.services, this.mainScreen.contacts, wait).start();
    }
  }
  
  public static String urlEncode(String s)
  {
    // UTF-8 first, so every char is a byte below 0x100; letters, digits and '.' pass, and the rest
    // become %xx in lowercase hex, e.g. 'é' becomes "%c3%a9" and '+' becomes "%2b".
    s = ChatSession.encode(s);
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '.')) {
        result.append(c);
      } else {
        // 0x100 | c always has three hex digits, so substring(1) keeps two with any leading zero:
        // space 0x20 gives "120", then "%20".
        result.append('%').append(Integer.toHexString(0x100 | c).substring(1));
      }
    }
    return result.toString();
  }
}
