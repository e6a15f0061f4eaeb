/*
 * Adapts label/value pairs to an Android list: ArrayAdapter takes each row's text from an
 * element's toString, so rows show the Item label, while value stays with the item for the caller.
 * The two constructors differ only in taking an array or a List.
 */
package yo.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<ItemAdapter.Item> {
	
		public static class Item {
			public String label;
			public String value;
			
			public Item(String label, String value) {
				this.label = label;
				this.value = value;
			}

			/**
			 * Row text comes from here, so changing it changes what every row displays.
			 */
			@Override
			public String toString() {
				return label;
			}
		}
		
		public ItemAdapter (Context context, int resource, int textViewResourceId, Item[] items) {
			
			super(context, resource, textViewResourceId, items);
				
		}
			
		public ItemAdapter (Context context, int resource, int textViewResourceId, List<Item> items) {
			
			super(context, resource, textViewResourceId, items);
		}

	}
