/*
 * A horizontal LinearLayout that fills its parent on a red background and holds one full-width
 * Button, whose label is the combo's text; getText and setText read and write that label.
 */
package insys.Simples;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

class ComboBox extends LinearLayout implements Utils {
   
   private Button btn;
   
	public ComboBox(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		createChildControls(context);
	}
	
	public ComboBox(Context context) {
		super(context);
		
		createChildControls(context);
	}
	
	/**
	 * Both constructors call this, so btn exists before getText or setText can use it.
	 */
	private void createChildControls(Context context) {
		log("Combo createChildControls");
		
	   setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		setBackgroundColor(Color.RED);
		btn=new Button(context);
		btn.setText("Test");
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(btn);
	}
	public String getText() {
		return btn.getText().toString();
	}
	public void setText(String text) {
		btn.setText(text);
	}
}
