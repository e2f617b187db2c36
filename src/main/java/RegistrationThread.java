/*
 * Sends a form-encoded registration body by HTTPS POST on a background thread, then reports the
 * outcome with an alert. The outcome, success or a server message, is carried as an IOException
 * message into one catch block. That block dismisses the alert it was handed and either refreshes
 * the contacts and service list, or shows the error over the current screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RegistrationThread
  extends Thread
{
  private String postBody;
  private Display display;
  private Displayable returnScreen;
  private List serviceList;
  private ContactList contacts;
  private Alert alert;
  
  public RegistrationThread(String postBody, Display display, Displayable returnScreen, List serviceList, ContactList contacts, Alert alert)
  {
    this.postBody = postBody;
    this.display = display;
    this.returnScreen = returnScreen;
    this.serviceList = serviceList;
    this.contacts = contacts;
    this.alert = alert;
  }
  
  public final void run()
  {
    InputStream dis = null;
    OutputStream os = null;
    HttpConnection connection = null;
    String register_complete_flag = "Registration is successfully completed!";
    
    String responseBody = "";
    
    int respCode;
    try
    {
      connection = (HttpConnection)Connector.open("https://www.chatterbox.example/index.php?option=com_registration&task=register");
      
      connection.setRequestMethod("POST");
      
      connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
      connection.setRequestProperty("Content-Language", "en-US");
      
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      
      // The length is the byte count of the same getBytes call used to write the body, so the two
      // match.
      connection.setRequestProperty("Content-Length", Integer.toString(this.postBody.getBytes().length));
      os = connection.openOutputStream();
      os.write(this.postBody.getBytes());
      os.flush();
      
      // Any status other than 200 becomes the failure message, e.g. "HTTP response code: 500".
      if ((respCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP response code: " + respCode);
      }
      dis = connection.openInputStream();
      
      connection.getType();
      
      int content;
      // Each byte is mapped straight to one char, so the text is accurate only for single-byte
      // content.
      while ((content = dis.read()) != -1) {
        responseBody = responseBody + (char)content;
      }
      System.out.println(responseBody);
      
      // success and failure are both reported through the exception message
      if (responseBody.indexOf("Registration Complete") != -1) {
        throw new IOException(register_complete_flag);
      }
      // The error text is cut from an inline script: for "<script>alert('Name taken.');</script>"
      // the part between the tags is "alert('Name taken.');", and the message is everything after
      // the first quote up to the first dot, "Name taken".
      int pos_end = responseBody.indexOf("</script>");
      int pos_start;
      if (pos_end != -1)
      {
        pos_start = responseBody.indexOf("<script>");
        String tmp = responseBody.substring(pos_start + 8, pos_end);
        pos_end = tmp.indexOf(".");
        // When there is no script block or no dot, nothing is thrown, so no alert is shown.
        if (pos_end != -1)
        {
          pos_start = tmp.indexOf("'");
          responseBody = tmp.substring(pos_start + 1, pos_end);
          throw new IOException(responseBody);
        }
      }
    }
    catch (IOException e)
    {
      Displayable current = this.display.getCurrent();
      // The passed-in alert gets a 1 ms timeout, and the 100 ms sleep gives it time to close
      // before the current screen is read again.
      this.alert.setTimeout(1);
      try
      {
        sleep(100L);
        current = this.display.getCurrent();
      }
      catch (InterruptedException ie)
      {
        ie.printStackTrace();
      }
      if (register_complete_flag.equals(e.getMessage()))
      {
        Alert successAlert = new Alert("Regesteraion Success", e.getMessage(), null, AlertType.INFO);
        successAlert.setTimeout(2000);
        this.contacts.needsReload = true;
        this.contacts.reload();
        // The first service entry is replaced with the add-profile item and icon.
        this.serviceList.delete(0);
        this.serviceList.insert(0, "Add new profile...", Resources.ADD_ICON);
        // The return screen is set first, so the success alert returns to it when it times out.
        this.display.setCurrent(this.returnScreen);
        this.display.setCurrent(successAlert);
      }
      else
      {
        // The error alert is shown over whichever screen is current after the wait.
        this.display.setCurrent(current);
        this.display.setCurrent(new Alert("Regesteraion Failure", e.getMessage(), null, AlertType.ERROR));
      }
    }
    finally
    {
      // Resources are closed however the request ended, and close failures are only printed.
      try
      {
        if (dis != null) {
          dis.close();
        }
        if (os != null) {
          os.close();
        }
        if (connection != null) {
          connection.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
