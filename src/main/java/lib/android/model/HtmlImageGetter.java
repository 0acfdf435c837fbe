/*
 * Supplies images to Html's HTML parsing by returning the stored drawable at once, null until a
 * load finishes, and starting a background load on the early calls. The load runs the subclass's
 * asyncGet, and the subclass's execute chooses where it runs. When a non-null result arrives, each
 * ImageSpan in the TextView's current text is replaced by one using that drawable, so a single
 * drawable serves every image source.
 */
package lib.android.model;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import lib.common.model.async.AsyncTask;

public abstract class HtmlImageGetter implements Html.ImageGetter {

	private TextView wrapperTv;
	private boolean loaded;
	private Drawable drawable;

	public HtmlImageGetter(TextView wrapperTv) {
		this.wrapperTv = wrapperTv;
	}

	@Override
	public Drawable getDrawable(final String source) {

		// Until a result arrives, each call starts another load; afterwards every call returns the
		// stored drawable, whatever source it asks for.
		if (!loaded) {
			AsyncTask<Drawable> task = new AsyncTask<Drawable>() {

				@Override
				protected Drawable doInBackground() {
					return asyncGet(source);
				}

				@Override
				protected void onReceiveResult(Drawable result) {
					// loaded is set even for a null result, so a failed load is not retried and
					// later calls keep returning null.
					loaded = true;
					if (result != null) {
						drawable = result;
						// Text built while loading holds the placeholder, so its images are set
						// again, on the view's thread.
						wrapperTv.post(new Runnable() {

							@Override
							public void run() {
								SpannableString text = new SpannableString(wrapperTv.getText());
								for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
									// The new span keeps the old span's source, range and flags,
									// so only the drawable changes.
									text.setSpan(new ImageSpan(drawable, span.getSource()), text.getSpanStart(span),
											text.getSpanEnd(span), text.getSpanFlags(span));
									text.removeSpan(span);
								}
								wrapperTv.setText(text);
							}
						});
					}
				}
			};
			execute(task);
		}
		return drawable;
	}

	protected abstract Drawable asyncGet(String source);

	protected abstract void execute(Runnable task);

}
