/*
 * Draws a one-row title bar. A square menu icon as wide as the bar is tall sits at the left,
 * followed by the main text and, if present, a second name on its own coloured bar. set(String)
 * shows a single title at the default text size, and the four-argument set adds the second name
 * and extra text. detailsOnly switches between two colour and position schemes. The text size
 * comes from the shared paint and ascent, which set(String) and fontSize change.
 */
package insys.Simples;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

class TitleView extends View implements Utils
{
  private String str = "";
  private String str2;
  private String extra;
  private BitmapDrawable menuBmp;
  private boolean detailsOnly;

  private Paint paint = new Paint();
  private int ascent;

  public TitleView(Activity parent)
  {
    super(parent);

    paint.setTextSize(16 * getResources().getDisplayMetrics().density);
    paint.setColor(Color.WHITE);
    ascent = Math.abs(paint.getFontMetricsInt().ascent);

    menuBmp = (BitmapDrawable)getResources().getDrawable(R.drawable.menu);
    setBottom(100); // so that it's nonzero (else it's not there)
  } // TitleView

  int fontH()
  {
    // ascent is measured again whenever the size changes, so it matches the paint's descent.
    return (ascent + Math.abs(paint.getFontMetricsInt().descent));
  }

  void set(String str)
  {
    this.str = str;
    extra = str2 = null;
    // Returns the text to the default 16 dp, so any size chosen through fontSize is lost when a
    // single title is shown.
    paint.setTextSize(16 * getResources().getDisplayMetrics().density);
    ascent = Math.abs(paint.getFontMetricsInt().ascent);
    invalidate();
  }

  void set(String str1, String str2, String extraInfo, boolean detailsOnly)
  {
    str = str1;
    this.str2 = str2;
    extra = extraInfo;
    this.detailsOnly = detailsOnly;
    invalidate();
  }

  void fontSize(int newSize)
  {
    // Limits the size to 20 dp. At a density of 2, any request above 40 px becomes 40.
    paint.setTextSize(Math.min(newSize, (int)(20 * getResources().getDisplayMetrics().density)));
    ascent = Math.abs(paint.getFontMetricsInt().ascent);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    int w = getWidth();
    int h = getHeight();
    canvas.drawColor(extra != null ? 0xFF0000F0 : 0xFF808080, PorterDuff.Mode.SRC); // blue or grey
    if (extra != null)
    {
      paint.setColor(0xFF0080FF); // lighter blue behind menu symbol
      canvas.drawRect(0, 0, h, h, paint);
    }
    menuBmp.setBounds(0, 0, h, h);
    menuBmp.draw(canvas);
    if (str2 != null && !detailsOnly)
    { // Dark blue bar behind buffer name
      paint.setColor(0xFF000080);
      canvas.drawRect(h, 0, w, h, paint);
    }
    paint.setColor(str2 != null && !detailsOnly ? 0xFF808080 : Color.WHITE);
    // The baseline is at y = ascent, so the tops of the letters touch the top edge. The text
    // starts after the icon square, plus a quarter of the ascent as padding.
    canvas.drawText(str, h + ascent / 4, ascent, paint);
    if (detailsOnly && extra != null)
    {
      paint.setColor(0xFFC0C0C0);
      // Placed just after the end of the main text, with half an ascent as a gap.
      canvas.drawText(extra, h + (int)paint.measureText(str) + ascent / 2, ascent, paint);
    }
    if (str2 != null)
    {
      int x;
      // In details mode, the second bar starts at 3/4 of the width, or at 7/8 when str2 is empty.
      // Otherwise it starts after the icon. For example, w = 800, h = 60 with non-empty str gives
      // x = 60 + 200 = 260.
      if (detailsOnly)
      {
        if (str2.length() == 0)
        {
          x = w * 7 / 8;
        }
        else
        {
          x = w * 3 / 4;
        }
      }
      else
      {
        x = h + (str.length() == 0 ? w / 8 : w / 4);
      }

      paint.setColor(!detailsOnly ? 0xFF0000F0 : 0xFF000080); // blue bar behind second name
      canvas.drawRect(x, 0, w, h, paint);

      paint.setColor(!detailsOnly ? Color.WHITE : 0xFF808080);
      canvas.drawText(str2, x + ascent / 4, ascent, paint);
    }
  } // onDraw

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
  }
} // class TitleView
