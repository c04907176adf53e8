package com.nokia.sm.net;

import java.io.IOException;
import java.util.Vector;

import unnamed.ReturnValues;
import unnamed.ServerConnection;
import unnamed.ServerRequest;
import unnamed.StringCipher;

/**
 * The main interface into the network and server.
 * Platform specific networking is delegated to a platform adapter class.
 */
public class ServerComm
  implements Runnable
{
  /** transport error codes **/
  public static final int TRANSPORT_TIMEOUT = 999;
  public static final int TRANSPORT_INTERRUPTED = 998;
  public static final int TRANSPORT_CANTCONNECT = 997;
  public static final int TRANSPORT_TIMEOUT_WARNING = 989;
  public static final int TRANSPORT_LISTENER_ERROR = 988;

  /** event mask values **/
  public static final int EVENT_MASK_NONE         = 0x00000000;
  public static final int EVENT_MASK_LOBBY_CHAT   = 0x80000000;
  public static final int EVENT_MASK_LOBBY_JOIN   = 0x40000000;
  public static final int EVENT_MASK_LOBBY_EXIT   = 0x20000000;
  public static final int EVENT_MASK_GROOM_CHAT   = 0x10000000;
  public static final int EVENT_MASK_GROOM_JOIN   = 0x04000000;
  public static final int EVENT_MASK_GROOM_EXIT   = 0x02000000;
  public static final int EVENT_MASK_ATTR_CHANGE  = 0x01000000;
  public static final int EVENT_MASK_GROOM_CREATE = 0x00800000;
  public static final int EVENT_MASK_GROOM_DELETE = 0x00400000;
  public static final int EVENT_MASK_PROP_CHANGE  = 0x00200000;
  public static final int EVENT_MASK_LOBBY_CREATE = 0x00000400;
  public static final int EVENT_MASK_LOBBY_DELETE = 0x00000400;
  public static final int EVENT_MASK_ALL          = 0xf7e00400;

  /** action ids whose data is sent as the HTTP request body **/
  private static final int[] binaryActionIds = {
    253
  };
  
  /** action error codes reported with severity SEVERITY_REQUIRES_LOGOUT **/
  private static final int[] retryErrorCodes = {
                                                 700, 800, 801, 802, 803, 810, 811, 820, 825, 900, 901,
                                                 902, 903, 950, 951, 952, 953, 954, 961
                                               };

  /** action error codes that clear all session ids **/
  private static final int[] sessionResetCodes = {
                                                   702, 703, 706, 707, 714, 732, 733, 734, 739, 740, 741, 758, 770, 771, 772
                                                 };

  private final Vector snapListeners = new Vector();
  private String host;
  private String protocol;
  private String webSessionID;
  private String impsSessionID;
  private String snapSessionID;
  private int port;
  private int clientType;
  private int lastErrorCode;
  private int timeout;
  private int listenMinEvents;
  private int listenTimeOutSeconds;
  private int listenLingerMillis;
  private long lastReplyMillis = 0;
  private long lastTimeoutWarningMillis = 0;
  private Thread worker;
  private final Object eventLock = new Object();
  private final Object gameStartLock = new Object();
  private ServerConnection adapter;
  private volatile boolean running;

  private static final String[] supportedProtocols = new String[]{
                                                         "http", "tcp"
                                                       };
  public StringCipher cipher = null;

  /**
   *
   * @param snapID String
   */
  public void setSnapSessionID(String snapID)
  {
    snapSessionID = snapID;
  }

  /**
   *
   * @param snapID String
   */
  public void setSnapUserID(String snapID)
  {
  }

  /**
   *
   * @param webSessionID String
   */
  public void setWebSessionID(String webSessionID)
  {
    this.webSessionID = webSessionID;
  }

  /**
   *
   * @param impsId String
   */
  public void setImpsSessionID(String impsId)
  {
    impsSessionID = impsId;
  }

  /**
   * Constructor - does not connect on creation
   * @param host String
   * @param port int
   * @param protocol String
   * @param clientType int
   */
  public ServerComm(String host,
                    int port,
                    String protocol,
                    int clientType)
  {
    this(host, port, protocol, clientType, false);

  }

  /**
   *
   * @param host String
   * @param port int
   * @param protocol String
   * @param clientType int
   * @param connect boolean
   */
  public ServerComm(String host,
                    int port,
                    String protocol,
                    int clientType,
                    boolean connect)
  {
    int i;
    Class adapterClz = null;

    cipher = new StringCipher();

    for (i = 0; i < supportedProtocols.length; i++)
    {
      if (protocol.equals(supportedProtocols[i]))
        break;
    }
    if (i == supportedProtocols.length)
    {
      throw new RuntimeException("unknown protocol: " + protocol);
    }
    this.host = host;
    this.port = port;
    this.protocol = protocol;
    this.clientType = clientType;

    listenMinEvents = 1;
    listenTimeOutSeconds = -1;
    listenLingerMillis = -1;

    //try to pick the platform adapter implementation
    try
    {
      adapterClz = Class.forName("unnamed.ServerConnection");
    }
    catch (ClassNotFoundException e)
    {
      //try the J2SE version if available
      try
      {
        adapterClz = Class.forName("com.nokia.sm.net.J2SEPlatformAdapter");
      }
      catch (ClassNotFoundException e1)
      {
        throw new RuntimeException("Platform adapter class not found.");

      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }


    //instantiate chosen impl
    try
    {
      adapter = (ServerConnection) adapterClz.newInstance();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error instantiating platform adapter class: (" +
                                 e.getClass() + ") " + e.getMessage());
    }

    running = true;
    lastErrorCode = -1;
    timeout = 40000;

    if (connect)
    {
      try
      {
        if (protocol.equals("tcp"))
        {
          adapter.connect(host, port, this);
        }
        else if (protocol.equals("http"))
        {
          if (host.equals("localhost"))
          {
            host = "127.0.0.1";
          }
          String url = "http://" + host + ":" + port + "/perl/sm?V=" +
                       "1.3.0" + "&C=0";
          adapter.initHttp(url);
        }
        else
        {
          throw new RuntimeException("Unknown protocol!");
        }

      }
      catch (Exception e)
      {
        throw new RuntimeException(e.toString());
      }
    }

    //start the event thread
    worker = new Thread(this);
    worker.start();
    Thread.yield();
    return;
  }

  /**
   * How many millis passed since last successful server reply
   * @return long
   */
  public long getMillisSinceLastReply()
  {
    return System.currentTimeMillis() - lastReplyMillis;
  }

  public int getTimeout()
  {
    return timeout;
  }

  /**
   * Sets the timeout in milliseconds.
   * @param millis int
   */
  public void setTimeout(int millis)
  {
    timeout = millis;
  }

  /**
   * Registers a new SnapEventListener for received callbacks
   * @param l SnapEventListener
   */
  public void addSnapEventListener(SnapEventListener l)
  {
    synchronized(snapListeners)
    {
      if (!snapListeners.contains(l))
        snapListeners.addElement(l);
    }
    return;
  }

  /**
   * Removes a SnapEventListener
   * @param l SnapEventListener
   */
  public void removeSnapEventListener(SnapEventListener l)
  {
    synchronized(snapListeners)
    {
      snapListeners.removeElement(l);
    }
    return;
  }

  /**
   * How many millis to wait while accumulating events before returning,
   * or -1 if the setting has not been explicitly set.
   * @return int
   */
  public int getListenLingerMillis()
  {
    return listenLingerMillis;
  }

  /**
   * Sets how many millis to wait while accumulating events before returning.
   * If parameter value is -1, then the default is used.
   * @param val int
   */
  public void setListenLingerMillis(int val)
  {
    listenLingerMillis = val;
    return;
  }

  /**
   * How many events to wait to receive before returning. Defaults to 1.
   * @return int
   */
  public int getListenMinEvents()
  {
    return listenMinEvents;
  }

  /**
   * Sets how many events to wait to receive before returning.
   * If parameter value is -1, then the default is used.
   * @param val int
   */
  public void setListenMinEvents(int val)
  {
    listenMinEvents = val;
    return;
  }

  /**
   * How many seconds to wait without receiving a single event before
   * returning an empty list, or -1 if the setting has not been explicitly
   * set.
   * @return int
   */
  public int getListenTimeOutSeconds()
  {
    return listenTimeOutSeconds;
  }

  /**
   * Sets how many seconds to wait without receiving a single event
   * before returning an empty list.  If parameter value is -1, then the
   * default is used.
   * @param val int
   */
  public void setListenTimeOutSeconds(int val)
  {
    listenTimeOutSeconds = val;
    return;
  }

  //for hex conversion
  private String toHex8(int val)
  {
    StringBuffer sb = new StringBuffer(Integer.toHexString(val).toUpperCase());
    while (sb.length() < 8)
    {
      sb.insert(0, '0');
    }
    return sb.toString();
  }

  private synchronized int takeLastErrorCode()
  {
    int tmp = lastErrorCode;
    lastErrorCode = -1;
    return tmp;
  }

  public final void reportError(int errorCode, String errorMessage)
  {
    if (errorCode == 200)
      return;

    lastErrorCode = errorCode;

    int i;
    int severity = SnapEventListener.SEVERITY_NON_FATAL;

    //figure out the error severity
    for (i = 0; i < retryErrorCodes.length; i++)
    {
      if (errorCode == retryErrorCodes[i])
      {
        severity = SnapEventListener.SEVERITY_REQUIRES_LOGOUT;
        break;
      }
    }
    for (i = 0; i < sessionResetCodes.length; i++)
    {
      if (errorCode == sessionResetCodes[i])
      {
        severity = SnapEventListener.SEVERITY_FATAL;
        webSessionID = null;
        impsSessionID = null;
        snapSessionID = null;
        break;
      }
    }

    if ((errorCode >= 300 && errorCode < 600) || errorCode > 990)
    {
      severity = SnapEventListener.SEVERITY_TRANSPORT;
    }
    else if (errorCode > 980 && errorCode < 990)
    {
      if (errorCode == TRANSPORT_TIMEOUT_WARNING)
      {
        long now = System.currentTimeMillis();
        if (now - lastTimeoutWarningMillis < 10000)
          return;
        else lastTimeoutWarningMillis = now;
      }

      severity = SnapEventListener.SEVERITY_TRANSPORT_WARNING;
    }

    synchronized(snapListeners)
    {
      SnapEventListener l;
      for (int i2 = 0; i2 < snapListeners.size(); i2++)
      {
        l = (SnapEventListener) snapListeners.elementAt(i2);
        l.processServerError(errorCode, errorMessage, severity);
      }
    }

    return;
  }

  public String getVersion()
  {
    return "1.3.0";
  }

  public static String[] getSupportedProtocols()
  {
    return supportedProtocols;
  }

  //for internal proxying of actions
  private ItemList sendRequest(ServerRequest action)
  {
    ItemList rtn;
    int actionId = action.commandId;

    action.cipher = cipher;

    String data = action.serialize();
    try
    {
      rtn = dispatchRequest(data, actionId);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      reportError(TRANSPORT_INTERRUPTED, "NetworkInterruptedError");
      throw new RuntimeException(e.toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e.toString());
    }

    return rtn;
  }

  private ItemList dispatchRequest(String data, int actionId) throws Exception
  {
    Object value = null;
    ItemList arr = null;

    if (protocol.equals("http"))
    {
      arr = httpRequest(data, actionId);
    }
    else if (protocol.equals("tcp"))
    {
      arr = tcpRequest(data, actionId);
    }
    else
    {
      throw new RuntimeException("Impossible! Protocol unknown: " + protocol);
    }

    if (isOkResponse(arr))
      lastReplyMillis = System.currentTimeMillis();

    value = arr.getItem("errorCode");
    String errorMessage = (String) arr.getItem("errorMessage");
    if (errorMessage == null)
    {
      errorMessage = "";
    }

    if (value != null)
    {
      reportError(((Integer) value).intValue(), errorMessage);
    }

    return arr;
  }

  private boolean isOkResponse(ItemList arr)
  {
    if(arr == null)
      return false;

    Integer errorIntObj = (Integer) arr.getItem("errorCode");

    if (errorIntObj == null)
      return true;

    return isSuccessCode(errorIntObj);
  }

  private boolean isSuccessCode(Integer errorIntObj)
  {
    if(errorIntObj == null)
      return false;

    int errorCode = errorIntObj.intValue();

    if ((errorCode >= 300 && errorCode < 600) || errorCode > 980)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  private boolean isBinaryAction(int action)
  {
    for (int i = 0; i < binaryActionIds.length; i++)
    {
      if (action == binaryActionIds[i])
        return true;
    }
    return false;
  }

  private ItemList httpRequest(String data,
                               int actionId) throws Exception
  {
    String url = "http://" + host + ":" + port + "/perl/sm";
    String postData = null;

    //either append parameters to url, or set as postData
    if (!isBinaryAction(actionId))
    {
      url = url + "?" + data;
    }
    else
    {
      postData = data;
    }

    //flag value passed to the adapter for these actions
    int hideTraceParam = 0;
    if (actionId == 3 || actionId == 311)
    {
      hideTraceParam = 1;
    }
    if (actionId == 9 || actionId == ItemList.ECHO)
    {
      hideTraceParam = 2;
    }

    byte[] result = adapter.sendHttpRequest(url,
                                            postData,
                                            this,
                                            hideTraceParam);

    return ReturnValues.parseRawData(this, new String(result), actionId);
  }

  private ItemList tcpRequest(String data, int actionId) throws Exception
  {
    if (!adapter.connected)
    {
      try
      {
        adapter.connect(host, port, this);
      }
      catch (RuntimeException e)
      {
        throw new IOException("TCP open");
      }
    }

    boolean msgOnEmpty = !(actionId == 3 || actionId == 311 || actionId == 9);

    byte[] result = adapter.sendAndAwait(data, msgOnEmpty);
    return ReturnValues.parseRawData(this, new String(result), actionId);
  }

  /**
   * Logs a user into a specific game area
   * @param snapUserName String
   * @param password String
   * @param areaID int
   * @param clientTag String
   * @return ItemList
   */
  synchronized public ItemList extendedLogin(String snapUserName,
                                             String password,
                                             int areaID,
                                             String clientTag)
  {
    return extendedLogin(snapUserName,
                         password,
                         null,
                         null,
                         -1,
                         null,
                         null,
                         -1,
                         1,
                         clientTag,
                         areaID, false, null);
  }

  /**
   * Logs a user into a specific game area
   * @param snapUserName String
   * @param password String
   * @param areaID int
   * @param clientTag String
   * @param requireSsl boolean
   * @return ItemList
   */
  synchronized public ItemList extendedLogin(String snapUserName,
                                             String password,
                                             int areaID,
                                             String clientTag,
                                             boolean requireSsl)
  {
    return extendedLogin(snapUserName,
                         password,
                         null,
                         null,
                         -1,
                         null,
                         null,
                         -1,
                         1,
                         clientTag,
                         areaID,
                         requireSsl,
                         null);
  }

  synchronized public ItemList extendedLogin(String accountUserName,
                                             String password,
                                             String firstname,
                                             String lastname,
                                             int ageInDays,
                                             String challengeQuestion,
                                             String challengeAnswer,
                                             int emailFrequency,
                                             int keepAlive,
                                             String clientTag,
                                             int areaID,
                                             boolean requireSsl,
                                             String localeStr)
  {
    ServerRequest action = new ServerRequest(1, protocol);

    action.cipher = cipher;

    //always use the version from ServerComm
    action.version = "1.3.0";

    //for login, user name and password are required
    action.addParam(1, accountUserName);
    action.addParam(2, password);

    //add optional params
    if (firstname != null)
    {
      action.addParam(3, firstname);
    }
    if (lastname != null)
    {
      action.addParam(4, lastname);
    }
    if (ageInDays >= 0)
    {
      action.addIntParam(5, ageInDays);
    }
    if (challengeQuestion != null)
    {
      action.addParam(6, challengeQuestion);
    }
    if (challengeAnswer != null)
    {
      action.addParam(7, challengeAnswer);
    }
    if (emailFrequency >= 0)
    {
      action.addIntParam(8, emailFrequency);
    }
    if (keepAlive == 1)
    {
      action.addIntParam(9, keepAlive);
    }
    if (clientTag == null)
    {
      clientTag = "";
    }
    action.addParam(10, "SM2.0.1," + clientTag);
    if (areaID >= 0)
    {
      action.addIntParam(11, areaID);
    }
    if (requireSsl)
    {
      action.addIntParam(12, 1);
    }
    if (localeStr == null)
    {
      localeStr = "en_US";
    }
    action.addParam(13, localeStr);
    if (clientType != -1)
    {
      action.addIntParam(14, clientType);
    }

    ItemList rtn = sendRequest(action);

    if(keepAlive != 1)
      rtn.removeItem("buddyList");

    //extract the session id
    webSessionID = rtn.getString("webSessionID");
    impsSessionID = rtn.getString("impsSessionID");
    snapSessionID = rtn.getString("snapSessionID");

    rtn.getString("snapUserID");
    return rtn;
  }

  /**
   * Logs a user out of the server
   * @return ItemList
   */
  synchronized public ItemList unifiedLogout()
  {
    ServerRequest action = new ServerRequest(2, protocol);
    action.cipher = cipher;

    action.sessionId = snapSessionID;

    webSessionID = null;
    impsSessionID = null;
    snapSessionID = null;

    return sendRequest(action);
  }

  /**
   * Retrieves pending events using the server defaults
   * @return ItemList
   */
  public ItemList retrieveAllEvents()
  {
    return retrieveAllEvents(-1, -1, -1);
  }

  /**
   * Internal implementation for the events thread
   * @return ItemList
   */
  private ItemList fetchEvents(int min_events,
                               int event_timeout_seconds,
                               int linger_millis) throws Exception
  {
    ItemList rtn;

    synchronized(eventLock)
    {
      String sessionId = ((snapSessionID != null) ? snapSessionID
                         : impsSessionID);

      ServerRequest action = new ServerRequest(3, protocol);

      action.cipher = cipher;

      action.sessionId = sessionId;

      if (min_events >= 0)
      {
        action.addIntParam(1, min_events);
      }

      if (event_timeout_seconds >= 0)
      {
        action.addIntParam(2, event_timeout_seconds);
      }

      if (linger_millis >= 0)
      {
        action.addIntParam(3, linger_millis);
      }


      String data = action.serialize();

      rtn = dispatchRequest(data, 3);

    }
    return rtn;
  }

  /**
   * Retrieves pending events for the current session
   * @param min_events int
   * @param event_timeout_seconds int
   * @param linger_millis int
   * @return ItemList
   */
  public ItemList retrieveAllEvents(int min_events,
                                    int event_timeout_seconds,
                                    int linger_millis)
  {
    ItemList rtn;

    synchronized(eventLock)
    {
      String sessionId = ((snapSessionID != null) ? snapSessionID
                         : impsSessionID);

      ServerRequest action = new ServerRequest(3, protocol);

      action.cipher = cipher;

      action.sessionId = sessionId;

      if (min_events >= 0)
      {
        action.addIntParam(1, min_events);
      }

      if (event_timeout_seconds >= 0)
      {
        action.addIntParam(2, event_timeout_seconds);
      }

      if (linger_millis >= 0)
      {
        action.addIntParam(3, linger_millis);
      }

      rtn = sendRequest(action);
    }

    return rtn;
  }

  // ---TBS

  /**
   * Starts a new turn-based game of the indicated name and type
   * @return ItemList
   */
  synchronized public ItemList gameStart(String gameName,
                                         int turnBasedType,
                                         String undoRequestState,
                                         int reservedSeatHint)
  {
    return gameStart(gameName,
                     null,
                     turnBasedType,
                     -1,
                     undoRequestState,
                     null,
                     reservedSeatHint,
                     -1,
                     -1,
                     -1,
                     0,
                     -1,
                     null,
                     -1);
  }
  /**
   * Starts a new turn-based game of the indicated name and type
   * @return ItemList
   */
  synchronized public ItemList gameStart(String gameName,
                                         int turnBasedType,
                                         String undoRequestState,
                                         int reservedSeatHint,
                                         int timePerTurnHint,
                                         int minSecsReserved)
  {
    return gameStart(gameName,
                     null,
                     turnBasedType,
                     -1,
                     undoRequestState,
                     null,
                     reservedSeatHint,
                     -1,
                     -1,
                     timePerTurnHint,
                     minSecsReserved,
                     -1,
                     null,
                     -1);
  }

  /**
   * Starts a new turn-based game of the indicated name and type
   * @param gameName String
   * @param areaId String
   * @param turnBasedType int
   * @param isHidden int
   * @param undoRequestState String
   * @param customParamString String
   * @param reservedSeatHint int
   * @param maxPlayers int
   * @param maxSpectators int
   * @param timePerTurnHint int
   * @param minSecsReserved int
   * @param gameTier int
   * @param localeStr String
   * @param isSandboxed int
   * @return ItemList
   */
  synchronized public ItemList gameStart(String gameName,
                                         String areaId,
                                         int turnBasedType,
                                         int isHidden,
                                         String undoRequestState,
                                         String customParamString,
                                         int reservedSeatHint,
                                         int maxPlayers,
                                         int maxSpectators,
                                         int timePerTurnHint,
                                         int minSecsReserved,
                                         int gameTier,
                                         String localeStr,
                                         int isSandboxed)
  {
    ServerRequest action = new ServerRequest(5, protocol);
    action.cipher = cipher;

    action.sessionId = snapSessionID;
    action.addParam(1, gameName);
    if (areaId != null)
    {
      action.addParam(2, areaId);
    }
    if (turnBasedType >= 0)
    {
      action.addIntParam(3, turnBasedType);
    }
    if (isHidden >= 0)
    {
      action.addIntParam(4, isHidden);
    }
    action.addParam(5, undoRequestState);
    if (customParamString != null)
    {
      action.addParam(6, customParamString);
    }
    if (reservedSeatHint >= 0)
    {
      action.addIntParam(7, reservedSeatHint);
    }
    if (maxPlayers >= 0)
    {
      action.addIntParam(8, maxPlayers);
    }
    if (maxSpectators >= 0)
    {
      action.addIntParam(9, maxSpectators);
    }
    if (timePerTurnHint >= 0)
    {
      action.addIntParam(10, timePerTurnHint);
    }
    if (minSecsReserved >= 0)
    {
      action.addIntParam(11, minSecsReserved);
    }
    if (gameTier >= 0)
    {
      action.addIntParam(12, gameTier);
    }
    if (localeStr == null)
    {
      localeStr = "";
    }
    action.addParam(13, "SM2.0.1," + localeStr);
    if (isSandboxed >= 0)
    {
      action.addIntParam(14, isSandboxed);
    }

    return sendRequest(action);
  }

  /**
   * Starts a turn-based game by choosing randomly from all undefined games
   * @param areaId String
   * @param turnBasedType int
   * @param reservedSeatHint int
   * @return ItemList
   */
  synchronized public ItemList randomStart(String areaId,
                                           int turnBasedType,
                                           int reservedSeatHint)
  {
    return randomStart(areaId,
                       null,
                       turnBasedType,
                       -1,
                       reservedSeatHint,
                       -1,
                       -1,
                       -1,
                       null,
                       -1);
  }

  /**
   * Starts a turn-based game by choosing randomly from all undefined games
   * @param areaId String
   * @param requestHandle String
   * @param turnBasedType int
   * @param isHidden int
   * @param singleReserveSeat int
   * @param maxPlayers int
   * @param maxSpectators int
   * @param gameTier int
   * @param localeStr String
   * @param isSandboxed int
   * @return ItemList
   */
  synchronized public ItemList randomStart(String areaId,
                                           String requestHandle,
                                           int turnBasedType,
                                           int isHidden,
                                           int singleReserveSeat,
                                           int maxPlayers,
                                           int maxSpectators,
                                           int gameTier,
                                           String localeStr,
                                           int isSandboxed)
  {
    ServerRequest action = new ServerRequest(6, protocol);
    action.cipher = cipher;

    action.sessionId = snapSessionID;
    action.addParam(1, areaId);
    if (requestHandle != null)
    {
      action.addParam(2, requestHandle);
    }
    if (turnBasedType >= 0)
    {
      action.addIntParam(3, turnBasedType);
    }
    if (isHidden >= 0)
    {
      action.addIntParam(4, isHidden);
    }
    action.addIntParam(5, singleReserveSeat);
    if (maxPlayers >= 0)
    {
      action.addIntParam(6, maxPlayers);
    }
    if (maxSpectators >= 0)
    {
      action.addIntParam(7, maxSpectators);
    }
    if (gameTier >= 0)
    {
      action.addIntParam(8, gameTier);
    }
    if (localeStr == null)
    {
      localeStr = "";
    }
    action.addParam(9, "SM2.0.1," + localeStr);
    if (isSandboxed >= 0)
    {
      action.addIntParam(10, isSandboxed);
    }

    return sendRequest(action);
  }

  /**
   * Sends the top level request.
   * @return ItemList
   */
  synchronized public ItemList topLevel()
  {
    ServerRequest action = new ServerRequest(7, protocol);
    action.cipher = cipher;

    action.sessionId = snapSessionID;

    return sendRequest(action);

  }

  /**
   * This action finishes a turn-based game with optional intermediate
   * reporting of game results.
   * @param gameInstanceId int
   * @return ItemList
   */
  synchronized public ItemList gameStop(int gameInstanceId)
  {
    return gameStop(gameInstanceId, null, null, null, null, null, null, null, null, null);
  }

  /**
   * This action finishes a turn-based game with optional intermediate
   * reporting of game results.
   * @param gameInstanceId int
   * @param team1Ids String
   * @param team1Score String
   * @param team2Ids String
   * @param team2Score String
   * @param team3Ids String
   * @param team3Score String
   * @param team4Ids String
   * @param team4Score String
   * @param customParamString String
   * @return ItemList
   */
  synchronized public ItemList gameStop(int gameInstanceId,
                                        String team1Ids,
                                        String team1Score,
                                        String team2Ids,
                                        String team2Score,
                                        String team3Ids,
                                        String team3Score,
                                        String team4Ids,
                                        String team4Score,
                                        String customParamString)
  {
    ServerRequest action = new ServerRequest(8, protocol);
    action.sessionId = impsSessionID;

    action.addIntParam(1, gameInstanceId);
    if (team1Ids != null)
    {
      action.addParam(2, team1Ids);
    }
    if (team1Ids != null)
    {
      action.addParam(3, team1Score);
    }
    if (team2Ids != null)
    {
      action.addParam(4, team2Ids);
    }
    if (team2Ids != null)
    {
      action.addParam(5, team2Score);
    }
    if (team3Ids != null)
    {
      action.addParam(6, team3Ids);
    }
    if (team3Ids != null)
    {
      action.addParam(7, team3Score);
    }
    if (team4Ids != null)
    {
      action.addParam(8, team4Ids);
    }
    if (team4Ids != null)
    {
      action.addParam(9, team4Score);
    }
    if (customParamString == null)
    {
      customParamString = "";
    }
    action.addParam(10, "SM2.0.1," + customParamString);

    return sendRequest(action);
  }

  /**
   * The action cancels a previous gameStart action
   */
  public void gameStartCancel()
  {
    ServerRequest action = new ServerRequest(9, protocol);
    action.sessionId = impsSessionID;
    synchronized(gameStartLock)
    {
      sendRequest(action);
    }
    return;
  }

  // ---UTILS

  /**
   * This action performs a score sort on all teams for a user to rank.
   * @param groupName String
   * @param orderField int
   * @param pageSize int
   * @param teamSizeHint int
   * @return ItemList
   */
  synchronized public ItemList sortStart(String groupName,
                                         int orderField,
                                         int pageSize,
                                         int teamSizeHint)
  {
    return sortStart(groupName, null, orderField, -1, pageSize,
                     -1, -1, teamSizeHint, null, -1);
  }

  /**
   * This action performs a score sort on all teams for a user to rank.
   * @param groupName String
   * @param groupType String
   * @param orderField int
   * @param orderType int
   * @param pageSize int
   * @param startPage int
   * @param startRank int
   * @param teamSizeHint int
   * @param groupTier String
   * @param sortFlags int
   * @return ItemList
   */
  synchronized public ItemList sortStart(String groupName,
                                         String groupType,
                                         int orderField,
                                         int orderType,
                                         int pageSize,
                                         int startPage,
                                         int startRank,
                                         int teamSizeHint,
                                         String groupTier,
                                         int sortFlags)
  {
    ServerRequest action = new ServerRequest(10, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, groupName);
    if (groupType != null)
    {
      action.addParam(2, groupType);
    }
    if (orderField >= 0)
    {
      action.addIntParam(3, orderField);
    }
    if (orderType >= 0)
    {
      action.addIntParam(4, orderType);
    }
    action.addIntParam(5, pageSize);
    if (startPage >= 0)
    {
      action.addIntParam(6, startPage);
    }
    if (startRank >= 0)
    {
      action.addIntParam(7, startRank);
    }
    action.addIntParam(8, teamSizeHint);
    if (groupTier == null)
    {
      groupTier = "";
    }
    action.addParam(9, "SM2.0.1," + groupTier);
    if (sortFlags >= 0)
    {
      action.addIntParam(14, sortFlags);
    }

    return sendRequest(action);
  }

  /**
   * Gets information about the specified game
   * @param gameName String
   * @return ItemList
   */
  synchronized public ItemList getGameInfo(String gameName)
  {
    ServerRequest action = new ServerRequest(260, protocol);
    action.sessionId = snapSessionID;

    if (gameName != null)
    {
      action.addParam(1, gameName);
    }

    return sendRequest(action);
  }

  /**
   * Sends an echo request.
   * @param expected int
   * @param snapCharset String
   * @return ItemList
   */
  synchronized public ItemList echo(int expected, String snapCharset)
  {
    ServerRequest action = new ServerRequest(ItemList.ECHO, protocol);
    action.sessionId = snapSessionID;

    action.addIntParam(1, expected);
    if (snapCharset != null)
    {
      action.addParam(2, snapCharset);
    }

    return sendRequest(action);
  }

  // ---SNAP

  /**
   * This action provisions or authenticates a user.
   * @param accountUserName String
   * @param password String
   * @param firstname String
   * @param lastname String
   * @param exactAge int
   * @param challengeQuestion String
   * @param challengeAnswer String
   * @param emailFrequency int
   * @param autoSubscribe int
   * @return ItemList
   */
  synchronized public ItemList loginClient(String accountUserName,
                                           String password,
                                           String firstname,
                                           String lastname,
                                           int exactAge,
                                           String challengeQuestion,
                                           String challengeAnswer,
                                           int emailFrequency,
                                           int autoSubscribe)
  {
    ServerRequest action = new ServerRequest(103, protocol);
    action.version = "1.3.0";

    if (impsSessionID != null)
    {
      action.sessionId = impsSessionID;
    }
    if (accountUserName != null)
    {
      action.addParam(1, accountUserName);
    }
    if (password != null)
    {
      action.addParam(2, password);
    }
    if (firstname != null)
    {
      action.addParam(3, firstname);
    }
    if (lastname != null)
    {
      action.addParam(4, lastname);
    }
    action.addIntParam(5, exactAge);
    if (challengeQuestion != null)
    {
      action.addParam(6, challengeQuestion);
    }
    if (challengeAnswer != null)
    {
      action.addParam(7, challengeAnswer);
    }
    if (emailFrequency >= 0)
    {
      action.addIntParam(8, emailFrequency);
    }
    if (autoSubscribe >= 0)
    {
      action.addIntParam(9, autoSubscribe);
    }
    if (clientType != -1)
    {
      action.addIntParam(10, clientType);
    }
    ItemList rtn = sendRequest(action);
    //extract the session id
    snapSessionID = rtn.getString("snapSessionID");

    rtn.getString("snapUserID");

    return rtn;
  }

  /**
   * logoutClient
   * @return ItemList
   */
  synchronized public ItemList logoutClient()
  {
    ServerRequest action = new ServerRequest(104, protocol);
    action.sessionId = snapSessionID;

    snapSessionID = null;

    return sendRequest(action);
  }

  /**
   * This action creates a new area under the session user&#039;s
   * id.
   * @param newAreaName String
   * @param snapCharset String
   * @param maxAreaSize int
   * @param allowUserChat int
   * @return ItemList
   */
  synchronized public ItemList createLobby(String newAreaName,
                                           String snapCharset,
                                           int maxAreaSize,
                                           int allowUserChat)
  {
    ServerRequest action = new ServerRequest(106, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, newAreaName);
    if (snapCharset != null)
    {
      action.addParam(2, snapCharset);
    }
    if (maxAreaSize > 0)
    {
      action.addIntParam(3, maxAreaSize);
    }
    if (allowUserChat > 0)
    {
      action.addIntParam(4, allowUserChat);
    }

    return sendRequest(action);
  }

  /**
   * This action removes an existing area that was created with
   * clientCreateLobby.
   * @param destAreaName String
   * @return ItemList
   */
  synchronized public ItemList deleteLobby(String destAreaName)
  {
    ServerRequest action = new ServerRequest(107, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, destAreaName);

    return sendRequest(action);
  }

  /**
   * This action allows the player to join a room in the specified area.
   * @param destAreaName String
   * @param snapCharset String
   * @return ItemList
   */
  synchronized public ItemList joinLobby(String destAreaName,
                                         String snapCharset)
  {
    ServerRequest action = new ServerRequest(109, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, destAreaName);
    if (snapCharset != null)
    {
      action.addParam(2, snapCharset);
    }

    return sendRequest(action);
  }

  /**
   * This action allows the player to leave the area.
   * @return ItemList
   */
  synchronized public ItemList leaveLobby()
  {
    ServerRequest action = new ServerRequest(110, protocol);
    action.sessionId = snapSessionID;

    return sendRequest(action);
  }

  /**
   * This action reads information about an area.
   * @param destAreaName String
   * @param snapCharset String
   * @return ItemList
   */
  synchronized public ItemList getLobbyAttribute(String destAreaName,
                                                 String snapCharset)
  {
    ServerRequest action = new ServerRequest(112, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, destAreaName);
    action.addParam(2, snapCharset);

    return sendRequest(action);
  }

  /**
   * selectGameRooms
   * @param params String
   * @param groupAreaId int
   * @return ItemList
   */
  synchronized public ItemList selectGameRooms(String params, int groupAreaId)
  {
    ServerRequest action = new ServerRequest(113, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, params);
    action.addIntParam(2, groupAreaId);

    return sendRequest(action);
  }

  /**
   * selectLobbies
   * @param params String
   * @param groupAreaId int
   * @return ItemList
   */
  synchronized public ItemList selectLobbies(String params, int groupAreaId)
  {
    ServerRequest action = new ServerRequest(114, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, params);
    action.addIntParam(2, groupAreaId);

    return sendRequest(action);
  }

  /**
   * This action changes a lobby attribute
   * @param lobbyAttributeName String
   * @param lobbyAttributeValue String
   * @return ItemList
   */
  synchronized public ItemList changeLobbyAttribute(String lobbyAttributeName,
      String lobbyAttributeValue)
  {
    ServerRequest action = new ServerRequest(134, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, lobbyAttributeName);
    action.addParam(2, lobbyAttributeValue);

    return sendRequest(action);
  }

  /**
   * This action changes the current parameters of a live channel.
   * @param attribName String
   * @param attribValue String
   * @return ItemList
   */
  synchronized public ItemList changeGameRoomAttribute(String attribName,
      String attribValue)
  {
    ServerRequest action = new ServerRequest(135, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, attribName);
    action.addParam(2, attribValue);

    return sendRequest(action);
  }

  /**
   * This action can be used to create a game room of a particular name,
   * related to the current area that the player is in, and with a maximum
   * number of users that can join.
   * @param roomName String
   * @param password String
   * @param maxRoomSize int
   * @param minGameSize int
   * @param isHidden int
   * @return ItemList
   */
  synchronized public ItemList createGameRoom(String roomName,
                                              String password,
                                              int maxRoomSize,
                                              int minGameSize,
                                              int isHidden)
  {
    ServerRequest action = new ServerRequest(116, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, roomName);
    if (password != null)
    {
      action.addParam(2, password);
    }
    if (maxRoomSize >= 0)
    {
      action.addIntParam(3, maxRoomSize);
    }
    if (minGameSize >= 0)
    {
      action.addIntParam(4, minGameSize);
    }
    if (isHidden >= 0)
    {
      action.addIntParam(5, isHidden);
    }

    return sendRequest(action);
  }

  /**
   * This action can be used to join a game room list.
   * @param roomName String
   * @param password String
   * @return ItemList
   */
  synchronized public ItemList joinGameRoom(String roomName,
                                            String password)
  {
    ServerRequest action = new ServerRequest(117, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, roomName);
    if (password != null)
    {
      action.addParam(2, password);
    }

    return sendRequest(action);
  }

  /**
   * This action can be used to leave a chat room.
   * @return ItemList
   */
  synchronized public ItemList leaveGameRoom()
  {
    ServerRequest action = new ServerRequest(118, protocol);
    action.sessionId = snapSessionID;

    return sendRequest(action);
  }

  /**
   * This action can be used to read information about a
   * channel.
   * @param destRoomName String
   * @param snapCharset String
   * @return ItemList
   */
  synchronized public ItemList getGameRoomAttribute(String destRoomName,
      String snapCharset)
  {
    ServerRequest action = new ServerRequest(119, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, destRoomName);
    action.addParam(2, snapCharset);

    return sendRequest(action);
  }

  /**
   * This action can be used to send a line of chat to
   * all players in the same game room.
   * @param destTarget String
   * @param snapCharset String
   * @param clientEventMask int
   * @return ItemList
   */
  synchronized public ItemList sendTextChat(String destTarget,
                                            String snapCharset,
                                            int clientEventMask)
  {
    ServerRequest action = new ServerRequest(121, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, destTarget);
    if (snapCharset != null)
    {
      action.addParam(2, snapCharset);
    }
    action.addIntParam(3, clientEventMask);

    return sendRequest(action);
  }

  /**
   * This action is used to adjust server side fields that hold miscellaneous
   * information.
   * @param userStatusString String
   * @return ItemList
   */
  synchronized public ItemList changeUserProperty(String userStatusString)
  {
    ServerRequest action = new ServerRequest(122, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, userStatusString);

    return sendRequest(action);
  }

  /**
   * This action lets the client specify which events will be
   * received during the asynchronous retrieve process.
   * @param clientEventMask int
   * @param clientEventMaskBinary int
   * @return ItemList
   */
  synchronized public ItemList setEventMask(int clientEventMask,
      int clientEventMaskBinary)
  {
    ServerRequest action = new ServerRequest(123, protocol);
    action.sessionId = snapSessionID;

    if (clientEventMask != -1)
    {
      action.addParam(1, toHex8(clientEventMask));
    }
    else if (clientEventMaskBinary >= 0)
    {
      action.addIntParam(2, clientEventMaskBinary);
    }
    else
    {
      throw new RuntimeException("Invalid Parameter in setEventMask()...");
    }

    return sendRequest(action);
  }

  /**
   * This action returns the age of the logged in user.
   * @return ItemList
   */
  synchronized public ItemList getUserAge()
  {
    ServerRequest action = new ServerRequest(124, protocol);
    action.sessionId = snapSessionID;

    return sendRequest(action);
  }

  /**
   * Gets a list of the game rooms in the area identified by the session ID.
   * @param mask String
   * @return ItemList
   */
  synchronized public ItemList getGameRooms(String mask)
  {
    ServerRequest action = new ServerRequest(125, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, mask);

    return sendRequest(action);
  }

  /**
   * Gets a list of all the areas in the area identified by the session ID.
   * @return ItemList
   */
  synchronized public ItemList getLobbies()
  {
    ServerRequest action = new ServerRequest(126, protocol);
    action.sessionId = snapSessionID;

    return sendRequest(action);
  }

  /**
   * This action will display the players that are currently
   * in the given game room.
   * @param gameRoomName String
   * @return ItemList
   */
  synchronized public ItemList getUsersInGameRoom(String gameRoomName)
  {
    ServerRequest action = new ServerRequest(127, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, gameRoomName);

    return sendRequest(action);
  }

  /**
   * This action will display the players that are currently
   * in the given area.
   * @param lobbyName String
   * @return ItemList
   */
  synchronized public ItemList getUsersInLobby(String lobbyName)
  {
    ServerRequest action = new ServerRequest(128, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, lobbyName);

    return sendRequest(action);
  }

  /**
   * Finds user(s) given a match string
   * @param matchStr String
   * @param maxResultsHint int
   * @return ItemList
   */
  synchronized public ItemList findUsers(String matchStr, int maxResultsHint)
  {
    ServerRequest action = new ServerRequest(129, protocol);
    action.sessionId = snapSessionID;

    if (matchStr != null)
    {
      action.addParam(1, matchStr);
    }
    if (maxResultsHint >= 0)
    {
      action.addIntParam(2, maxResultsHint);
    }

    return sendRequest(action);
  }

  /**
   * Finds user(s) given a match string
   * @param matchStr String
   * @return ItemList
   */
  synchronized public ItemList findUsers(String matchStr)
  {
    return findUsers(matchStr, 10);
  }

  /**
   * This action is responsible for receiving game packets that were sent by
   *  users in the same game room.
   * @param desiredPacketSlot int
   * @param desiredPacketSize int
   * @param messageMode int
   * @return ItemList
   */
  synchronized public ItemList receiveData(int desiredPacketSlot,
      int desiredPacketSize,
      int messageMode)
  {
    ServerRequest action = new ServerRequest(130, protocol);
    action.sessionId = snapSessionID;

    if (desiredPacketSlot >= 0)
    {
      action.addIntParam(1, desiredPacketSlot);
    }
    if (desiredPacketSize >= 0)
    {
      action.addIntParam(2, desiredPacketSize);
    }
    if (messageMode >= 0)
    {
      action.addIntParam(3, messageMode);
    }

    return sendRequest(action);
  }

  /**
   * This action will echo back the payload sent by the user to the user.
   * @param msg String
   * @return ItemList
   */
  synchronized public ItemList sendEchoPacket(String msg)
  {
    ServerRequest action = new ServerRequest(131, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, msg);

    return sendRequest(action);
  }

  /**
   * This action is responsible for sending game packets to users.
   * @param data byte[]
   * @return ItemList
   */
  synchronized public ItemList sendGamePacket(byte[] data)
  {
    return sendGamePacket(data, null);
  }

  /**
   * This action is responsible for sending game packets to users.
   * @param data byte[]
   * @param groupIds String
   * @return ItemList
   */
  synchronized public ItemList sendGamePacket(byte[] data,
                                              String groupIds)
  {
    ServerRequest action = new ServerRequest(132, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, data);
    if (groupIds != null)
    {
      action.addParam(2, groupIds);
    }

    return sendRequest(action);
  }

  /**
   * This action is responsible for sending the data only to the specific
   * computer the game server is running on.
   * @param data byte[]
   * @return ItemList
   */
  synchronized public ItemList sendGamePacketToGameServer(byte[] data)
  {
    ServerRequest action = new ServerRequest(133, protocol);
    action.sessionId = snapSessionID;

    action.addParam(1, data);

    return sendRequest(action);
  }

  // ---AST

  /**
   * authenticateUser
   * @param snapUserName String
   * @param password String
   * @param snapVdu String
   * @return ItemList
   */
  synchronized public ItemList authenticateUser(String snapUserName,
                                                String password,
                                                String snapVdu)
  {
    ServerRequest action = new ServerRequest(201, protocol);
    action.version = "1.3.0";

    if (snapUserName != null)
    {
      action.addParam(1, snapUserName);
    }
    if (password != null)
    {
      action.addParam(2, password);
    }
    if (snapVdu != null)
    {
      action.addParam(3, snapVdu);
    }
    if (clientType != -1)
    {
      action.addIntParam(4, clientType);
    }

    ItemList rtn = sendRequest(action);
    //extract the session id
    webSessionID = rtn.getString("websessionID");
    return rtn;
  }

  /**
   * createUser
   * @param accountUserName String
   * @param password String
   * @param firstName String
   * @param lastName String
   * @param answer String
   * @param question String
   * @param question2 String
   * @param referralToken String
   * @param country String
   * @return ItemList
   */
  synchronized public ItemList createUser(String accountUserName,
                                          String password,
                                          String firstName,
                                          String lastName,
                                          String answer,
                                          String question,
                                          String question2,
                                          String referralToken,
                                          String country
                                         )
  {
    ServerRequest action = new ServerRequest(202, protocol);

    action.addParam(1, accountUserName);
    action.addParam(2, password);
    if (firstName != null)
    {
      action.addParam(3, firstName);
    }
    if (lastName != null)
    {
      action.addParam(4, lastName);
    }
    action.addParam(5, answer);
    action.addParam(6, question);
    if (question2 != null)
    {
      action.addParam(7, question2);
    }
    if (referralToken != null)
    {
      action.addParam(8, referralToken);
    }
    if (country != null)
    {
      action.addParam(10, country);
    }

    return sendRequest(action);
  }

  /**
   * retrieves the password for a user
   *
   * @param accountUserName The username of the player
   * @param email account email
   * @return ItemList
   */
  synchronized public ItemList retrievePassword(String accountUserName,
      String email)
  {
    ServerRequest action = new ServerRequest(204, protocol);

    action.addParam(1, accountUserName);
    action.addParam(2, email);

    return sendRequest(action);

  }

  /**
   * clientRetSecurityQuestion
   * @param accountUserName String
   * @return ItemList
   */
  synchronized public ItemList getSecurityQuestion(String accountUserName)
  {
    ServerRequest action = new ServerRequest(205, protocol);

    action.addParam(1, accountUserName);

    return sendRequest(action);
  }

  // ---ARS

  /**
   * listAssets
   * @param userId int
   * @param assetCode String
   * @param fuzzInfo String
   * @param maxWidth String
   * @param maxHeight String
   * @param ignoreSizeBelow String
   * @param signServerHostname int
   * @param GUID int
   * @return ItemList
   */
  synchronized public ItemList listAssets(int userId,
                                          String assetCode,
                                          String fuzzInfo,
                                          String maxWidth,
                                          String maxHeight,
                                          String ignoreSizeBelow,
                                          int signServerHostname,
                                          int GUID)
  {
    ServerRequest action = new ServerRequest(250, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, userId);
    action.addParam(2, assetCode);
    if (fuzzInfo != null)
    {
      action.addParam(3, fuzzInfo);
    }
    if (maxWidth != null && maxHeight != null && ignoreSizeBelow != null)
    {
      action.addParam(4, maxWidth);
      action.addParam(5, maxHeight);
      action.addParam(6, ignoreSizeBelow);
    }
    if (signServerHostname > -1)
    {
      action.addIntParam(7, signServerHostname);
    }
    if (GUID > 0)
    {
      action.addIntParam(8, GUID);
    }

    return sendRequest(action);
  }

  /**
   * fetchAsset
   * @param assetType int
   * @param assetCode String
   * @param assetTag String
   * @param decompress String
   * @return ItemList
   */
  synchronized public ItemList fetchAsset(int assetType,
                                          String assetCode,
                                          String assetTag,
                                          String decompress)
  {
    ServerRequest action = new ServerRequest(251, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, assetType);
    action.addParam(2, assetCode);
    if (assetTag != null)
    {
      action.addParam(3, assetTag);
    }
    if (decompress != null)
    {
      action.addParam(4, decompress);
    }

    return sendRequest(action);
  }

  /**
   * updateAsset
   * @param assetType int
   * @param assetCode String
   * @param assetTag String
   * @param attribsData String
   * @param critData String
   * @return ItemList
   */
  synchronized public ItemList updateAsset(int assetType,
                                           String assetCode,
                                           String assetTag,
                                           String attribsData,
                                           String critData)
  {
    ServerRequest action = new ServerRequest(252, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, assetType);
    action.addParam(2, assetCode);
    if (assetTag != null)
    {
      action.addParam(3, assetTag);
    }
    if (attribsData != null)
    {
      action.addParam(4, attribsData);
    }
    action.addParam(5, critData);

    return sendRequest(action);
  }

  /**
   * uploadAsset
   * @param assetType int
   * @param assetCode String
   * @param assetTag String
   * @param attribs String
   * @param data byte[]
   * @param dataEncoding int
   * @return ItemList
   */
  synchronized public ItemList uploadAsset(int assetType,
                                           String assetCode,
                                           String assetTag,
                                           String attribs,
                                           byte[] data,
                                           int dataEncoding)
  {
    if (data == null)
    {
      throw new RuntimeException("Null data!");
    }
    if (data.length > 30 * 1024)
    {
      throw new RuntimeException("Asset too big!  Max Size: " + 30 * 1024 +
                                 " bytes.");
    }

    ServerRequest action = new ServerRequest(253, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, assetType);
    action.addParam(2, assetCode);
    if (assetTag != null)
    {
      action.addParam(3, assetTag);
    }
    if (attribs != null)
    {
      action.addParam(4, attribs);
    }
    action.addParam(5, data);
    if (dataEncoding != -1)
    {
      action.addIntParam(6, dataEncoding);
    }
    else
    {
      action.addIntParam(6, 10);
    }

    return sendRequest(action);
  }

  /**
   * fetchAck
   * @param userId int
   * @param inviteId String
   * @return ItemList
   */
  synchronized public ItemList fetchAck(int userId, String inviteId)
  {
    ServerRequest action = new ServerRequest(254, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, userId);
    action.addParam(2, inviteId);

    return sendRequest(action);
  }

  /**
   * Fetch message of the day
   * @param userId int
   * @param snapCharset String
   * @return ItemList
   */
  synchronized public ItemList getMOTD(int userId, String snapCharset)
  {
    ServerRequest action = new ServerRequest(265, protocol);
    action.sessionId = webSessionID;

    action.addIntParam(1, userId);
    if (snapCharset == null)
    {
      snapCharset = "en_US";
    }
    action.addParam(2, snapCharset);

    return sendRequest(action);
  }

  // ---CHT

  /**
   * loginChat
   * @param usernameStr String
   * @param passwordStr String
   * @param subscribeToSnapEvents String
   * @return ItemList
   */
  synchronized public ItemList loginChat(String usernameStr,
                                         String passwordStr,
                                         String subscribeToSnapEvents)
  {
    ServerRequest action = new ServerRequest(301, protocol);
    action.version = "1.3.0";

    if (snapSessionID != null)
    {
      action.sessionId = snapSessionID;
    }
    if (usernameStr != null)
    {
      action.addParam(1, usernameStr);
    }
    if (passwordStr != null)
    {
      action.addParam(2, passwordStr);
    }
    if (subscribeToSnapEvents != null)
    {
      action.addParam(6, subscribeToSnapEvents);
    }
    if (clientType != -1)
    {
      action.addIntParam(7, clientType);
    }

    ItemList rtn = sendRequest(action);
    impsSessionID = rtn.getString("impsSessionID");
    return rtn;

  }

  /**
   * Gets the buddy list for the current user
   * @return ItemList
   */
  synchronized public ItemList getBuddyList()
  {
    ServerRequest action = new ServerRequest(302, protocol);
    action.sessionId = impsSessionID;

    return sendRequest(action);
  }

  /**
   * sendBuddyMessage
   * @param recipientUsername String
   * @param bodyStr String
   * @return ItemList
   */
  synchronized public ItemList sendBuddyMessage(String recipientUsername,
                                                String bodyStr)
  {
    ServerRequest action = new ServerRequest(303, protocol);
    action.sessionId = impsSessionID;

    action.addParam(1, recipientUsername);
    action.addParam(2, bodyStr);

    return sendRequest(action);
  }

  /**
   * setPresence
   * @param newImpsState int
   * @param personalMessage String
   * @return ItemList
   */
  synchronized public ItemList setPresence(int newImpsState,
      String personalMessage)
  {
    ServerRequest action = new ServerRequest(305, protocol);
    action.sessionId = impsSessionID;

    if (newImpsState >= 0)
    {
      action.addIntParam(1, newImpsState);
    }
    if (personalMessage == null)
    {
      personalMessage = "";
    }
    action.addParam(2, "SM2.0.1," + personalMessage);

    return sendRequest(action);
  }

  /**
   * requestBuddy
   * @param targetBuddy String
   * @param requestComment String
   * @return ItemList
   */
  synchronized public ItemList requestBuddy(String targetBuddy,
      String requestComment)
  {
    ServerRequest action = new ServerRequest(306, protocol);
    action.sessionId = impsSessionID;

    action.addParam(1, targetBuddy);
    action.addParam(2, requestComment);

    return sendRequest(action);
  }

  /**
   * acceptBuddyRequest
   * @param targetBuddy String
   * @return ItemList
   */
  synchronized public ItemList acceptBuddyRequest(String targetBuddy)
  {
    ServerRequest action = new ServerRequest(307, protocol);
    action.sessionId = impsSessionID;

    action.addParam(1, targetBuddy);

    return sendRequest(action);
  }

  /**
   * decline buddy user/buddies
   * @param targetBuddy String
   * @return ItemList
   */
  synchronized public ItemList declineBuddyRequest(String targetBuddy)
  {
    ServerRequest action = new ServerRequest(308, protocol);
    action.sessionId = impsSessionID;

    action.addParam(1, targetBuddy);

    return sendRequest(action);
  }

  /**
   * removeBuddy
   * @param targetBuddy String
   * @return ItemList
   */
  synchronized public ItemList removeBuddy(String targetBuddy)
  {
    ServerRequest action = new ServerRequest(309, protocol);
    action.sessionId = impsSessionID;

    action.addParam(1, targetBuddy);

    return sendRequest(action);
  }

  /**
   * logoutChat
   * @return ItemList
   */
  synchronized public ItemList logoutChat()
  {
    ServerRequest action = new ServerRequest(310, protocol);
    action.sessionId = impsSessionID;

    impsSessionID = null;

    return sendRequest(action);
  }

  /**
   * retrieveEvents
   * @param maxEventCount int
   * @param batchTimeout int
   * @param slopTime int
   * @return ItemList
   */
  synchronized public ItemList retrieveEvents(int maxEventCount,
                                              int batchTimeout,
                                              int slopTime)
  {
    ServerRequest action = new ServerRequest(311, protocol);
    action.sessionId = impsSessionID;

    if (maxEventCount >= 0)
    {
      action.addIntParam(1, maxEventCount);
    }

    if (batchTimeout >= 0)
    {
      action.addIntParam(2, batchTimeout);
    }
    if (slopTime >= 0)
    {
      action.addIntParam(3, slopTime);
    }

    return sendRequest(action);
  }

  /**
   * Gets players top ranked by achievements
   * @param groupingId int
   * @param statsKey String
   * @param topN int
   * @param extraStatName String
   * @param extraStatValue String
   * @return ItemList
   */
  synchronized public ItemList getTopRankings(int groupingId,
                                              String statsKey,
                                              int topN,
                                              String extraStatName,
                                              String extraStatValue)
  {
    return getTopRankings(groupingId,
                          statsKey,
                          topN,
                          extraStatName,
                          extraStatValue,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null);
  }

  /**
   * Gets players top ranked by achievements
   * @param groupingId int
   * @param statsKey String
   * @param topN int
   * @param extraStatName String
   * @param extraStatValue String
   * @param extraStatName2 String
   * @param extraStatValue2 String
   * @param extraStatName3 String
   * @param extraStatValue3 String
   * @param groupName String
   * @param groupValue String
   * @param groupingType String
   * @return ItemList
   */
  synchronized public ItemList getTopRankings(int groupingId,
      String statsKey,
      int topN,
      String extraStatName,
      String extraStatValue,
      String extraStatName2,
      String extraStatValue2,
      String extraStatName3,
      String extraStatValue3,
      String groupName,
      String groupValue,
      String groupingType)
  {
    ServerRequest action = new ServerRequest(312, protocol);
    action.sessionId = impsSessionID;

    action.addIntParam(1, groupingId);
    action.addParam(2, statsKey);
    if (topN >= 0)
    {
      action.addIntParam(3, topN);
    }
    if (extraStatName != null)
    {
      action.addParam(4, extraStatName);
      action.addParam(5, extraStatValue);
    }
    if (extraStatName2 != null)
    {
      action.addParam(6, extraStatName2);
      action.addParam(7, extraStatValue2);
    }
    if (extraStatName3 != null)
    {
      action.addParam(8, extraStatName3);
      action.addParam(9, extraStatValue3);
    }
    if (groupName != null)
    {
      action.addParam(10, groupName);
    }
    if (groupValue != null)
    {
      action.addParam(11, groupValue);
    }
    if (groupingType != null)
    {
      action.addParam(12, groupingType);
    }

    return sendRequest(action);
  }

  /**
   * Gets players nearest to an achievement value
   * @param groupingId int
   * @param statsKey String
   * @param statValue String
   * @param downLimit int
   * @param upLimit int
   * @param extraStatName String
   * @param extraStatValue String
   * @return ItemList
   */
  synchronized public ItemList getProximityRankings(int groupingId,
      String statsKey,
      String statValue,
      int downLimit,
      int upLimit,
      String extraStatName,
      String extraStatValue)
  {
    return getProximityRankings(groupingId,
                               statsKey,
                               statValue,
                               downLimit,
                               upLimit,
                               extraStatName,
                               extraStatValue,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null);
  }

  /**
   * Gets players nearest to an achievement value
   * @param groupingId int
   * @param statsKey String
   * @param statValue String
   * @param downLimit int
   * @param upLimit int
   * @param extraStatName String
   * @param extraStatValue String
   * @param extraStatName2 String
   * @param extraStatValue2 String
   * @param extraStatName3 String
   * @param extraStatValue3 String
   * @param groupName String
   * @param groupValue String
   * @param groupingType String
   * @return ItemList
   */
  synchronized public ItemList getProximityRankings(int groupingId,
      String statsKey,
      String statValue,
      int downLimit,
      int upLimit,
      String extraStatName,
      String extraStatValue,
      String extraStatName2,
      String extraStatValue2,
      String extraStatName3,
      String extraStatValue3,
      String groupName,
      String groupValue,
      String groupingType)
  {
    ServerRequest action = new ServerRequest(313, protocol);
    action.sessionId = impsSessionID;

    action.addIntParam(1, groupingId);
    action.addParam(2, statsKey);
    action.addParam(3, statValue);
    if (downLimit >= 0)
    {
      action.addIntParam(4, downLimit);
    }
    if (upLimit >= 0)
    {
      action.addIntParam(5, upLimit);
    }
    if (extraStatName != null)
    {
      action.addParam(6, extraStatName);
      action.addParam(7, extraStatValue);
    }
    if (extraStatName2 != null)
    {
      action.addParam(8, extraStatName2);
      action.addParam(9, extraStatValue2);
    }
    if (extraStatName3 != null)
    {
      action.addParam(10, extraStatName3);
      action.addParam(11, extraStatValue3);
    }
    if (groupName != null)
    {
      action.addParam(12, groupName);
    }
    if (groupValue != null)
    {
      action.addParam(13, groupValue);
    }
    if (groupingType != null)
    {
      action.addParam(14, groupingType);
    }

    return sendRequest(action);
  }

  /**
   * Gets a player's stats
   * @param groupingId int
   * @param username String
   * @param statsKey String
   * @param extraStatName String
   * @param extraStatValue String
   * @return ItemList
   */
  synchronized public ItemList getPlayerStatistics(int groupingId,
      String username,
      String statsKey,
      String extraStatName,
      String extraStatValue)
  {
    return getPlayerStatistics(groupingId,
                               username,
                               statsKey,
                               extraStatName,
                               extraStatValue,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null,
                               null);
  }

  /**
   * Gets a player's stats
   * @param groupingId int
   * @param username String
   * @param statsKey String
   * @param extraStatName String
   * @param extraStatValue String
   * @param extraStatName2 String
   * @param extraStatValue2 String
   * @param extraStatName3 String
   * @param extraStatValue3 String
   * @param groupName String
   * @param groupValue String
   * @param groupingType String
   * @return ItemList
   */
  synchronized public ItemList getPlayerStatistics(int groupingId,
      String username,
      String statsKey,
      String extraStatName,
      String extraStatValue,
      String extraStatName2,
      String extraStatValue2,
      String extraStatName3,
      String extraStatValue3,
      String groupName,
      String groupValue,
      String groupingType)
  {
    ServerRequest action = new ServerRequest(314, protocol);
    action.sessionId = impsSessionID;

    action.addIntParam(1, groupingId);
    if (username != null)
    {
      action.addParam(2, username);
    }
    if (statsKey != null)
    {
      action.addParam(3, statsKey);
    }
    if (extraStatName != null)
    {
      action.addParam(4, extraStatName);
      action.addParam(5, extraStatValue);
    }
    if (extraStatName2 != null)
    {
      action.addParam(6, extraStatName2);
      action.addParam(7, extraStatValue2);
    }
    if (extraStatName3 != null)
    {
      action.addParam(8, extraStatName3);
      action.addParam(9, extraStatValue3);
    }
    if (groupName != null)
    {
      action.addParam(10, groupName);
    }
    if (groupValue != null)
    {
      action.addParam(11, groupValue);
    }
    if (groupingType != null)
    {
      action.addParam(12, groupingType);
    }

    return sendRequest(action);
  }

  /**
   * Reports scores for a player
   * @param groupingId int
   * @param username String
   * @param gameName String
   * @param extraStatName String
   * @param extraStatValue String
   * @param extraStatName2 String
   * @param extraStatValue2 String
   * @param extraStatName3 String
   * @param extraStatValue3 String
   * @return ItemList
   */
  synchronized public ItemList reportScores(int groupingId,
      String username,
      String gameName,
      String extraStatName,
      String extraStatValue,
      String extraStatName2,
      String extraStatValue2,
      String extraStatName3,
      String extraStatValue3)
  {
    return reportScores(groupingId,
                        username,
                        gameName,
                        extraStatName,
                        extraStatValue,
                        extraStatName2,
                        extraStatValue2,
                        extraStatName3,
                        extraStatValue3,
                        null, null,
                        null, null,
                        null, null,
                        null, null,
                        null, null,
                        null, null);
  }

  /**
   * Reports scores for a player
   * @param groupingId int
   * @param username String
   * @param gameName String
   * @param extraStatName String
   * @param extraStatValue String
   * @param extraStatName2 String
   * @param extraStatValue2 String
   * @param extraStatName3 String
   * @param extraStatValue3 String
   * @param extraStatName4 String
   * @param extraValue4 String
   * @param extraStatName5 String
   * @param extraValue5 String
   * @param extraStatName6 String
   * @param extraValue6 String
   * @param extraStatName7 String
   * @param extraValue7 String
   * @param extraStatName8 String
   * @param extraValue8 String
   * @param extraStatName9 String
   * @param extraValue9 String
   * @return ItemList
   */
  synchronized public ItemList reportScores(int groupingId,
      String username,
      String gameName,
      String extraStatName,
      String extraStatValue,
      String extraStatName2,
      String extraStatValue2,
      String extraStatName3,
      String extraStatValue3,
      String extraStatName4,
      String extraValue4,
      String extraStatName5,
      String extraValue5,
      String extraStatName6,
      String extraValue6,
      String extraStatName7,
      String extraValue7,
      String extraStatName8,
      String extraValue8,
      String extraStatName9,
      String extraValue9)
  {
    ServerRequest action = new ServerRequest(315, protocol);
    action.sessionId = impsSessionID;

    action.addIntParam(1, groupingId);
    action.addParam(2, username);
    action.addParam(3, gameName);
    if (extraStatName != null)
    {
      action.addParam(4, extraStatName);
      action.addParam(5, extraStatValue);
    }
    if (extraStatName2 != null)
    {
      action.addParam(6, extraStatName2);
      action.addParam(7, extraStatValue2);
    }
    if (extraStatName3 != null)
    {
      action.addParam(8, extraStatName3);
      action.addParam(9, extraStatValue3);
    }
    if (extraStatName4 != null)
    {
      action.addParam(10, extraStatName4);
      action.addParam(11, extraValue4);
    }
    if (extraStatName5 != null)
    {
      action.addParam(12, extraStatName5);
      action.addParam(13, extraValue5);
    }
    if (extraStatName6 != null)
    {
      action.addParam(14, extraStatName6);
      action.addParam(15, extraValue6);
    }
    if (extraStatName7 != null)
    {
      action.addParam(16, extraStatName7);
      action.addParam(17, extraValue7);
    }
    if (extraStatName8 != null)
    {
      action.addParam(18, extraStatName8);
      action.addParam(19, extraValue8);
    }
    if (extraStatName9 != null)
    {
      action.addParam(20, extraStatName9);
      action.addParam(21, extraValue9);
    }

    return sendRequest(action);
  }

  /**
   * Method for listen thread
   */
  public void run()
  {
    long startTimeFetch = 0;
    int listenMillis = 0;
    int errorCode;
    boolean inProcessServerError = false;
    boolean inProcessEvents = false;

    while (running)
    {
      try
      {
        //check for valid sessions
        if ((this.snapSessionID == null) && (impsSessionID == null)
            || snapListeners.isEmpty())
        {
          try
          {
            Thread.sleep(500);
          }
          catch (InterruptedException e2)
          {
          }
          continue;
        }

        startTimeFetch = System.currentTimeMillis();

        ItemList arr = fetchEvents(listenMinEvents,
                                   listenTimeOutSeconds,
                                   listenLingerMillis);
        Vector events = (arr == null) ? null :
                        arr.getList("callbacks");

        //if we have events, send them out
        if (events != null)
        {
          ItemList event;
          int eventId;

          for (int i = 0; i < events.size(); i++)
          {
            event = (ItemList) events.elementAt(i);
            eventId = event.getInteger("id");
            if ((eventId == ItemList.IMPS_ERROR) &&
                event.getInteger("errorCode") != 200)
            {
              inProcessServerError = true;
              reportError(event.getInteger("errorCode"),
                          event.getString("errorMessage"));
              inProcessServerError = false;
            }
          }

          SnapEventListener l;

          synchronized(snapListeners)
          {
            if (!events.isEmpty())
            {
              for (int i2 = 0; i2 < snapListeners.size(); i2++)
              {
                l = (SnapEventListener) snapListeners.elementAt(i2);
                inProcessEvents = true;
                l.processEvents(events);
                inProcessEvents = false;
              }
            }
          }
        }
        //otherwise we have an error to handle
        else if ((errorCode = takeLastErrorCode()) != 803)
        {
          int sleepMillis = 500;

          switch (errorCode)
          {
            case 755: //wait out the rest of the listen timeout

              int dur = (int) (System.currentTimeMillis() - startTimeFetch);

              listenMillis = (listenTimeOutSeconds == -1) ?
                             20 * 1000 :
                             listenTimeOutSeconds * 1000;
              sleepMillis = listenMillis - dur;
              if (sleepMillis < 1000)
              {
                sleepMillis = 1000;
              }

              break;
            default:
          }

          try
          {
            Thread.sleep(sleepMillis);
          }
          catch (InterruptedException interruptedEx)
          {
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        reportError(TRANSPORT_TIMEOUT_WARNING, "NetworkTimeoutWarning: " + e.toString());
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException interruptedEx)
        {
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        reportError(TRANSPORT_LISTENER_ERROR, "inProcessEvents: " +
                    inProcessEvents + "; inProcessServerError: " +
                    inProcessServerError + "; " + e.toString());
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException e1)
        {
        }
      }
    }

    return;
  }

  /**
   * Stops the event thread
   */
  public void stop()
  {
    if (worker == null)
      return;
    running = false;
  }

}
