/*
 * Drives the Othello MIDlet inside a headless emulator: it presses keys through the emulator's
 * display and reads the game's board, turn, cursor and flash fields directly. The emulator starts
 * once for the whole class. Each test takes the Othello canvas the display shows, and after each
 * test a pause and resume of the MIDlet brings up a new one. Every key press is followed by a
 * serial call on the event thread, so the key has been handled before the test reads state. Waits
 * on the computer's thread and on flash messages poll with timeouts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class OthelloTest
{
  private static final byte E = Othello.EMPTY;
  private static final byte H = Othello.HUMAN;
  private static final byte C = Othello.COMPUTER;

  private static MIDletAccess access;
  private static DisplayAccess display;
  private Othello othello;

  @BeforeClass
  public static void startEmulator()
  {
    // Keeps the record store in memory and loads the MIDlet through the system class loader; the
    // casts of the current canvas to Othello below rely on that.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.OthelloMIDlet"});
    access  = MIDletBridge.getMIDletAccess();
    display = access.getDisplayAccess();
  }

  @Before
  public void current() throws Exception
  {
    // With null, any Othello canvas on the display is accepted.
    othello = next(null);
  }

  @After
  public void resume() throws Exception
  {
    // The host's pause and resume leave a new game for the next test.
    Othello.DELAY = 300;
    // Taken before the pause so that next can tell the new canvas from this one.
    Othello shown = (Othello)display.getCurrent();
    access.pauseApp();
    access.startApp();
    next(shown);
  }

  @Test
  public void startsWithTheBoardInItsStartPosition()
  {
    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
        assertEquals(i + "," + j, i > 2 && i < 5 && j > 2 && j < 5 ? (i == j ? C : H) : E, othello.board[i][j]);
    assertEquals(H, othello.turn);
    assertFalse(othello.over);
    Image image = Image.createImage(othello.getWidth(), othello.getHeight());
    // Painting to an offscreen image only checks that paint runs without throwing.
    othello.paint(image.getGraphics());
  }

  @Test
  public void playerFlipsWithFireAndASquareThatFlanksNothingIsRefused() throws Exception
  {
    Othello.DELAY = 60000;
    byte[][] start = copy();
    // From (2,2) the only neighbouring disc lies down-right: (3,3) and (4,4) are the computer's,
    // then (5,5) is empty, so nothing is flanked.
    moveTo(2, 2);
    key(Canvas.FIRE);
    assertBoard(start);
    assertFalse(othello.isLocked());
    // Down from (2,3), (3,3) belongs to the computer and (4,3) to the player, so (3,3) flips and
    // the player ends with 4 discs.
    moveTo(2, 3);
    key(Canvas.FIRE);
    assertEquals(H, othello.board[2][3]);
    assertEquals(H, othello.board[3][3]);
    assertEquals(4, Othello.count(othello.board, H));
    assertEquals(C, othello.turn);
  }

  @Test
  public void computerAnswersWithALegalMoveChosenThroughResult() throws Exception
  {
    moveTo(2, 3);
    key(Canvas.FIRE);
    await(true);
    int x = othello.result.x;
    int y = othello.result.y;
    // The computer's legal replies to (2,3): (2,2), (2,4) and (4,2).
    assertTrue(x + "," + y, (x == 2 && (y == 2 || y == 4)) || (x == 4 && y == 2));
    assertEquals(C, othello.board[x][y]);
    // The computer had 1 disc; it places one and flips one, giving 3, and the player drops from 4
    // to 3.
    assertEquals(3, Othello.count(othello.board, C));
    assertEquals(3, Othello.count(othello.board, H));
    assertEquals(H, othello.turn);
  }

  @Test
  public void computerWithoutAMovePassesAndThePlayerMovesAgain() throws Exception
  {
    clear();
    othello.board[0][0] = H;
    othello.board[0][1] = C;
    othello.board[7][0] = H;
    othello.board[7][1] = C;
    // Playing (0,2) flips (0,1). The computer's only disc is then at (7,1), and no line from it
    // flanks a player's disc, so it must pass.
    moveTo(0, 2);
    key(Canvas.FIRE);
    assertSame(othello.pass, othello.flash.image);
    assertEquals(H, othello.turn);
    // Keys do nothing while the flash message runs.
    key(Canvas.DOWN);
    assertEquals(0, othello.cursor_x);
    await(true);
    moveTo(7, 2);
    // Flipping (7,1) leaves the computer with no discs, so the game ends as a win.
    key(Canvas.FIRE);
    assertEquals(H, othello.board[7][1]);
    assertTrue(othello.over);
    assertSame(othello.win, othello.flash.image);
  }

  @Test
  public void gameEndsWhenNeitherSideCanMoveWithTheOutcome() throws Exception
  {
    clear();
    othello.board[0][0] = H;
    othello.board[0][1] = C;
    othello.board[7][0] = C;
    othello.board[7][1] = H;
    othello.board[4][4] = C;
    // After (0,1) flips, the computer's only move is (7,2), which flips (7,1). Then no line lets
    // either side flank, so the game ends 3 to 4.
    moveTo(0, 2);
    key(Canvas.FIRE);
    // The lose message stays up, so only the computer's thread is awaited.
    await(false);
    assertEquals(C, othello.board[7][2]);
    assertTrue(othello.over);
    assertEquals(3, Othello.count(othello.board, H));
    assertEquals(4, Othello.count(othello.board, C));
    assertSame(othello.lose, othello.flash.image);
  }

  @Test
  public void pauseStopsTheGameThreadsAndResumeStartsANewGame() throws Exception
  {
    Othello.DELAY = 60000;
    moveTo(2, 3);
    key(Canvas.FIRE);
    // With the long DELAY the computer's thread is still running, and the message adds a second,
    // flash thread.
    othello.flash.setMessage(othello.pass, 20);
    assertEquals(2, gameThreads(2));
    access.pauseApp();
    assertEquals(0, gameThreads(0));
    // The 4 starting discs plus the player's disc: the computer never replied.
    assertEquals(5, Othello.count(othello.board, H) + Othello.count(othello.board, C));
    assertFalse(othello.flash.showMessage());
    access.startApp();
    Othello next = next(othello);
    assertEquals(2, Othello.count(next.board, H));
    assertEquals(2, Othello.count(next.board, C));
  }

  @Test
  public void aMoveFlipsEveryFlankedLineAndNoOtherOnAnEmptySquareOnly() throws Exception
  {
    Othello.DELAY = 60000;
    clear();
    byte[][] b = othello.board;
    // Right of (3,3) two computer discs end at a player's disc, so both flip.
    b[3][4] = C; b[3][5] = C; b[3][6] = H;  // right: closed
    b[4][3] = C; b[5][3] = H;               // down: closed
    b[4][4] = C; b[5][5] = H;               // down-right: closed
    b[3][2] = C;                            // left: open
    b[2][3] = C; b[1][3] = C; b[0][3] = C;  // up: runs to the edge
    b[2][2] = H;                            // up-left: own disc next to it
    byte[][] before = copy();
    // (3,4) is occupied, so the move is refused and the board stays as it was.
    moveTo(3, 4);
    key(Canvas.FIRE);
    assertBoard(before);
    moveTo(3, 3);
    key(Canvas.FIRE);
    // Only the lines closed by a player's disc flip; the left, up and up-left lines stay
    // unchanged.
    before[3][3] = H;
    before[3][4] = H;
    before[3][5] = H;
    before[4][3] = H;
    before[4][4] = H;
    assertBoard(before);
  }

  private void key(int action) throws Exception
  {
    display.keyPressed(othello.getKeyCode(action));
    // Keys are queued to the emulator's event thread: wait until it has handled this one.
    final CountDownLatch done = new CountDownLatch(1);
    // The runnable is queued behind the key event, so once it runs the key has been handled.
    display.getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        done.countDown();
      }
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  /** The display shows a new canvas through its event thread: waits for one other than last. */
  private Othello next(Othello last) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    // The display can show another screen, or the old canvas, until the new game is current.
    while (!(display.getCurrent() instanceof Othello) || display.getCurrent() == last)
    {
      assertTrue("no new game", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    return (Othello)display.getCurrent();
  }

  private void moveTo(int row, int col) throws Exception
  {
    // Any square is at most 14 presses away on an 8×8 board (7 rows plus 7 columns), so 16 bounds
    // the loop. It moves along rows first, then columns. If keys are ignored, the asserts below
    // fail.
    for (int n = 0; n < 16 && (othello.cursor_x != row || othello.cursor_y != col); ++n)
      if (othello.cursor_x != row)
        key(othello.cursor_x < row ? Canvas.DOWN : Canvas.UP);
      else
        key(othello.cursor_y < col ? Canvas.RIGHT : Canvas.LEFT);
    assertEquals(row, othello.cursor_x);
    assertEquals(col, othello.cursor_y);
  }

  /** Waits for the computer's thread to end, and with unlocked for any flash message too. */
  private void await(boolean unlocked) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    // A null thread means the computer's move has finished.
    while (othello.thread != null || (unlocked && othello.isLocked()))
    {
      assertTrue("still busy", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Counts the computer's and the flash's threads, waiting a while for the count expected. */
  private int gameThreads(int expected) throws InterruptedException
  {
    // Starting at -1 makes the loop count at least once, even when 0 is expected.
    int n = -1;
    long end = System.currentTimeMillis() + 5000;
    while (n != expected && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
      n = 0;
      // Counts stack frames in run of the two game classes across all live threads; after 5 s the
      // last count is returned and the caller's assertion fails.
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        for (StackTraceElement e : stack)
          if (e.getMethodName().equals("run") && (e.getClassName().equals("unnamed.Othello") || e.getClassName().equals("unnamed.FlashMessage")))
            ++n;
    }
    return n;
  }

  private void clear()
  {
    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
        othello.board[i][j] = E;
  }

  private byte[][] copy()
  {
    byte[][] b = new byte[8][];
    for (int i = 0; i < 8; ++i)
      b[i] = othello.board[i].clone();
    return b;
  }

  private void assertBoard(byte[][] expected)
  {
    for (int i = 0; i < 8; ++i)
      assertArrayEquals("row " + i, expected[i], othello.board[i]);
  }
}
