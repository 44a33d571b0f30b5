/*
 * An editable single-line text field paired with a Spinner drop-down, where picking a list item
 * copies that item's text into the field. The constructor builds both views and styles the text
 * from the owner window's paint. init must be called next to add the spinner to the owner window
 * and fill it from the list. layout keeps the spinner just right of the field.
 */
package insys.Simples;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

class ComboBox2 extends EditText implements Utils {
   
	Spinner dropDown;
	
   	public ComboBox2(Context cntx, ExctrWin ownerWin, List<String> lst) {
   		super(cntx);
   		dropDown = new Spinner(cntx);
   		this.setSingleLine();
   		this.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   		// Text colour and pixel size follow the owner window's paint, so the field matches the
   		// text drawn in that window.
   		this.setTextColor(ownerWin.paint.getColor());
   		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, ownerWin.paint.getTextSize());
        
   		final BitmapDrawable bdCB=new BitmapDrawable(SimplesDir+"combo_btn.png");
   		dropDown.setBackgroundDrawable(bdCB);
   		
   		dropDown.setVisibility(View.VISIBLE);
   		this.setFocusable(true);

   	}
   	
   	public void init(final Context cntx, ExctrWin ownerWin, List<String> lst) {
   		
   		// The spinner is added as a sibling in the owner window, not as a child of this field.
   		ownerWin.addView(dropDown);
   		   	
   		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(cntx, 
            android.R.layout.simple_dropdown_item_1line, lst);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropDown.setAdapter(adapter);
        dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View v, int pos,long id) {
        		log("CB IS="+dropDown.getSelectedItem().toString()+" pos="+pos);
        		setText(dropDown.getSelectedItem().toString());
        	}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				log("NS="+dropDown.getSelectedItem());
			}
        });
   	}
   	
   	// The drop-down button sits to the right of the edit field, half as wide as it is high
   	@Override
   	public void layout(int l, int t, int r, int b) {
   		super.layout(l, t, r, b);
   		// For example, l=0, t=10, r=200, b=50 places the spinner from x 200 to 220 and from y 10
   		// to 50.
   		dropDown.layout(r, t, (b-t)/2+r, b);
   	}
   	
}
