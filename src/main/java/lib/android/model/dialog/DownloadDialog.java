package lib.android.model.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.util.Timer;

import lib.common.model.http.Download;

/**
 * A common dialog to show download result.
 */
public abstract class DownloadDialog
{
  private Timer timer;
  
  /**
   * Create the dialog with a timer for download updating.
   */
  public DownloadDialog(Timer timer)
  {
    this.timer = timer;
  }
  
  /**
   * Show download result.
   * @param context application context.
   * @param title dialog title.
   * @param msg message under dialog title.
   * @param download the download.
   * @param listener result listener.
   */
  public void show(Context       context,
                   CharSequence  title,
                   CharSequence  msg,
                   final Download download,
                   final DownloadResultListener listener) throws IOException
  {
    final ProgressDialog pd = new ProgressDialog(context);
    pd.setTitle(title);
    pd.setMessage(msg);
    // Not cancelable, so the dialog stays up until onFinish or onError dismisses it.
    pd.setCancelable(false);
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.show();
    
    // The listener is attached before the download is started, so no early callback is missed.
    download.setListener(download.new DownloadListener(500)
    {
      @Override
      protected void onFinish()
      {
        pd.dismiss();
        listener.onFinish();
      }
      
      @Override
      protected void onError(int errCode)
      {
        pd.dismiss();
        listener.onError(errCode);
      }
      
      @Override
      protected void onUpdate(final long downloaded, final long totalSize)
      {
        // Progress may be reported off the UI thread, so the dialog is only updated through
        // runInMainThread.
        runInMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            // sizes are shown in megabytes
            pd.setMessage(String.format("%.2f/%.2fM", downloaded / 1048576f,
                                                      totalSize / 1048576f));
            // Multiplying before dividing keeps small fractions from truncating to 0, e.g. 5242880
            // of 10485760 bytes gives 50.
            // An unknown size (0) leaves the bar at 0.
            pd.setProgress(totalSize > 0 ? (int)(downloaded * 100l / totalSize) : 0);
          }
        });
      }
    }, timer);
    
    // start() runs through execute so the caller is not blocked, and its IOException dismisses the
    // dialog and goes to handleException, not to the result listener.
    execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          download.start();
        }
        catch (IOException e)
        {
          pd.dismiss();
          handleException(e);
        }
      }
    });
  }
  
  /**
   * Download result listener.
   */
  public interface DownloadResultListener
  {
    /**
     * File download succeed.
     */
    void onFinish();
    
    /**
     * File download failed.
     * @param httpCode http error code.
     */
    void onError(int httpCode);
  }
  
  /**
   * Execute a runnable.
   */
  protected abstract void execute(Runnable task);
  
  /**
   * Run a task in ui thread.
   */
  protected abstract void runInMainThread(Runnable task);
  
  /**
   * Handle exception throwed when starting download.
   */
  protected abstract void handleException(IOException e);
}
