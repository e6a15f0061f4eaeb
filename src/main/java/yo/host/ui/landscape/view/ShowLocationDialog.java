/*
 * Builds a single-choice dialog with two options, the city name at index 0 and everywhere at index
 * 1, and keeps the chosen index in selectedIndex. Picking a row or pressing OK dispatches
 * changeEvent, runs the optional callback and dismisses the dialog. selectionChanged tells
 * listeners whether the choice differs from the one the dialog opened with, and OK always reports
 * a change.
 */
package yo.host.ui.landscape.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.ui.CheckedProperty;

import yo.app.R;

public class ShowLocationDialog {
	public String cityName;
	public Signal changeEvent = new Signal();
	/**
	 * Starts at 0, so the first show opens with the city option checked; isCityOnly and
	 * isEverywhere read this index.
	 */
	public int selectedIndex = 0;
	public boolean selectionChanged;
	
	public ShowLocationDialog (String cityName) {
		this.cityName = cityName;
	}

	public AlertDialog show(final Activity activity, final Runnable onResult) {
		return createDialog(activity, selectedIndex, onResult);
	}
	
	public AlertDialog createDialog(final Activity activity, final int selected, final Runnable onResult) {
		// Each dialog starts from the passed index with no change recorded, overwriting values
		// left by an earlier dialog.
		selectedIndex = selected;
		selectionChanged = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(RsLocale.get("Where to show the landscape?"));
		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.binding_dialog_layout, null, false);
		
		ListView listView = (ListView)layout.findViewById(R.id.list);
		
		List<CheckedProperty> list = new ArrayList<CheckedProperty>();
		
		CharSequence[] options = getOptions();

		for (int i = 0; i < options.length; i++) {
			CheckedProperty item = new CheckedProperty(Integer.toString(i), options[i].toString());
			list.add(item);
			// Only the second option, everywhere, carries a summary line.
			if (i == 1) {
				item.summary = RsLocale.get("Keep the landscape while moving between cities");
			}
			item.checked = i == selectedIndex;
		}
		
		ArrayAdapter<CheckedProperty> arrayAdapter = new ArrayAdapter<CheckedProperty>(activity, R.layout.checked_property_view_layout, list) {

			@NonNull
			@Override
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				// Views are reused when given, so padding, text and check state are set again on
				// every bind.
				if(convertView == null)
					convertView = inflater.inflate(R.layout.checked_property_view_layout, parent, false);
				
				int leftPadding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin); 
				int right = activity.getResources().getDimensionPixelSize(R.dimen.triple_content_margin); 
				int topBottom = activity.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
				convertView.setPadding(leftPadding, topBottom, right, topBottom);
				CheckedProperty item = getItem(position);
				TextView titleView = (TextView)convertView.findViewById(R.id.title);
				titleView.setText(item.title);
				
				String summary = item.summary != null ? item.summary : "";
				TextView summaryView = (TextView)convertView.findViewById(R.id.summary);
				summaryView.setText(Html.fromHtml(summary));
		
				// Tested on the raw summary, so a null or empty summary hides the line instead of
				// showing blank text.
				summaryView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);
				
				RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.radio);
				radioButton.setChecked(item.checked);
				// The radio button takes no clicks or focus, so a tap anywhere on the row reaches
				// the list's item listener.
				radioButton.setClickable(false);
				radioButton.setFocusable(false);
				
				convertView.setTag(item);
				return convertView;
			}
			
		};

		listView.setAdapter(arrayAdapter);
		Button button = (Button)layout.findViewById(R.id.button);
		button.setText(RsLocale.get("OK"));
		builder.setView(layout);
		
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
				// Compared with the index the dialog opened with, not the current field; for
				// example, opening at 0 and tapping row 0 leaves selectionChanged false.
				selectionChanged = selected != index;
				selectedIndex = index;
				changeEvent.dispatch(null);
				if (onResult != null) {
					onResult.run();
				}
				dialog.dismiss();
				
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// OK keeps the current index but always marks a change, so listeners act even when
				// the checked option is unchanged.
				selectionChanged = true;
				changeEvent.dispatch(null);
				if (onResult != null) {
					onResult.run();
				}
				dialog.dismiss();
			}
		});
		
		return dialog;
	}

	public CharSequence[] getOptions() {
		return new CharSequence[] {
				cityName,
				RsLocale.get("Everywhere I go")};
	}
	
	public boolean isCityOnly () {
		return selectedIndex == 0;
	}
	
	public boolean isEverywhere () {
		return selectedIndex == 1;
	}
}
