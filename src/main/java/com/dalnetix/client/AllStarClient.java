/*
 * Keeps at most one socket connection task and routes its incoming traffic to four listeners.
 * create marks the SDK started, starts the worker pool and returns a client; callers then set
 * listeners and call startTaskDefault, since the listeners go into a new MessageRouter only when a
 * task starts. Commands run as transactions on the live connection's message thread. Static fields
 * hold process-wide identity and logging settings, which the crash handler also reads.
 */
package com.dalnetix.client;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.TransactionListener;
import com.dalnetix.cintransaction.cinmessage.CinInitializer;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.socket.ConnectionListener;
import com.dalnetix.socket.MessageRouter;
import com.dalnetix.socket.SocketConnectionThread;
import com.dalnetix.socket.WorkerPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AllStarClient
{
  /**
   * Read only by the crash handler to name crash files as
   * crashDir/android_appKey_sdkVersion_channel_time.crash; a null crashDir means no file is
   * written.
   */
  public static String sdkVersion;
  public static String appKey;
  public static String channel;
  public static String crashDir;

  public static String crashHeader;
  private static Logger logger;
  private static boolean started = false;
  /**
   * Passed to WorkerPool.startWorkers each time create runs.
   */
  private static int logLevel = 5;

  /**
   * Connect timeout in milliseconds for startTaskDefault, 30000 meaning thirty seconds.
   */
  private static int timeoutMs = 30000;
  private SocketConnectionThread currentTask;
  private SessionListener sessionListener;
  private MessageListener messageListener;
  private RelationListener relationListener;
  private NotifyListener notifyListener;

  public void setSessionListener(SessionListener sessionListener)
  {
    this.sessionListener = sessionListener;
  }

  public void setMessageListener(MessageListener messageListener)
  {
    this.messageListener = messageListener;
  }

  public void setRelationListener(RelationListener relationListener)
  {
    this.relationListener = relationListener;
  }

  public void setNotifyListener(NotifyListener notifyListener)
  {
    this.notifyListener = notifyListener;
  }

  public static synchronized AllStarClient create()
  {
    started = true;
    WorkerPool.startWorkers(logLevel);
    return new AllStarClient();
  }

  public static boolean isStarted()
  {
    return started;
  }

  private AllStarClient() {
    // Runs once per client instance, before any task exists.
    CinInitializer.initialize();
  }

  /**
   * Affects only the calling thread; after an uncaught throwable it writes a crash file when
   * crashDir is set and then exits the process with status 0.
   */
  public static void installCrashHandler()
  {
    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        if (AllStarClient.crashDir != null) {
          File dir = new File(AllStarClient.crashDir);
          if (!dir.exists()) {
            dir.mkdirs();
          }
          String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis()));
          String path = AllStarClient.crashDir + "/android_" + AllStarClient.appKey + "_" + AllStarClient.sdkVersion + "_" + AllStarClient.channel + "_" + time + ".crash";
          File file = new File(path);
          if (!file.exists())
            try {
              file.createNewFile();
            }
            catch (IOException ioException) {
              ioException.printStackTrace();
            }
          PrintWriter writer;
          try
          {
            writer = new PrintWriter(path);
          }
          catch (FileNotFoundException notFound)
          {
            // If the file cannot be opened, the process exits without recording the trace.
            System.exit(0);
            return;
          }
          String line = String.format("crashed by uncaught exception at CMCoreServiceGuaGua" + time + ", version is " + AllStarClient.appKey + ", thread: %s\r\n", new Object[] { thread.getName() });

          // A null crashHeader is written as the text null by string concatenation.
          writer.write(AllStarClient.crashHeader + line);
          throwable.printStackTrace(writer);
          writer.flush();
          writer.close();
        }
        System.exit(0);
      }
    });
  }

  public static Logger getLogger() {
    return logger;
  }

  public static void setLogger(Logger logger) {
    AllStarClient.logger = logger;
  }

  private void startTask(String host, int port, int timeout, ConnectionListener listener)
  {
    // a task that is still connecting or connected is kept
    if ((this.currentTask != null) && ((this.currentTask.isConnecting()) || (this.currentTask.isConnected())))
    {
      return;
    }if ((this.currentTask != null) && (this.currentTask.getMessageThread() != null))
      this.currentTask.getMessageThread().shutdown();
    // Reached when there is no task or the old one is idle; its message thread was shut down
    // above, and the router gets the listener references held right now.
    this.currentTask = new SocketConnectionThread(listener);
    this.currentTask.dispatchToRouter(new MessageRouter(this.sessionListener, this.messageListener, this.relationListener, this.notifyListener));

    this.currentTask.connect(host, port, timeout);
  }

  public void startTaskDefault(String host, int port, ConnectionListener listener) {
    startTask(host, port, timeoutMs, listener);
  }

  /**
   * Detaches the connection listener unless keepListener is true, disconnects only a connected or
   * connecting task, and always forgets the task.
   */
  public synchronized void stopTask(boolean keepListener)
  {
    if ((this.currentTask != null) && ((this.currentTask.isConnected()) || (this.currentTask.isConnecting()))) {
      if (!keepListener)
        this.currentTask.detachListener();
      this.currentTask.disconnect();
    }
    this.currentTask = null;
  }

  public boolean isConnecting()
  {
    return (this.currentTask != null) && (this.currentTask.isConnecting());
  }

  public boolean isRunning()
  {
    return (this.currentTask != null) && (this.currentTask.isConnected());
  }

  public Transaction sendCommand(CinPacket packet, TransactionListener listener)
  {
    if ((this.currentTask != null) && (this.currentTask.isConnected())) {
      return this.currentTask.getMessageThread().createTransaction(packet, listener);
    }
    // When no connection is up, the transaction comes from Transaction.create and is not handed to
    // any message thread here.
    Transaction transaction = Transaction.create(packet, listener);
    return transaction;
  }

  public SessionListener getSessionListener()
  {
    return this.sessionListener;
  }

  /**
   * True when there is no task or it is neither connecting nor connected.
   */
  public boolean isIdle() {
    return (!isConnecting()) && (!isRunning());
  }
}
