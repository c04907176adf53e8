package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Othello extends Canvas implements Runnable
{
  public static final byte EMPTY    = -1;
  public static final byte HUMAN    = 0;
  public static final byte COMPUTER = 1;

  // Milliseconds the computer waits before it plays, so the player's own move is seen first.
  public static int DELAY = 300;
  // With this many empty squares or fewer the computer plays for the final disc count.
  private static final int ENDGAME = 10;

  // Square values for the computer's choice: corners are worth most, the squares next to them least.
  private static final int[][] POINTS =
  {
    {  50, -10,  10,   5,   5,  10, -10,  50 },
    { -10, -20,  -2,  -2,  -2,  -2, -20, -10 },
    {  10,  -2,   1,   1,   1,   1,  -2,  10 },
    {   5,  -2,   1,   0,   0,   1,  -2,   5 },
    {   5,  -2,   1,   0,   0,   1,  -2,   5 },
    {  10,  -2,   1,   1,   1,   1,  -2,  10 },
    { -10, -20,  -2,  -2,  -2,  -2, -20, -10 },
    {  50, -10,  10,   5,   5,  10, -10,  50 }
  };

  private static final int[] DIR_X = { -1, -1, -1,  0, 0,  1, 1, 1 };
  private static final int[] DIR_Y = { -1,  0,  1, -1, 1, -1, 0, 1 };

  // board[row][col] holds EMPTY, HUMAN or COMPUTER.
  public byte[][] board;
  // The cursor's row and column.
  public int      cursor_x;
  public int      cursor_y;
  public byte     turn;
  public boolean  over;
  public int      locked;

  public FlashMessage flash;
  public Image        pass;
  public Image        win;
  public Image        lose;
  public Image        draw;

  // The computer's last choice.
  public Result          result;
  public volatile Thread thread;

  public Othello(OthelloMIDlet midlet) throws IOException
  {
    pass = Image.createImage("/pass.png");
    win  = Image.createImage("/win.png");
    lose = Image.createImage("/lose.png");
    draw = Image.createImage("/draw.png");

    flash  = new FlashMessage(this);
    result = null;
    thread = null;
    locked = 0;

    board = new byte[8][8];
    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
        board[i][j] = EMPTY;

    board[3][3] = COMPUTER;
    board[3][4] = HUMAN;
    board[4][3] = HUMAN;
    board[4][4] = COMPUTER;

    cursor_x = 3;
    cursor_y = 3;
    turn     = HUMAN;
    over     = false;
  }

  public synchronized void lock()
  {
    ++locked;
  }

  public synchronized void unlock()
  {
    // FlashMessage.stop unlocks even when no flash ran, so the count stays at zero or above.
    if (locked > 0)
      --locked;
  }

  public synchronized boolean isLocked()
  {
    return locked > 0;
  }

  protected void keyPressed(int keyCode)
  {
    if (isLocked() || over || turn != HUMAN)
      return;

    int action = getGameAction(keyCode);

    if (action == UP && cursor_x > 0)
      --cursor_x;
    else if (action == DOWN && cursor_x < 7)
      ++cursor_x;
    else if (action == LEFT && cursor_y > 0)
      --cursor_y;
    else if (action == RIGHT && cursor_y < 7)
      ++cursor_y;
    else if (action == FIRE)
    {
      // A square that flanks nothing is refused and nothing changes.
      if (play(board,cursor_x,cursor_y,HUMAN) == 0)
        return;

      if (canMove(board,COMPUTER))
      {
        turn = COMPUTER;

        // Paired with the unlock at the end of run.
        lock();

        thread = new Thread(this);
        thread.start();
      }
      else
        endTurn();
    }

    repaint();
  }

  /**
   * After a move that leaves the other side without a move: the mover moves again after a pass
   * message, or the game ends when neither side can move. Returns false when the game ended.
   */
  private boolean endTurn()
  {
    if (canMove(board,turn))
    {
      flash.setMessage(pass,3);
      return true;
    }

    over = true;

    int human    = count(board,HUMAN);
    int computer = count(board,COMPUTER);

    flash.setMessage(human > computer ? win : (human < computer ? lose : draw),3);
    return false;
  }

  public void run()
  {
    Thread current = Thread.currentThread();

    while (thread == current)
    {
      try
      {
        Thread.sleep(DELAY);
      }
      catch (InterruptedException e)
      {
        break;
      }

      Result  choice = think();
      boolean again  = false;

      synchronized (this)
      {
        // A stopped game plays no move.
        if (thread != current)
          break;

        result = choice;
        play(board,result.x,result.y,COMPUTER);

        // The computer moves again when the player has to pass.
        if (canMove(board,HUMAN))
          turn = HUMAN;
        else
          again = endTurn();
      }

      repaint();

      if (!again)
        break;
    }

    synchronized (this)
    {
      if (thread == current)
        thread = null;
    }

    unlock();
    repaint();
  }

  public void stop()
  {
    Thread current;

    synchronized (this)
    {
      current = thread;
      thread  = null;
    }

    if (current != null && current != Thread.currentThread())
    {
      current.interrupt();

      try
      {
        current.join(2000);
      }
      catch (InterruptedException e)
      {
      }
    }

    flash.stop();
  }

  /**
   * Chooses the computer's move through Result: every legal move is a candidate, weighed by its
   * square, its captures and the player's best reply, or near the end by the discs it keeps.
   */
  private Result think()
  {
    Result choice = new Result(true,COMPUTER);
    Result reply  = new Result(false,COMPUTER);
    byte[][] copy  = new byte[8][8];
    byte[][] after = new byte[8][8];

    choice.resetCount();
    choice.resetWeight();
    collect(choice,board,copy);

    int moves = choice.moves;
    int empty = 64-count(board,HUMAN)-count(board,COMPUTER);

    for (int i = 0; i < moves; ++i)
    {
      copyBoard(board,copy);
      play(copy,choice.moves_x[i],choice.moves_y[i],COMPUTER);

      choice.setMoves(i,mobility(copy,COMPUTER));

      reply.resetCount();
      reply.resetWeight();
      collect(reply,copy,after);

      int replies = reply.moves;
      int weight  = choice.moves_point[i]+choice.moves_capture[i];
      int count   = count(copy,COMPUTER);

      if (replies == 0)
        // The player would have to pass.
        weight += 20;
      else
      {
        for (int j = 0; j < replies; ++j)
        {
          copyBoard(copy,after);
          play(after,reply.moves_x[j],reply.moves_y[j],HUMAN);

          reply.setMoves(j,mobility(after,COMPUTER));
          reply.setCount(j,reply.moves_count[j]);
          reply.setWeight(j,reply.moves_point[j]+reply.moves_capture[j]);
        }

        reply.setMaxWeight();
        reply.setMaxCount();

        weight -= reply.weight;
        // The player's reply adds one disc to the board.
        count   = count(copy,HUMAN)+count(copy,COMPUTER)+1-reply.count;
      }

      choice.setCount(i,count);
      choice.setWeight(i,weight);
    }

    if (empty <= ENDGAME)
      choice.setMaxCount();
    else
      choice.setMaxWeight();

    return choice;
  }

  /** Records every legal move of the Result's colour on the board as a candidate. */
  private static void collect(Result moves,byte[][] from,byte[][] copy)
  {
    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
      {
        copyBoard(from,copy);

        int capture = play(copy,i,j,moves.color);
        if (capture == 0)
          continue;

        moves.count   = count(copy,moves.color);
        moves.point   = POINTS[i][j];
        moves.capture = capture;
        moves.addMove(i,j);
      }
  }

  /**
   * Plays color at row x, column y: flips every line of the other colour it flanks and returns how
   * many discs flipped. A move that flips nothing is not played and returns 0.
   */
  private static int play(byte[][] board,int x,int y,byte color)
  {
    if (x < 0 || x > 7 || y < 0 || y > 7 || board[x][y] != EMPTY)
      return 0;

    int flipped = 0;

    for (int d = 0; d < 8; ++d)
    {
      int i = x+DIR_X[d];
      int j = y+DIR_Y[d];
      int n = 0;

      while (i >= 0 && i < 8 && j >= 0 && j < 8 && board[i][j] != EMPTY && board[i][j] != color)
      {
        i += DIR_X[d];
        j += DIR_Y[d];
        ++n;
      }

      if (n == 0 || i < 0 || i > 7 || j < 0 || j > 7 || board[i][j] != color)
        continue;

      for (int k = 1; k <= n; ++k)
        board[x+k*DIR_X[d]][y+k*DIR_Y[d]] = color;

      flipped += n;
    }

    if (flipped > 0)
      board[x][y] = color;

    return flipped;
  }

  /** Returns how many legal moves color has. */
  private static int mobility(byte[][] board,byte color)
  {
    byte[][] copy = new byte[8][8];
    int moves = 0;

    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
      {
        copyBoard(board,copy);
        if (play(copy,i,j,color) > 0)
          ++moves;
      }

    return moves;
  }

  private static boolean canMove(byte[][] board,byte color)
  {
    return mobility(board,color) > 0;
  }

  public static int count(byte[][] board,byte color)
  {
    int n = 0;

    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
        if (board[i][j] == color)
          ++n;

    return n;
  }

  private static void copyBoard(byte[][] from,byte[][] to)
  {
    for (int i = 0; i < 8; ++i)
      System.arraycopy(from[i],0,to[i],0,8);
  }

  protected void paint(Graphics g)
  {
    int width  = getWidth();
    int height = getHeight();
    Font font  = g.getFont();
    int cell   = Math.min(width,height-font.getHeight()-2)/8;
    int left   = (width-cell*8)/2;

    g.setColor(0xffffff);
    g.fillRect(0,0,width,height);

    g.setColor(0x008000);
    g.fillRect(left,0,cell*8,cell*8);

    g.setColor(0x000000);
    for (int i = 0; i <= 8; ++i)
    {
      g.drawLine(left,i*cell,left+cell*8,i*cell);
      g.drawLine(left+i*cell,0,left+i*cell,cell*8);
    }

    for (int i = 0; i < 8; ++i)
      for (int j = 0; j < 8; ++j)
      {
        if (board[i][j] == EMPTY)
          continue;

        g.setColor(board[i][j] == HUMAN ? 0x000000 : 0xffffff);
        g.fillArc(left+j*cell+2,i*cell+2,cell-3,cell-3,0,360);
      }

    g.setColor(0xff0000);
    g.drawRect(left+cursor_y*cell+1,cursor_x*cell+1,cell-2,cell-2);

    g.setColor(0x000000);
    g.drawString("You " + count(board,HUMAN),left,cell*8+2,Graphics.TOP|Graphics.LEFT);
    g.drawString("CPU " + count(board,COMPUTER),left+cell*8,cell*8+2,Graphics.TOP|Graphics.RIGHT);

    Image image = flash.image;
    if (image != null && flash.showMessage())
      g.drawImage(image,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
  }
}
