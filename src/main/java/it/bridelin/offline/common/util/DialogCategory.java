/*
 * Lets the user pick a category from a single-choice list and returns it under "value" with
 * RESULT_OK, and also manages that list through a context menu. Categories live in the shared
 * preferences as one string under "categories", with a leading ";" and each name followed by ";",
 * e.g. ";home;work;". Adding and editing go through DialogText. startEditCategory records the
 * position and launches it, then onActivityResult reads the typed name back. changeCategory or
 * sortCategories then rewrite the string and reload the adapter. Tapping the last row starts a new
 * category instead of returning a value.
 */
package it.bridelin.offline.common.util;

import app.download.LayoutIds;
import app.download.StringIds;

import offline.net.StringUtils;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.bridelin.offline.common.list.NoteEdit;
import it.bridelin.offline.common.list.OffLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogCategory extends ListActivity {

	private ListView lv;

	/**
	 * List position of the category being edited. startEditCategory sets it, and onActivityResult
	 * reads it to choose between adding (0) and renaming or deleting (above 0) once DialogText
	 * returns.
	 */
	private int position = 0;

	/**
	 * The result is set before finish() so that the calling activity receives the chosen name
	 * under "value" in its onActivityResult.
	 */
	private void returnValue(String res) {
		Intent resData = new Intent();
		resData.putExtra("value", res);
		setResult(RESULT_OK,resData);
		finish();
	}

	/**
	 * A position above 0 opens DialogText prefilled with that category's name under request code
	 * 3. Position 0 opens it empty as a new category under code 2, so the row at position 0 is
	 * never edited this way.
	 */
	private void startEditCategory(int pos){
		this.position = pos;
		ArrayList<String> arrayCategories = NoteEdit.loadCategories(this, true);
		Intent i = new Intent(DialogCategory.this, DialogText.class);
		if (this.position>0){
			Log.d("OffLine", "Edit category pos: "+ this.position + ": " + arrayCategories.get(position));
			i.putExtra(DialogText.extraValue, arrayCategories.get(position));
			i.putExtra(DialogText.extraTitle, "Edit Category");
			startActivityForResult(i,3);
		}else{
			Log.d("OffLine", "New category...");
			i.putExtra(DialogText.extraValue,"");
			i.putExtra(DialogText.extraTitle, "New Category");
			startActivityForResult(i,2);
		}
	}

	/**
	 * Rebuilds the adapter from NoteEdit.loadCategories on each call, so a change to the stored
	 * string shows only after this runs; lv must already be assigned.
	 */
	private void loadCategories(){
		ArrayList<String> arrayCategories = NoteEdit.loadCategories(this, true);
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arrayCategories);
		fileList.setDropDownViewResource(android.R.layout.activity_list_item);
		lv.setAdapter(fileList);
	}

	private void sortCategories(boolean ascending) {

		Log.d("OffLine", "Sort categories, ascending: " + ascending);
		SharedPreferences appData = getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
		String categories = appData.getString("categories",null);
		ArrayList<String> catList = new ArrayList<String>();
		if (categories!=null){
			// StringTokenizer skips the empty pieces between adjacent separators, and blank names
			// are dropped too, so "b;;a" yields just "b" and "a".
			StringTokenizer st = new StringTokenizer(categories,";");
			while (st.hasMoreTokens()){
				String nextCategory = st.nextToken();
				if (!StringUtils.isBlank(nextCategory))
					catList.add(nextCategory);
			}

			// Natural String order is case-sensitive, so "Zoo" sorts before "apple".
			if (ascending){
				Collections.sort(catList);
			}else
				Collections.sort(catList, Collections.reverseOrder());

			// Rebuilds the canonical form with leading and trailing separators: "b;;a" sorted
			// ascending becomes ";a;b;".
			categories = ";";
			Iterator<String> iterator = catList.iterator();
			while(iterator.hasNext()){
				categories = categories + iterator.next() + ";"; 
			}
		}	
		// When nothing was stored, categories is still null here and is written back as null.
		SharedPreferences.Editor appDataEditor = appData.edit();
		appDataEditor.putString("categories", categories);
		appDataEditor.commit();

		loadCategories();
	}




	/**
	 * Adds, renames or deletes one category in the stored string. A null oldCategory means add: a
	 * blank or already present name is ignored, and any other name is appended, so ";home;" plus
	 * "work" gives ";home;work;". Otherwise a blank newCategory deletes oldCategory and a
	 * non-blank one renames it. A blank oldCategory aborts both.
	 */
	private void changeCategory(String newCategory,String oldCategory){

		// Separators are stripped so the new name can't split into two entries: "a;b" is stored as
		// "ab".
		if (newCategory!=null)
			newCategory = newCategory.replace(";","");
		Log.d("OffLine", "Change categoty "+oldCategory + "  to: " +newCategory);
		SharedPreferences appData = getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);

		// Defaults to ";" so the first added name yields ";name;".
		String categories = appData.getString("categories",";");
		Log.d("OffLine", "cats:" + categories);
		if (oldCategory == null ){
			if (StringUtils.isBlank(newCategory))
				return;
			// Matching with a separator on both sides keeps a longer name from counting, e.g.
			// "work" is not found in ";homework;".
			if (categories.indexOf(";"+newCategory+";")>=0)
				return;
			categories = categories + newCategory + ";"; 

		}else{
			if (StringUtils.isBlank(newCategory)){
				if (StringUtils.isBlank(oldCategory))
					return;
				// The prefix fallback covers a stored string without the leading ";": deleting
				// "home" from "home;work;" gives "work;".
				if (categories.indexOf(";"+oldCategory+";")>=0)
					categories = categories.replace(";"+oldCategory+";", ";");
				else
					categories = categories.replaceFirst("^" + Pattern.quote(oldCategory+";"), "");
			}
			else{
				if (StringUtils.isBlank(oldCategory))
					return;
				// Renaming "home" to "house" turns ";home;work;" into ";house;work;". In the
				// prefix fallback, Pattern.quote and quoteReplacement keep regex characters such
				// as "$" in either name literal.
				if (categories.indexOf(";"+oldCategory+";")>=0)
					categories = categories.replace(";"+oldCategory+";", ";"+newCategory+";");
				else
					categories = categories.replaceFirst("^" + Pattern.quote(oldCategory+";"), Matcher.quoteReplacement(newCategory+";"));
			}
		}	
		SharedPreferences.Editor appDataEditor = appData.edit();
		appDataEditor.putString("categories", categories);
		appDataEditor.commit();

		loadCategories();

	}

	/**
	 * DialogText returns the typed text under "value". Code 2 adds the name only while position is
	 * 0. Code 3 renames or deletes the row at position, reading its old name from the current
	 * adapter before changeCategory reloads it; an empty result deletes that row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}else {


			String newCategory = null;

			switch(requestCode) {
			case (2):
				if (data!=null){
					newCategory = data.getStringExtra("value");
				}
				if (position==0){
					changeCategory(newCategory, null);
				}
				break;
			case (3):
				if (data!=null){
					newCategory = data.getStringExtra("value");
				}
				if (position>0){
					String oldCategory = (String) lv.getAdapter().getItem(position);
					changeCategory(newCategory, oldCategory);
				}
				break;

			}

		}
	} 



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id equals the row position because ArrayAdapter uses positions as item ids. Delete
		// skips position 0 and passes an empty new name, which changeCategory treats as removal.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case Menu.FIRST +3:
			startEditCategory(0);
			return true;
		case Menu.FIRST +1:
			startEditCategory((int)info.id);
			return true;
		case Menu.FIRST +2:
			Log.d("OffLine","Delete: "+ info.id);
			if (info.id>0){
				String oldCategory = (String) lv.getAdapter().getItem((int)info.id);
				changeCategory("", oldCategory);  
			}

			return true;	
		case Menu.FIRST +4:
			sortCategories(true);
			return true;	

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(LayoutIds.category);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// The title extra is optional: a missing bundle or key throws inside the try, and the
		// default title stays.
		try{
			Bundle extras = getIntent().getExtras(); 
			String title = extras.getString("title");
			if (title.length()>0) setTitle(title);
		}catch (Exception e){};

		// lv must be assigned before loadCategories, which sets its adapter.
		lv = getListView();		
		loadCategories();
		registerForContextMenu(lv);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// These ids must match the cases in onContextItemSelected, where FIRST+4 always
				// sorts ascending.
				menu.add(0, Menu.FIRST +1, 0, StringIds.menu_category_modify);
				menu.add(0, Menu.FIRST +2, 0, StringIds.menu_category_remove);
				menu.add(0, Menu.FIRST +4, 0, StringIds.menu_category_sort);
				menu.add(0, Menu.FIRST +3, 0, StringIds.menu_category_new);
			
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("OffLine","Position "+ position);
		// The last row (count - 1) opens the new-category dialog; the text of any other row is
		// returned to the caller.
		if (position==l.getCount()-1){
			startEditCategory(0);
		}else
			returnValue(l.getItemAtPosition(position).toString());
	}

}
