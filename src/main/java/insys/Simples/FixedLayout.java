/*
 * A ViewGroup with a black background and an empty onLayout, so it never positions child views
 * itself.
 */
package insys.Simples;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

class FixedLayout extends ViewGroup
{

  public FixedLayout(Context context)
  {
    super(context);
    setBackgroundColor(Color.BLACK);
  }


  @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
  {

  }
}
