/*
 * Shared add icon; null until MainApp.init loads it, and still null if loading fails.
 */
import javax.microedition.lcdui.Image;

public final class Resources
{
  public static Image ADD_ICON = null;
}
