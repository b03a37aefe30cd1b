/*
 * Shows a list of country flags and returns the chosen one to the caller: tapping a row loads that
 * flag's drawable as a Bitmap, puts it in the result Intent under "data" with RESULT_OK and closes
 * the screen.
 */
package com.blogspot.renrelio.Utility;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blogspot.renrelio.imnodisturb.R;
import unnamed.NationFlagAdapter;

public class IMNationSelectDlg extends ListActivity implements AdapterView.OnItemClickListener{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nation_flag_dlg);
        setTitle("Choose your country.");
    	
        ListView list = getListView();
	    NationFlagAdapter adapter = new NationFlagAdapter(this);
	    list.setAdapter(adapter);
    	list.setItemsCanFocus(true);
    	list.setOnItemClickListener(this);
    }
    
    static public Bitmap loadFlagBitmap(Context context, int resId){
        // The resource must be a bitmap drawable, since the cast to BitmapDrawable fails for any
        // other kind.
        return ((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The row position is used directly as an index into NationFlagAdapter.flagIds.
		intent.putExtra("data", loadFlagBitmap(this, NationFlagAdapter.flagIds[position]));
		setResult(RESULT_OK, intent);
		finish();
	}
}
