/*
 * Holds one side's move search. Candidate moves go into parallel arrays of up to MAX_MOVES (40)
 * slots. setCount and setWeight keep running indexes of the best-count move and of the lowest- and
 * highest-weight moves. The set*Count and set*Weight finishers then copy the chosen move into x
 * and y, along with a count or weight summary. The moves total is shared by the count side and the
 * weight side.
 */
package unnamed;

class Result
{
  public static int MAX_MOVES = 32+8;
  public static int random = 0;

  public boolean player;
  public byte    color;

  public int x;
  public int y;

  public int moves;
  public int count;
  public int point;
  public int capture;
  public int weight;

  public byte[] moves_x;
  public byte[] moves_y;
  public byte[] moves_moves;
  public byte[] moves_count;
  public byte[] moves_point;
  public int[]  moves_capture;
  public int[]  moves_weight;

  public int max_count;

  public int min_weight;
  public int max_weight;

  public Result(boolean player,byte color)
  {
    this.player = player;
    // The other side stores the opposite colour: 0 becomes 1, and any other value becomes 0.
    this.color  = player ? color : ((color == 0) ? (byte)1 : (byte)0);

    x = -1;
    y = -1;

    moves   = 0;
    count   = 0;
    point   = 0;
    capture = 0;
    weight  = 0;

    moves_x       = new byte[MAX_MOVES];
    moves_y       = new byte[MAX_MOVES];
    moves_moves   = new byte[MAX_MOVES];
    moves_count   = new byte[MAX_MOVES];
    moves_point   = new byte[MAX_MOVES];
    moves_capture = new  int[MAX_MOVES];
    moves_weight  = new  int[MAX_MOVES];

    for (int i = 0; i < MAX_MOVES; ++i)
    {
      moves_x[i]       = -1;
      moves_y[i]       = -1;
      moves_moves[i]   = 0;
      moves_count[i]   = 0;
      moves_point[i]   = 0;
      moves_capture[i] = 0;
      moves_weight[i]  = 0;
    }

    resetWeight();
  }

  /**
   * Snapshots the current count, point and capture into the next free slot, so those fields must
   * be set before the call; moves must be below 40 or the array write fails.
   */
  public void addMove(int row,int col)
  {
    moves_x[moves]       = (byte)row;
    moves_y[moves]       = (byte)col;
    moves_count[moves]   = (byte)count;
    moves_point[moves]   = (byte)point;
    moves_capture[moves] = capture;

    ++moves;
  }

  /**
   * Clears only the move total and the best-count index (-1 means none yet); the slot arrays keep
   * their old values.
   */
  public void resetCount()
  {
    moves     = 0;
    max_count = -1;
  }

  public void setMoves(int idx,int value)
  {
    moves_moves[idx] = (byte)value;
  }

  /**
   * Growing moves to idx+1 lets slots be filled out of order and still be counted; on equal counts
   * the player keeps the slot with more moves_moves and the opponent the one with fewer, so counts
   * 7 and 7 with moves_moves 3 and 5 pick the 5 for the player.
   */
  public void setCount(int idx,int value)
  {
    if (moves <= idx)
      moves = idx+1;

    moves_count[idx] = (byte)value;

    if (max_count == -1
     || value > moves_count[max_count]
     || (value == moves_count[max_count] && (player ? (moves_moves[max_count] < moves_moves[idx]) : (moves_moves[max_count] > moves_moves[idx]))))
      max_count = idx;
  }

  /**
   * Does nothing when setCount has not run since resetCount.
   */
  public void setMaxCount()
  {
    if (max_count == -1)
      return;

    x     = moves_x[max_count];
    y     = moves_y[max_count];
    count = moves_count[max_count];
  }

  /**
   * The average truncates: counts 3, 4 and 6 over three moves give 13/3 = 4.
   */
  public void setAverageCount()
  {
    if (moves == 0)
      return;

    x = moves_x[max_count];
    y = moves_y[max_count];

    count = 0;
    for (int i = 0; i < moves; ++i)
      count += moves_count[i];
    count /= moves;
  }

  /**
   * Also zeroes the move total, so it clears the count side's total as well.
   */
  public void resetWeight()
  {
    moves = 0;

    weight = 0;

    min_weight = -1;
    max_weight = -1;
  }

  /**
   * The same tie rule as setCount applies to both the minimum and the maximum, so for the player
   * an equal weight with more moves_moves replaces both.
   */
  public void setWeight(int idx,int value)
  {
    if (moves <= idx)
      moves = idx+1;

    moves_weight[idx] = value;

    if (min_weight == -1
     || value < moves_weight[min_weight]
     || (value == moves_weight[min_weight] && (player ? (moves_moves[min_weight] < moves_moves[idx]) : (moves_moves[min_weight] > moves_moves[idx]))))
      min_weight = idx;

    if (max_weight == -1
     || value > moves_weight[max_weight]
     || (value == moves_weight[max_weight] && (player ? (moves_moves[max_weight] < moves_moves[idx]) : (moves_moves[max_weight] > moves_moves[idx]))))
      max_weight = idx;
  }

  public void setMaxWeight()
  {
    if (max_weight == -1)
      return;

    x      = moves_x[max_weight];
    y      = moves_y[max_weight];
    weight = moves_weight[max_weight];
  }

  /**
   * Midpoint of the extremes, truncated toward zero: a min of -4 and a max of 9 give 5/2 = 2,
   * while the position is still the max-weight move.
   */
  public void setMinMaxWeight()
  {
    if (max_weight == -1)
      return;

    x      = moves_x[max_weight];
    y      = moves_y[max_weight];
    weight = (moves_weight[min_weight]+moves_weight[max_weight])/2;
  }

  /**
   * Sums every slot below moves, so stale slots that were not set since the last reset are
   * included; weights 5, -2 and 3 give 6/3 = 2.
   */
  public void setAverageWeight()
  {
    if (max_weight == -1)
      return;

    x = moves_x[max_weight];
    y = moves_y[max_weight];

    weight = 0;
    for (int i = 0; i < moves; ++i)
      weight += moves_weight[i];
    weight /= moves;
  }
}
