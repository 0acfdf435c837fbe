package lib.android.model.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A common dialog for some time waitting.
 */
public abstract class WaitingDialog
{
  private long           time;
  private ProgressDialog pd;
  
  private DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      // time is read when the cancel happens, so the latest setTag value is passed, not the one at
      // show time.
      onUserCancel(time);
    }
  };
  
  /**
   * Show the dialog.
   * @param context application context.
   * @param title the dialog title.
   * @param msg the message under the title.
   */
  public void show(Context context, CharSequence title, CharSequence msg)
  {
    pd = ProgressDialog.show(context, title, msg, true, true, onCancel);
    pd.show();
  }
  
  /**
   * Tag a time of the waitting.
   */
  public void setTag(long time)
  {
    this.time = time;
  }
  
  /**
   * Dismiss the dialog.
   */
  public void dismiss()
  {
    // Calling dismiss before any show does nothing.
    if (pd != null)
    {
      pd.dismiss();
    }
  }
  
  /**
   * Called when user cancel the dialog.
   * @param time the tag.
   */
  protected abstract void onUserCancel(long time);
}
