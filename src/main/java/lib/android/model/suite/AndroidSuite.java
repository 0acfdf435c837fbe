package lib.android.model.suite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lib.android.entity.ViewHolder;
import lib.android.model.NetworkConnMngr;
import lib.android.model.bitmap.BitmapOption;
import lib.android.model.bitmap.BitmapThumb;
import lib.android.model.bitmap.FileBitmapRA;
import lib.android.model.bitmap.UriBitmapRA;
import lib.android.model.bitmap.UrlFileBitmapRA;
import lib.common.model.FileHashMapper;
import lib.common.model.LoginComponent;
import lib.common.model.async.TaskManager;
import lib.common.model.cache.LRUCache;
import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.http.Https;
import lib.common.model.json.JSONArray;
import lib.common.model.resourceaccess.AccessHook;
import lib.common.util.ConsoleUtil;
import lib.common.util.IOUtil;

/**
 * Contains some common app-level components:
 * <br>1. app-wide event handler.
 * <br>2. app-wide components in main thread.
 * <br>3. app-wide executor.
 * <br>4. app-wide task scheduler {@link TaskManager}.
 * <br>5. app-wide bitmap cache {@link #bmpCache}.
 * <br>6. app-wide persisted web image mapper {@link #imageMapper}.
 * <br>7. app-wide web image resource accessor {@link #urlBmpRa}.
 * <br>8. app-wide network-state listener {@link #connMngr}.
 * <br>9. app-wide cross-network access component {@link #icc}.
 * <p />
 * If not particilarly specified, all the components above will be initialized during construction.
 */
public abstract class AndroidSuite extends LoginComponent implements NetworkConnMngr.ConnectivityListener
{
  private static final String SHARED_PREF_NAME = "android.suite.shared.preferences";
  
  public static final int BMP_CACHE_MAX_WIDTH  = 800;
  public static final int BMP_CACHE_MAX_HEIGHT = 800;
  
  private static final int POOL_CORE_SIZE        = 1;
  private static final int POOL_MAX_SIZE         = 32;
  private static final int POOL_KEEP_ALIVE_MINUTE = 2;
  private static final int BMP_CACHE_SIZE        = 32;
  private static final int BMP_TASK_THREAD_LIMIT = 4;
  private static final int BMP_TASK_CACHE_SIZE   = 16;
  private static final int BMP_TASK_QUEUE_SIZE   = 16;
  private static final int BMP_FOLDER_NUMBER     = 16;
  
  private Application app;
  
  private Handler                                     handler;
  private ThreadPoolExecutor                          executor;
  private LRUCache<Object, Bitmap>                    bmpCache;
  private FileHashMapper                              imageMapper;
  private TaskManager                                 bmpTaskMngr;
  private UrlFileBitmapRA                             urlBmpRa;
  private FileBitmapRA                                fileBmpRa;
  private UriBitmapRA                                 uriBmpRa;
  private AndroidIcc                                  icc;
  private NetworkConnMngr                             connMngr;
  
