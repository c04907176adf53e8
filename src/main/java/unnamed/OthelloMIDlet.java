/*
 * Entry point of the MIDlet: it takes the display once when constructed, builds the Othello screen
 * on each start and makes it current, and stops that screen on both pause and destroy.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class OthelloMIDlet extends MIDlet
{
  private Display disp;
  private Othello othello;

  public OthelloMIDlet()
  {
    disp = Display.getDisplay(this);
  }

  protected void startApp()
  {
    try
    {  
      othello = new Othello(this);
    }
    catch(IOException ex)
    {
      System.err.println("Problem creating Othello: " + ex);
    }
    
    disp.setCurrent(othello);
  }
  
  public Display getDisplay()
  {
    return disp;
  }

  public void pauseApp()
  {
    othello.stop();
  }

  public void destroyApp(boolean unconditional)
  {
    othello.stop();
  }
}
