/*
 * Shows a non-cancelable list dialog and reports the tapped entry or Cancel to a ChoiceListener.
 * Every show overload turns its input into two parallel arrays, labels shown and keys returned,
 * and delegates to the array version, which builds a fresh AlertDialog on each call using the
 * title set at that moment. Methods return the instance so setTitle and show can be chained.
 */
package offline.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoiceDialog {
	AlertDialog.Builder adb;
	Context context;
	String title;
	
	public ChoiceDialog(Context c) {
		context= c;
	}
	
	public ChoiceDialog setTitle(String t) {
		title= t;
		return this;
	}
	
	public interface ChoiceListener{
		void onSelect(String key, String label);
		void onCancel();
	}

	public ChoiceDialog show (String[] items, ChoiceListener listener){
		this.show(items, items, listener);
		
		return this;
	}

	
	
	public ChoiceDialog(Context c, String title) {
		context= c;
		this.title= title;
		
	}
	
	/**
	 * Taps are resolved by index into both arrays: with items {"Red","Blue"} and keys {"r","b"},
	 * tapping Blue calls onSelect("b","Blue"); keyList therefore needs at least as many entries as
	 * itemList.
	 */
	public ChoiceDialog show (final String[] itemList, final String[] keyList, final ChoiceListener listener) {

		adb= new AlertDialog.Builder(context);
		adb.setCancelable(false);
		adb.setItems(itemList, new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onSelect(keyList[which], itemList[which]);
			}
		});

		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onCancel();
			}
		});
		
		adb.setTitle(title);
		AlertDialog ad=  adb.create();
		ad.show();
		return this;
	}
	
	public ChoiceDialog show (HashMap map,final ChoiceListener listener) {


		String[] keyList= new String[map.size()];
		String[] itemList= new String[map.size()];
		int i=0;
		// One counter fills both arrays so each label stays beside its key; the order follows the
		// HashMap key set, not insertion order.
		for (Object o:map.keySet()) {
			keyList[i]=o.toString();
			itemList[i]=map.get(o).toString();
			i++;
		}
		show(itemList, keyList, listener);

		return this;
	}

	public ChoiceDialog show (ArrayList<String> list, ChoiceListener listener) {
		String[] itemList= new String[list.size()];

		itemList= list.toArray(itemList);

		show(itemList, itemList, listener);

		return this;


	}
	
	
	public ChoiceDialog show (ArrayList<String> list, ArrayList<String> keyList,
			ChoiceListener listener) {

		String[] strKeyList= new String[keyList.size()];
		String[] strItemList= new String[list.size()];
		
		strItemList= list.toArray(strItemList);
		
		strKeyList= keyList.toArray(strKeyList);

		show(strItemList, strKeyList, listener);
		
		return this;
		
		
	}
	

}