  public AndroidSuite(Application app)
  {
    this.app = app;
    handler  = new Handler(app.getMainLooper());
    
    icc      = newIccInstance();
    connMngr = new NetworkConnMngr(app);
    connMngr.register(this);

    // With a SynchronousQueue nothing waits in a queue: each task goes to an idle thread or a new
    // one, up to 32, and the default handler rejects tasks beyond that. Threads above the single
    // core one end after 2 idle minutes.
    executor = new ThreadPoolExecutor(POOL_CORE_SIZE,
                                      POOL_MAX_SIZE,
                                      POOL_KEEP_ALIVE_MINUTE, TimeUnit.MINUTES,
                                      new SynchronousQueue<Runnable>(true));
    bmpCache = new LRUCache<Object, Bitmap>(BMP_CACHE_SIZE)
    {
      private static final long serialVersionUID = -6126511495570897979L;

      @Override
      protected boolean checkBeforeCache(Object key, Bitmap value)
      {
        // Bitmaps wider or taller than 800 pixels are never cached, only logged.
        if (value.getWidth() > BMP_CACHE_MAX_WIDTH || value.getHeight() > BMP_CACHE_MAX_HEIGHT)
        {
          ConsoleUtil.debug(getClass(), String.format("Bitmap is too large to cache: %s*%s(%s)", value.getWidth(), value.getHeight(), key));
          return false;
        }
        return true;
      }
    };
    // Bitmap tasks are scheduled by this manager but run on the shared executor, so they count
    // against its 32-thread limit.
    bmpTaskMngr = new TaskManager(BMP_TASK_THREAD_LIMIT, true, BMP_TASK_QUEUE_SIZE)
    {
      @Override
      protected void execute(Runnable r)
      {
        AndroidSuite.this.executor.execute(r);
      }
    };
    
    fileBmpRa = new FileBitmapRA(bmpCache)
    {
      @Override
      protected void executeGenerateTask(Runnable task)
      {
        // All three bitmap accessors share this manager and enqueue with the IGNORE duplicate
        // policy.
        bmpTaskMngr.enqueue(true, TaskManager.DuplicatePolicy.IGNORE, task);
      }
    };
    
    uriBmpRa = new UriBitmapRA(bmpCache)
    {
      @Override
      protected void executeGenerateTask(Runnable task)
      {
        bmpTaskMngr.enqueue(true, TaskManager.DuplicatePolicy.IGNORE, task);
      }
    };
  }
  
  /**
   * Initialize url-image loader.
   * @param tmpDir cache directory, the external pictures directory if null (the app's cache
   * directory while external storage is unavailable).
   */
  public void initUrlImageLoader(File tmpDir)
  {
    if (tmpDir == null)
    {
      tmpDir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      if (tmpDir == null)
        tmpDir = app.getCacheDir();
      tmpDir.mkdirs();
    }
    
    // Until this runs, urlBmpRa is null, so BitmapLoader.load does nothing for url sources and
    // onConnected skips flushing url tasks.
    imageMapper = new FileHashMapper(tmpDir, BMP_FOLDER_NUMBER);
    
    urlBmpRa = new UrlFileBitmapRA(bmpCache, imageMapper, BMP_TASK_CACHE_SIZE)
    {
      @Override
      protected void executeGenerateTask(Runnable task)
      {
        bmpTaskMngr.enqueue(true, TaskManager.DuplicatePolicy.IGNORE, task);
      }
      
      @Override
      protected boolean isConnected()
      {
        return AndroidSuite.this.connMngr.isConnected();
      }
    };
  }
  
  /**
   * Get cached image file by Url.
   * @param url the Url.
   * @param downloadIfNotExist if download the image if it's not found in cache.
   * @return the image cache file, if <code>downloadIfNotExist</code> is false, the return value may not pointor to a file.
   * @throws Exception if the image isn't found and download is jammed.
   */
  public File getImageFileByUrl(String url, boolean downloadIfNotExist) throws Exception
  {
    // Files are keyed by url with a jpg extension, and a download only happens when no regular
    // file exists there yet. A download that breaks off leaves no file behind.
    File f = imageMapper.getFile(url, "jpg");
    if (downloadIfNotExist && !f.isFile())
    {
      try
      {
        IOUtil.transferStream(Https.get(url, null).getConnection().getInputStream(), new FileOutputStream(f));
      }
      catch (Exception e)
      {
        f.delete();
        throw e;
      }
    }
    return f;
  }
  
  /**
   * Destroy executor and network listener.
   * @throws InterruptedException if the executor was interruptted.
   */
  public void release() throws InterruptedException
  {
    // The network listener is released first so no connectivity callback reaches the suite while
    // the executor drains. The bitmap workers end after their current task, the executor takes no
    // new task, and the tasks already running get up to 30 seconds.
    connMngr.release();
    bmpTaskMngr.exit();
    executor.shutdown();
    executor.awaitTermination(30, TimeUnit.SECONDS);
  }
  
