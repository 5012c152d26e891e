/*
 * Shows unit-history entries, each a map of strings, as rows in a list. setData replaces the whole
 * contents. getView builds each row from the keys Name, Description, Value, Date, GameName and
 * PlatformName. Before the date is shown it is rewritten as a medium-length date in the device
 * locale.
 */
package com.seldato.general.units;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.uplaysdklib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UnitHistoryListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context mContext;
	private final LayoutInflater mInflater;

	public UnitHistoryListAdapter(Context context) {
		super(context, R.layout.list_item);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(List<HashMap<String, String>> data) {
		// Clearing first means each call replaces the rows instead of appending to them; a null
		// list leaves the adapter empty.
		clear();
		if (data != null) {
			for (HashMap<String, String> entry : data) {
				add(entry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// A recycled row view is reused as is, because every text field below is overwritten for
		// the new position.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.unithistory_list_item, parent, false);
		}
		else {
			view = convertView;
		}

		HashMap<String, String> item = getItem(position);

		String title = item.get("Name");
		String description = item.get("Description");
		String value = item.get("Value");
		String date = item.get("Date");

		// The timestamp is tried first with a fractional-seconds part; a value without one fails
		// here and is retried with the shorter pattern below.
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		Date dateObj = null;

		try {
			dateObj = curFormater.parse(date);
		}
		catch (ParseException pe) {
			try {
				curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				dateObj = curFormater.parse(date);
			}
			catch (ParseException e) {
			}
		}

		// If neither pattern matches, dateObj stays null and the raw date string is shown
		// unchanged.
		if (dateObj != null) {
			DateFormat postFormater = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			date = postFormater.format(dateObj);
		}

		String gameName = item.get("GameName");
		String platformName = item.get("PlatformName");

		// Java string concatenation turns a missing key into the text "null", so an entry without
		// GameName shows "null - " before the platform.
		String gameTitleString = gameName + " - " + platformName;

		// GAME DATE
		TextView list_item_date = (TextView) view.findViewById(R.id.list_item_date);
		list_item_date.setText(date);

		// UNIT NAME
		TextView list_item_title = (TextView) view.findViewById(R.id.list_item_title);
		list_item_title.setText(title);

		// DESCRIPTION
		TextView list_item_description = (TextView) view.findViewById(R.id.list_item_description);
		list_item_description.setText(description);
		
		// GAME TITLE
		TextView list_item_gameTitle = (TextView) view.findViewById(R.id.list_item_gameTitle);
		list_item_gameTitle.setText(gameTitleString);

		// VALUE
		TextView list_item_value = (TextView) view.findViewById(R.id.list_item_value);
		list_item_value.setText(value);
		
		
		return view;
	}
}
