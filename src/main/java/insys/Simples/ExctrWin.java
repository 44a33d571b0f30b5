/*
 * A view group that draws by copying an offscreen ARGB bitmap, sized to the window, onto the
 * screen, while callers paint into mCanvas using paint. Its bounds are set directly through
 * layout. onLayout does nothing, so children keep whatever bounds they are given.
 */
package insys.Simples;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

class ExctrWin extends ViewGroup implements Utils {
      
   FrameLayout scrollFrame;
   PopupWindow popup;
   boolean isDialog;
   boolean touchAway;
   Bitmap mBitmap;
   Canvas mCanvas;
   int bg;
   Paint paint;
   ExctrWin prevWin;
   int fontH, lineX, lineY;
   
   boolean inDialog() {
		return (isDialog || (getOwner()!=null && getOwner().isDialog));
   }
	
   ExctrWin getOwner() {
		// When a scroll frame is used, the window sits inside the frame, so the owner is the
		// frame's parent.
		return (ExctrWin)(scrollFrame==null ? getParent() : scrollFrame.getParent());
   }
	
	public ExctrWin(Context cntx, int left, int top, int w, int h) {
		super(cntx);
		SimplesActivity act=(SimplesActivity)cntx;
		
		layout(left, top, left+w, top+h);
		
		setWillNotDraw(false);

		mBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      mCanvas=new Canvas(mBitmap);
      paint=new Paint();
      paint.setColor(Color.WHITE);
      // Text size scales with the shorter screen side, so 480 gives 20 px and 720 gives 30 px.
      paint.setTextSize(Math.min(act.ScreenW, act.ScreenH)*20/480);
      fontH=Math.abs(paint.getFontMetricsInt().ascent);

	}
	
   // Replaces the backing bitmap with one of the new size, keeping the old content
   void resize(int w, int h) {
   	try {
	   	Bitmap nbm=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	   	Canvas ncv=new Canvas(nbm);
	   	ncv.drawBitmap(mBitmap, 0, 0, null);
	   	mBitmap=nbm;
	   	mCanvas=ncv; 
	   	layout(getLeft(), getTop(), getLeft()+w, getTop()+h);
   	} catch (Throwable e) {
   		// If this fails, for example when there is no memory for the new bitmap, the old bitmap
   		// and bounds stay in place.
   		log(e.toString());
   	}
   }
   
   
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}
	
}
