/*
 * Measure, size-change and text-change callbacks pass the current text and size to refitText,
 * which binary-searches a text size on a copy of the view's paint and applies it when the result
 * is positive. It also keeps mFontEdit, fitted to the text (or to a sample while empty), and
 * mFontSize, fitted to the hint; getEditFont picks between the two.
 */
package com.seldato.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shrinks its text size to fit its width and height, optionally split over up to
 * maxLineCount lines.
 */
public class TextFitView extends TextView
{
	/**
	 * Width in pixels (34 dp) taken off the available width when fitting the hint.
	 */
	private int mHintMargin;
	private Paint mTestPaint;
	private float mFontSize;
	private float mFontEdit;

	/**
	 * Stands in for empty text during fitting, and is also fitted on its own into mFontSize.
	 */
	public String hint;
	public float maxFontSize;
	/**
	 * Above zero, text longer than two characters is measured as two pieces; the values 2 and 3
	 * also change the height factor.
	 */
	public int maxLineCount;

	public TextFitView(Context context)
	{
		super(context);
		initialise(context, null, -1);
	}

	public TextFitView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initialise(context, attr, -1);
	}

	public TextFitView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		initialise(context, attr, defStyle);
	}

	private void initialise(Context context, AttributeSet attr, int defStyle)
	{
		mTestPaint = new Paint();
		mTestPaint.set(getPaint());
		mHintMargin = (int) convertDpToPixel(context, 34);

		// maxFontSize starts at the inflated text size and is the upper bound of every search.
		mFontEdit = mFontSize = maxFontSize = getTextSize();
	}

	public float getEditFont(int length)
	{
		return (length > 0 ? mFontEdit : mFontSize);
	}

	public void setMaxFont(Context context, float sizeDp)
	{
		maxFontSize = convertDpToPixel(context, sizeDp);
	}

	private void refitText(String text, int textWidth, int textHeight)
	{
		float size = _refitText(text, textWidth, textHeight);
		if (size > 0f)
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			mFontEdit = size;
		}
		// Empty text applies the hint-fitted size above, so mFontEdit is refitted to a
		// three-letter sample instead; with a non-positive width it becomes -1.
		if (text.length() <= 0) mFontEdit = _refitText("ABC", textWidth, textHeight);
		if ((hint != null) && (hint.length() > 0))
		{
			size = _refitText(hint, textWidth - mHintMargin, textHeight);
			if (size > 0f) mFontSize = size;
		}
	}

	private float _refitText(String text, int textWidth, int textHeight)
	{
		float result = -1f;
		if (textWidth > 0)
		{
			if (text.length() <= 0)
			{
				if ((hint != null) && (hint.length() > 0)) text = hint;
				else return -1f;
			}

			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			int availableHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();
			float trySize = maxFontSize;
			float minSize = 2;
			mTestPaint.set(getPaint());
			Rect bounds1 = new Rect();
			Rect bounds2 = new Rect();
			int cropSplit;
			int cropFrom = 0;
			int cropLength;
			int lineCount = maxLineCount;
			// <0: split at a line break, >0: split at a word boundary, 0: measure as one line
			int splitMode = 0;

			int textLength = text.length();
			cropSplit = cropLength = textLength;
			if ((lineCount > 0) && (textLength > 2))
			{
				int wsIndex = text.indexOf('\n');
				if (wsIndex <= 0)
				{
					// Target end of the first line is ceil(length / lineCount) - 1, so 15
					// characters over 2 lines gives 7.
					wsIndex = (textLength + lineCount - 1) / lineCount - 1;
					for (int i = wsIndex; i >= 0; --i)
					{
						final char c = text.charAt(i);
						if (isWhitespace(c) != false)
						{
							cropFrom = i;
							break;
						}
					}
					if (cropFrom > 0)
					{
						// For "hello big world" over two lines, cropFrom is 5 and the forward scan
						// stops at the separator at 9, so cropSplit is 10 and cropLength is 10;
						// the overlapping pieces "hello big " and " big world" are compared and
						// the narrower one is measured.
						for (int i = wsIndex + 1; ; ++i)
						{
							final char c = text.charAt(Math.min(i, textLength - 1));
							if ((isWhitespace(c) != false) || (i >= textLength - 1))
							{
								cropSplit = Math.min(i + 1, textLength);
								cropLength = textLength - cropSplit;
								cropLength += (cropSplit - cropFrom);
								splitMode = 1;
								break;
							}
						}
					}
				}
				else
				{
					// Pieces before and after the line break; the wider one is measured.
					cropSplit = wsIndex;
					cropLength = textLength - 1 - wsIndex;
					splitMode = -1;
				}
			}
			// trySize is the smallest size known not to fit and minSize the largest that fits; the
			// loop stops within 1 px, so the result is at least 2, and exactly 2 when maxFontSize
			// is 3 or less.
			while ((trySize - minSize) > 1)
			{
				float midSize = (trySize + minSize) / 2;
				mTestPaint.setTextSize(midSize);
				Rect focus = null;
				if (splitMode < 0)
				{
					mTestPaint.getTextBounds(text, 0, cropSplit, bounds1);
					mTestPaint.getTextBounds(text, textLength - cropLength, textLength, bounds2);
					if (bounds1.width() >= bounds2.width()) focus = bounds1;
					else focus = bounds2;
				}
				else if (splitMode > 0)
				{
					mTestPaint.getTextBounds(text, 0, cropSplit, bounds1);
					mTestPaint.getTextBounds(text, textLength - cropLength, textLength, bounds2);
					if (bounds1.width() <= bounds2.width()) focus = bounds1;
					else focus = bounds2;
				}
				else
				{
					mTestPaint.getTextBounds(text, 0, textLength, bounds1);
					focus = bounds1;
				}
				// A glyph-bounds height of 20 becomes 60 for two lines (x2 x1.5), 73 for three (x3
				// x1.23) and 24 otherwise, using truncating integer math.
				int testHeight = focus.height();
				if (lineCount == 2)
				{
					testHeight = testHeight * lineCount * 150 / 100;
				}
				else if (lineCount == 3)
				{
					testHeight = testHeight * lineCount * 123 / 100;
				}
				else testHeight = testHeight * 123 / 100;

				if ((focus.width() >= availableWidth) || (testHeight >= availableHeight))
				{
					trySize = midSize;
				}
				else
				{
					minSize = midSize;
				}
			}
			result = minSize;
		}
		return result;
	}

	/**
	 * Punctuation, quotes and brackets also count as word breaks when a split point is chosen.
	 */
	private static boolean isWhitespace(char ch)
	{
		return (ch == ' ') || (ch == '\t') || (ch == '/') ||
				(ch == '\\') || (ch == '\'') || (ch == '\"') ||
				(ch == '(') || (ch == ')') || (ch == '[') ||
				(ch == ']') || (ch == '{') || (ch == '}') ||
				(ch == '.') || (ch == ',') || (ch == ';') ||
				(ch == '!') || (ch == '?') || (ch == ':') ||
				Character.isWhitespace(ch);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width comes from the spec size whatever its mode; height is what the superclass
		// measured.
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = getMeasuredHeight();
		refitText(this.getText().toString(), parentWidth, parentHeight);
		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
	{
		// Before the first layout getWidth is 0, so no size is fitted.
		refitText(text.toString(), getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Only width changes refit; a change in height alone keeps the current size.
		if (w != oldw)
		{
			refitText(this.getText().toString(), w, h);
		}
	}

	public static float convertDpToPixel(Context context, float dp)
	{
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// densityDpi / 160 scales dp to px, so 34 dp at 480 dpi is 102 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
