/*
 * A Button that records a click address and the activity's current SubProg flag when it is
 * created. When the pointer starts hovering, it shows a toast and changes its own label.
 */
package insys.Simples;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class ExctrButton extends Button {

	int clickAddr;
	boolean subProg;
	
	public ExctrButton(Context cntx, int addr) {
		super(cntx);
		clickAddr=addr;
		subProg=((SimplesActivity)cntx).Exec.SubProg;
	}
	
	@Override
	public void onHoverChanged (boolean hovered) {
		if (!hovered) return;
		Toast.makeText(getContext(), "Hovering!", 2).show();
		setText("Hovering");
	}
	
	public void onClick(View v) {
		((Button)v).setText("C2");
	}
	
}
