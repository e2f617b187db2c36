/*
 * Keeps roster entries as String[4] records {bare JID, name, show, status} in a Vector kept in
 * step with the rows of the given List, so a record's index is its row. updateContact merges into
 * or adds a record and rewrites that row; reload rebuilds every row, but only while needsReload is
 * true; addMessage shows a message as an Alert that stays until dismissed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

public final class ContactList
{
  public boolean needsReload = false;
  private Display display;
  private List screen;
  private Vector contacts = new Vector();
  
  public ContactList(Display display, List screen)
  {
    this.display = display;
    this.screen = screen;
  }
  
  // jid may be full ("user@host/resource"); null keeps the old value
  public final void updateContact(String jid, String name, String show, String status)
  {
    String[] contact = find(jid);
    if (contact == null)
    {
      contact = new String[] { bareJid(jid), "", "", "" };
      this.contacts.addElement(contact);
      // A blank row keeps the List as long as the Vector; the set below fills it.
      this.screen.append("", null);
    }
    if (name != null) {
      contact[1] = name;
    }
    if (show != null) {
      contact[2] = show;
    }
    if (status != null) {
      contact[3] = status;
    }
    this.screen.set(this.contacts.indexOf(contact), line(contact), null);
  }
  
  public final void addMessage(String jid, String body, String id)
  {
    String[] contact = find(jid);
    Alert alert = new Alert(contact == null ? bareJid(jid) : name(contact), body, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    // With an Alert already up, the contact list is named as the screen after the new one, so
    // dismissing it does not lead back to the older Alert.
    if (this.display.getCurrent() instanceof Alert) {
      this.display.setCurrent(alert, this.screen);
    } else {
      this.display.setCurrent(alert);
    }
  }
  
  public final void reload()
  {
    if (this.needsReload)
    {
      this.screen.deleteAll();
      for (int i = 0; i < this.contacts.size(); i++) {
        this.screen.append(line((String[])this.contacts.elementAt(i)), null);
      }
      this.needsReload = false;
    }
  }
  
  private String[] find(String jid)
  {
    String bare = bareJid(jid);
    for (int i = 0; i < this.contacts.size(); i++)
    {
      String[] contact = (String[])this.contacts.elementAt(i);
      if (contact[0].equals(bare)) {
        return contact;
      }
    }
    return null;
  }
  
  private static String bareJid(String jid)
  {
    return jid.indexOf('/') == -1 ? jid : jid.substring(0, jid.indexOf('/'));
  }
  
  private static String name(String[] contact)
  {
    return contact[1].equals("") ? contact[0] : contact[1];
  }
  
  private static String line(String[] contact)
  {
    // trim clears only the ends: {x@y, "", "", ""} gives "x@y", but an empty show between a name
    // and a status leaves two spaces.
    return (name(contact) + " " + contact[2] + " " + contact[3]).trim();
  }
}
