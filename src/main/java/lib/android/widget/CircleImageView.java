/*
 * Draws the view's drawable as a centre-cropped disc, with an optional fill behind it and a
 * stroked ring around it. Geometry comes from size and padding on each onDraw, and getBitmap turns
 * the drawable into a bitmap that is rebuilt only when a different drawable object is set. One
 * Paint and one Matrix are reused across draws, so onDraw resets style and shader itself.
 */
package lib.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galleno.android.oldwine.R;

/**
 * Image view drawing its image centre-cropped into a circle, on an optional fill colour and inside
 * an optional border (drawn over the image's edge when civ_border_overlay is set).
 */
public class CircleImageView extends ImageView
{
	private int borderWidth, borderColor, fillColor;
	private boolean borderOverlay;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();
	private Drawable drawnDrawable;
	private Bitmap bitmap;

	public CircleImageView(Context context)
	{
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK);
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
		fillColor = a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f, r = Math.min(w, h) / 2f;
		// With overlay the image fills the whole radius and the ring covers its edge; otherwise
		// the image shrinks by the border width, e.g. 100x80 content with a 4 px border gives r 40
		// and inner 36.
		float inner = borderOverlay ? r : r - borderWidth;
		// Reset because the previous draw left the shared paint in STROKE mode for the border.
		paint.setStyle(Paint.Style.FILL);
		if (fillColor != Color.TRANSPARENT)
		{
			paint.setColor(fillColor);
			canvas.drawCircle(cx, cy, inner, paint);
		}
		Bitmap bm = getBitmap();
		if (bm != null && inner > 0)
		{
			BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The larger ratio makes the bitmap cover the whole disc: a 200x100 bitmap with inner
			// 36 scales by max(0.36, 0.72) = 0.72 to 144x72, and the translate centres it so the
			// sides are cropped.
			float scale = Math.max(2 * inner / bm.getWidth(), 2 * inner / bm.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate(cx - bm.getWidth() * scale / 2, cy - bm.getHeight() * scale / 2);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			canvas.drawCircle(cx, cy, inner, paint);
			paint.setShader(null);
		}
		if (borderWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			paint.setColor(borderColor);
			// The stroke is centred on r - borderWidth/2, so the ring lies between r - borderWidth
			// and r.
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, paint);
		}
	}

	/** The current drawable as a bitmap, drawn anew only when the drawable changes. */
	private Bitmap getBitmap()
	{
		Drawable d = getDrawable();
		if (d != drawnDrawable)
		{
			drawnDrawable = d;
			if (d instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable) d).getBitmap();
			else if (d == null)
				bitmap = null;
			else
			{
				// A drawable with no intrinsic size falls back to the view's size, at least 1
				// pixel so createBitmap gets a valid dimension.
				int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.max(1, getWidth());
				int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : Math.max(1, getHeight());
				bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				d.setBounds(0, 0, bw, bh);
				d.draw(c);
			}
		}
		return bitmap;
	}
}
