/*
 * An ImageButton that keeps a click address and the activity's SubProg flag, both copied when it
 * is constructed.
 */
package insys.Simples;

import android.content.Context;
import android.widget.ImageButton;

class ExctrImageButton extends ImageButton {

	int clickAddr;
	boolean subProg;
	
	public ExctrImageButton(Context cntx, int addr) {
		super(cntx);
		clickAddr=addr;
		subProg=((SimplesActivity)cntx).Exec.SubProg;
	}
	
}
