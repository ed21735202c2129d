/*
 * Runs one background thread that loads resources by id from a request queue and passes the
 * decoded data to hooks that subclasses override. requestLoad and cancelLoad add {kind, id} pairs
 * to the queue and notify it. run empties the queue while it holds the queue's lock, so a caller
 * adding a request waits until the current batch is done. For each load, run calls isReady,
 * onRelease for currentId, loadResource and onLoaded, in that order. The shared instance is a
 * FileLoader created when the class loads, and the constructor starts the thread.
 */
package unnamed;

import java.util.Vector;

import com.ea.sdk.SDKMIDlet;

public class AsyncLoader extends Thread
{
  private static int percentBase = 100;
  private static final AsyncLoader instance = new FileLoader();
  private Vector queue = new Vector();
  private int progress = AsyncLoader.percentBase;
  protected boolean cancelled = false;
  protected int currentId = -1;
  protected int loopCount = 1;
  private boolean enabled = true;
  protected Object result;
  private Vector dataCache;
  private Vector idCache;

  public static final AsyncLoader getInstance()
  {
    return instance;
  }

  public final void setLoopCount(int loopCount)
  {
    this.loopCount = loopCount;
  }

  /**
   * progress starts equal to percentBase and nothing here changes either value, so this gives 100
   * * 100 / 100 = 100.
   */
  public final int getPercent()
  {
    return this.progress * 100 / percentBase;
  }

  /**
   * Raw bytes are cached by id in two parallel vectors: the id at index i in idCache owns the
   * array at index i in dataCache. A repeated id reuses its array without calling
   * GameMain.loadBytes. Entries are only ever added here, one per new id.
   */
  public void loadResource(int id)
  {
    if (this.currentId == id) {
      return;
    }

    byte[] data;
    if (this.idCache.contains(new Integer(id))) {
      data = (byte[]) this.dataCache.elementAt(this.idCache.indexOf(new Integer(id)));
    } else {
      data = GameMain.loadBytes(id);
      this.dataCache.addElement(data);
      this.idCache.addElement(new Integer(id));
    }
    this.result = this.decode(data);
  }

  // Queued requests are {0, id} to load and {1, id} to release
  public final void requestLoad(int id)
  {
    synchronized (this.queue)
    {
      this.queue.addElement(new int[]{0, id});
      this.queue.notify();
    }
  }

  /**
   * Only the id being loaded at the moment of the call is released. The release is queued, so it
   * runs after any loads already waiting.
   */
  public final void cancelLoad()
  {
    if (this.currentId == -1) {
      return;
    }

    int id = this.currentId;
    synchronized (this.queue)
    {
      this.queue.addElement(new int[]{1, id});
      this.queue.notify();
    }
  }

  public void onProgress( int value )
  {
  }

  /**
   * Vibrates the device for ms milliseconds (the caller checks the Vibration option).
   */
  public final void vibrate(int ms)
  {
    javax.microedition.lcdui.Display.getDisplay(SDKMIDlet.instance).vibrate(ms);
  }

  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    if (!enabled) {
      this.cancelLoad();
    }
  }

  protected AsyncLoader()
  {
    new Vector();
    this.dataCache = new Vector();
    this.idCache = new Vector();
    this.start();
  }

  protected Object decode( byte[] data )
  {
    return null;
  }

  public void run()
  {
    while (true) {
      synchronized (this.queue) {
        while (!this.queue.isEmpty()) {
          int[] request = (int[]) this.queue.elementAt(0);
          if (request[0] == 0) {
            int id = request[1];
            // While loading is disabled, a load request is still removed from the queue but
            // nothing is loaded.
            if (this.enabled) {
              this.isReady();
              this.onRelease(this.currentId);
              this.loadResource(id);
              this.onLoaded(id);
            }
          } else {
            this.onRelease(request[1]);
          }
          this.queue.removeElementAt(0);
        }

        try {
          // The wait releases the queue lock, so requestLoad and cancelLoad can add entries. Their
          // notify wakes the loop, which then drains the queue again.
          this.queue.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  protected boolean isReady()
  {
    return false;
  }

  protected void onLoaded( int id )
  {
  }

  protected final Object getResult()
  {
    return this.result;
  }

  protected void onRelease( int id )
  {
  }
}
