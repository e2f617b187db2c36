/**
 * Mutable record of one user's credentials, connection state and presence settings; MainApp and
 * ChatSession write its public fields directly.
 */
public final class Account
{
  public String email = "";
  public String password = "";
  public String jid = "";
  public int state = 0;
  public int loginCount = 0;
  public String statusText = "";
  public int showMode = 0;
  public int notifyLevel = 0;
  
  public final String getStatusText()
  {
    return this.statusText;
  }
}