  @Override
  public void onStartUp()
  {
    // The connection manager starts before the login component starts up.
    connMngr.init();
    super.onStartUp();
  }
  
  @Override
  public void logout()
  {
    // Pending requests are persisted before logging out, and a fresh client is then created so the
    // next session does not share the old one.
    icc.persistCache();
    super.logout();
    icc = newIccInstance();
  }
  
  @Override
  protected void init(String account)
  {
    // Each account gets its own client instance.
    icc = newIccInstance();
  }
  
  /** Get app-global shared preferences. */
  public SharedPreferences getSharedPreferences()
  {
    // MODE_PRIVATE: the file is readable only by this app.
    return app.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
  }
  
  /**
   * Get user shared preferences(not accessible to logout users).
   */
  public SharedPreferences getUserPreferences()
  {
    // The preferences file is named after the account, and this returns null when nobody is logged
    // in.
    return isLogined() ? app.getSharedPreferences(getAccount(), Context.MODE_PRIVATE) : null;
  }
  
  /** Get main thread handler. */
  public Handler getMainHandler()
  {
    return handler;
  }
  
  /** Get network connection manager. */
  public NetworkConnMngr getNetworkConnectionManager()
  {
    return connMngr;
  }
  
  /** Get integrated-communication client.*/
  public AndroidIcc getIcc()
  {
    return icc;
  }
  
  /**
   * Get thread pool executor.
   */
  public ThreadPoolExecutor getExecutor()
  {
    return executor;
  }
  
  /**
   * Create new instance of {@link AndroidIcc}.
   */
  protected abstract AndroidIcc newIccInstance();
  
  @Override
  protected boolean containsKey(String key)
  {
    // Login component entries are stored in the app-global preferences, not the per-user file.
    return getSharedPreferences().contains(key);
  }

  @Override
  protected String getValue(String key)
  {
    return getSharedPreferences().getString(key, null);
  }

  @Override
  protected void save(String key, String value)
  {
    // commit writes synchronously, so the value is on disk when save returns.
    getSharedPreferences().edit().putString(key, value).commit();
  }

  @Override
  protected void removeEntry(String key)
  {
    getSharedPreferences().edit().remove(key).commit();
  }
  
  @Override
  public void onConnected(String typeName)
  {
    // After reconnecting, pending client requests and url bitmap tasks are retried.
    icc.flush();
    if (urlBmpRa != null)
    {
      urlBmpRa.flushTasks();
    }
  }
  
  
  /**
   * Integrated-communication client.<p />
   * 
   * Non-ui network request.
   */
  public abstract class AndroidIcc extends IntegratedCommunicationClient
  {
    @Override
    protected String getSessionId()
    {
      return AndroidSuite.this.getSessionId();
    }

    @Override
    protected boolean isConnectionAvailable()
    {
      return AndroidSuite.this.getNetworkConnectionManager().isConnected();
    }

    @Override
    protected void persistCommunicationCache(JSONArray cacheJa)
    {
      // Caches are only logged here, not written anywhere.
      ConsoleUtil.debug(getClass(), "text cache: " + cacheJa);
    }

    @Override
    protected void persistFileCache(List<IntegratedCommunicationClient.FileRequestListener> fileCache)
    {
      ConsoleUtil.debug(getClass(), "file cache: " + Arrays.toString(fileCache.toArray()));
    }
  }
  
  /**
   * Bitmap loading task.
   */
  public abstract class BitmapLoader implements AccessHook<Bitmap>, BitmapOption
  {
    private Activity activity;
    private Object src;
    private int widthLimit;
    private int heightLimit;
    private boolean bypassCache;
    
    private ViewHolder holder;
    private int position;
    
    public BitmapLoader(Activity activity, File file)
    {
      this.activity = activity;
      this.src = file;
    }
    
    public BitmapLoader(Activity activity, Uri uri)
    {
      this.activity = activity;
      this.src = uri;
    }
    
