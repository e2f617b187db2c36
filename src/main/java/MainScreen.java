/*
 * Bundles the contact-list List with the ContactList that draws its rows and the MailBox that
 * returns to it, plus public status fields that start empty for other code to fill; playSound
 * plays a MIDI resource.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;

public final class MainScreen
{
  public List screen = new List("Contact list", List.IMPLICIT);
  public ContactList contacts;
  public MailBox mailBox;
  public String ownJid = "";
  public String newerThanTime = "";
  public String newerThanTid = "";
  public Vector availableStatuses = new Vector();
  public Vector dndStatuses = new Vector();
  public Vector awayStatuses = new Vector();
  public Account account;
  
  public MainScreen(Display display, Account account)
  {
    this.account = account;
    this.contacts = new ContactList(display, this.screen);
    this.mailBox = new MailBox(display, this.screen);
  }
  
  public final void playSound(String name)
  {
    try
    {
      // A missing resource or a player failure is only printed.
      Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi").start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
