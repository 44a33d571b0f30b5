/*
 * An ArrayAdapter that keeps its own reference to the given list and builds a new TextView on each
 * getView call to show the element's toString. It shows a Toast when constructed and again on
 * every getView call.
 */
package insys.Simples;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

class MyArrayAdapter <T> extends ArrayAdapter<T>
{
    List<T> list;

    public MyArrayAdapter(  Context context, int resource, List<T> list  )
    {
        super( context, resource, list );
        Toast.makeText( getContext(), "MyArrayAdapter", Toast.LENGTH_LONG ).show();
        this.list = list;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        Toast.makeText( getContext(), "MyArrayAdapter getView", Toast.LENGTH_LONG ).show();

        // convertView is never reused, and a null list element makes toString throw.
        TextView textView = new TextView( getContext() );
        textView.setText( list.get( position ).toString() );
        return textView;
    }

}