    public BitmapLoader(Activity activity, String src)
    {
      this.activity = activity;
      if (src.startsWith("http://") || src.startsWith("https://"))
      {
        this.src = src;
      }
      else if (src.startsWith("file://") || src.startsWith("content://") || src.startsWith("android.resource://"))
      {
        this.src = Uri.parse(src);
      }
      else
      {
        this.src = new File(src);
      }
    }
    
    public BitmapLoader limitWidth(int width)
    {
      this.widthLimit = width;
      return this;
    }
    
    public BitmapLoader limitHeight(int height)
    {
      this.heightLimit = height;
      return this;
    }
    
    public BitmapLoader fullScrean()
    {
      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      // Limits are twice the screen size, e.g. a 1080x1920 display gives 2160x3840.
      widthLimit  = 2 * dm.widthPixels;
      heightLimit = 2 * dm.heightPixels;
      return this;
    }
    
    public BitmapLoader bypassCache()
    {
      bypassCache = true;
      return this;
    }
    
    public BitmapLoader inList(ViewHolder holder, int position)
    {
      this.holder   = holder;
      this.position = position;
      return this;
    }
    
    public void load()
    {
      // Loading a url silently does nothing until initUrlImageLoader has run, and nothing loads when
      // no source is set.
      if ((urlBmpRa == null && src instanceof String) || fileBmpRa == null || uriBmpRa == null || src == null)
      {
        return;
      }
      
      if (src instanceof String)
      {
        urlBmpRa.get((String)src, this, this);
      }
      else if (src instanceof File)
      {
        fileBmpRa.get((File)src, this, this);
      }
      else if (src instanceof Uri)
      {
        uriBmpRa.get((Uri)src, this, this);
      }
    }
    
    @Override
    public void diyThumb(BitmapThumb bt)
    {
      // A limit of zero or less is not applied, leaving that dimension unlimited.
      if (widthLimit > 0)
      {
        bt.limitWidth(widthLimit);
      }
      if (heightLimit > 0)
      {
        bt.limitHeight(heightLimit);
      }
    }

    @Override
    public Activity getActivity()
    {
      return activity;
    }

    @Override
    public boolean onStartGenerate(Bitmap cachedValue)
    {
      boolean cachable = false;
      // Returns true only when the image is still wanted and either nothing is cached or the cache
      // is bypassed; otherwise a cached bitmap is shown directly.
      if (ifDisplay())
      {
        if (cachedValue == null || bypassCache)
        {
          onStartLoading(cachedValue);
          cachable = true;
        }
        else
        {
          show(cachedValue);
        }
      }
      return cachable;
    }
    
    /**
     * Check if the image should be displayed or not.
     */
    private boolean ifDisplay()
    {
      // In a list the holder may have been recycled for another row, so the image is only shown
      // while the holder is still at the requested position.
      return !activity.isFinishing() && (holder == null || holder.getPosition() == position);
    }
    
    @Override
    public void onException(Exception e)
    {
      e.printStackTrace();
      // The error callback always runs on the main thread.
      AndroidSuite.this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          BitmapLoader.this.onError();
        }
      });
    }
    
    @Override
    public boolean onStartCache(final Bitmap generatedValue)
    {
      if (ifDisplay())
      {
        AndroidSuite.this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (generatedValue == null)
            {
              BitmapLoader.this.onError();
            }
            else
            {
              BitmapLoader.this.show(generatedValue);
            }
          }
        });
      }
      // A non-null bitmap is reported as cachable even when it is no longer displayed, so the work
      // is not lost.
      return generatedValue != null;
    }
    
    /**
     * Called just before loading bitmap.
     */
    protected abstract void onStartLoading(Bitmap value);
    
    /**
     * Show the loaded bitmap.
     */
    protected abstract void show(Bitmap value);
    
    /**
     * Bitmap generation exception.
     */
    protected abstract void onError();
  }
}
