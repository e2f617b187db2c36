/**
 * Runs the connection on its own thread: run creates a GoogleTalkThread for this session and app,
 * then starts it unless shutdown came first, so send needs run to have created the thread.
 * shutdown marks the shared Account offline.
 */
public final class ChatSession
  extends Thread
{
  public boolean connecting = false;
  public boolean stopped = false;
  private MainApp app;
  private GoogleTalkThread thread = null;
  
  public ChatSession(MainApp app)
  {
    this.app = app;
  }
  
  public final void run()
  {
    this.thread = new GoogleTalkThread(this, this.app);
    this.connecting = false;
    if (!this.stopped) {
      this.thread.start();
    }
  }
  
  public final void send(String s)
  {
    this.thread.send(s);
  }
  
  public final void shutdown()
  {
    this.stopped = true;
    // Only a change from a non-zero state counts, so a repeated shutdown neither bumps loginCount
    // again nor shows Offline again.
    if (this.app.account.state != 0)
    {
      this.app.account.state = 0;
      this.app.account.loginCount += 1;
      this.app.showStatus("Offline");
    }
  }
  
  // UTF-8 bytes of s, one char each
  public static String encode(String s)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      int c = s.charAt(i);
      if (c < 0x80) {
        result.append((char)c);
      } else if (c < 0x800) {
        result.append((char)(0xC0 | c >> 6)).append((char)(0x80 | c & 0x3F));
      } else {
        // Three bytes from 0x800 up, e.g. 0x20AC gives 0xE2 0x82 0xAC.
        result.append((char)(0xE0 | c >> 12)).append((char)(0x80 | c >> 6 & 0x3F)).append((char)(0x80 | c & 0x3F));
      }
    }
    return result.toString();
  }
}
