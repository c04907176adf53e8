package unnamed;

import javax.microedition.lcdui.Image;

class FlashMessage implements Runnable
{
  private Othello othello;

  public  Image  image;
  public  int    counter;
  private Thread thread;

  public FlashMessage(Othello othello)
  {
    this.othello = othello;

    image   = null;
    counter = 0;
    thread  = null;
  }

  public void setMessage(final Image image,final int counter)
  {
    // Shares othello's lock with the loop's last check and its stop, so a message set as the loop
    // ends starts a new loop and is not cleared unshown.
    synchronized (othello)
    {
      this.image   = image;
      // Doubled so the image is shown on even counts and hidden on odd ones, one step per 500 ms.
      // A counter of 3 becomes 6.
      this.counter = counter*2;

      start();
    }
  }

  public boolean showMessage()
  {
    return (counter > 0 && (counter & 0x1) == 0);
  }

  public void start()
  {
    // Only one thread runs at a time. A second setMessage while it runs just swaps the image and
    // count.
    if (thread != null)
      return;

    // Paired with the unlock in stop, which runs when the loop ends.
    othello.lock();

    thread = new Thread(this);
    thread.start();
  }

  public void stop()
  {
    image   = null;
    counter = 0;
    thread  = null;

    othello.repaint();

    othello.unlock();
  }

  public void run()
  {
    synchronized (othello)
    {
      // Stops at 1 rather than 0, or earlier once stop clears the thread.
      while (thread != null && counter > 1)
      {
        othello.repaint();

        // Waits without the lock, so setMessage can swap the image and count meanwhile.
        try
        {
          othello.wait(500);
        }
        catch (Exception e)
        {
        }

        --counter;
      }

      stop();
    }
  }
}
