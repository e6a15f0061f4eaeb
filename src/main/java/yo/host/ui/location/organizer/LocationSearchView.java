/*
 * An inflated panel that turns the user's edits and taps into signal dispatches and shows whatever
 * rows and status it is given; it makes no requests of its own. initialize must run after
 * inflation, because it looks up the child views, wires their listeners and applies the voice
 * flags. The rows are kept in a private copy that the inner adapter reads. The adapter also raises
 * the per-row signals and removes a recent row from that copy itself. Progress, message and error
 * share one status area, driven by setState, showMessage and showError.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.lib.model.location.LocationUtil;

/**
 * The location search panel (layout location_search_view): a search field with back, voice and
 * clear buttons, a progress, message and error line, and the list of rows (recents, Home,
 * suggestions). It tells what the user does through its signals; LocationSearchController fills
 * it.
 */
public class LocationSearchView extends LinearLayout {
	/**
	 * onSelectCurrent comes from the back button, onCloseRequest from the clear button when the
	 * field is empty, and onSelectId from the keyboard's search action on a typed id.
	 */
	public Signal onSelectCurrent = new Signal();
	public Signal onTextChange = new Signal();
	public Signal onCloseRequest = new Signal();
	public Signal onRetry = new Signal();
	public Signal onItemSelect = new Signal();
	public Signal onFavorite = new Signal();
	public Signal onClear = new Signal();
	public Signal onInfo = new Signal();
	public Signal onDetectHome = new Signal();
	public Signal onRemoveRecent = new Signal();
	public Signal onSelectId = new Signal();

	/**
	 * Set by initialize; until it runs, the view fields below are null.
	 */
	private boolean initialized;
	/**
	 * The voice button shows only when showVoice has been called and speech is also enabled.
	 */
	private boolean voiceShown;
	private boolean voiceEnabled;
	/**
	 * A copy of the rows last given; the adapter reads it and the remove button edits it.
	 */
	private List<Item> items = new ArrayList<>();
	private EditText textView;
	private View voiceButton;
	private View progressView;
	private TextView messageView;
	private View errorSection;
	private TextView errorTextView;
	private ListView listView;
	private final ItemAdapter adapter = new ItemAdapter();

	public LocationSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void initialize() {
		initialized = true;
		textView = (EditText) findViewById(R.id.search_text);
		textView.setHint(RsLocale.get("Search"));
		voiceButton = findViewById(R.id.voice_button);
		progressView = findViewById(R.id.search_progress);
		messageView = (TextView) findViewById(R.id.search_message);
		errorSection = findViewById(R.id.error_section);
		errorTextView = (TextView) findViewById(R.id.error_text);
		Button retryButton = (Button) findViewById(R.id.retry_button);
		retryButton.setText(RsLocale.get("Retry"));
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Dispatched on every change, whether typed or set from code.
				onTextChange.dispatch(new TextChangeEvent(s.toString()));
			}
		});
		// an id typed (e.g. "2640729" or "gn:2640729") and sent selects that location
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String text = textView.getText().toString().trim();
				String id = LocationUtil.normalizeId(text);
				// Returning false leaves any other action, or text that is not an id, to the
				// editor's default handling.
				if (actionId != EditorInfo.IME_ACTION_SEARCH || id == null || !id.matches("gn:\\d+")) return false;
				onSelectId.dispatch(new SelectIdEvent(id));
				return true;
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectCurrent.dispatch(null);
			}
		});
		findViewById(R.id.clear_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On an empty field the clear button asks to close the panel. Otherwise onClear
				// goes out first, and the clearing then sends a text change with an empty string.
				if (textView.getText().length() == 0) {
					onCloseRequest.dispatch(null);
					return;
				}
				onClear.dispatch(null);
				textView.setText("");
			}
		});
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRetry.dispatch(null);
			}
		});
		voiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the main screen's fragment asks for the speech and puts its result into the field
				Fragment fragment = ((Activity) getContext()).getFragmentManager().findFragmentById(android.R.id.content);
				// When the content fragment is not a MainFragment, the tap does nothing.
				if (fragment instanceof MainFragment) ((MainFragment) fragment).startSpeechRecognition();
			}
		});
		// Applies any voice flags that were set before initialize ran.
		updateVoice();
	}

	/**
	 * Shows the panel with the field focused, emptied when reset.
	 */
	public void open(boolean reset) {
		// A field that is already empty is left alone, so no text change is sent for it.
		if (reset && textView.getText().length() != 0) textView.setText("");
		textView.requestFocus();
	}

	public void close() {
		textView.clearFocus();
		// Also hides the soft keyboard, which clearing focus alone does not do.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}

	/**
	 * Sets the text of the field; the change is told on onTextChange at once.
	 */
	public void setText(String text) {
		textView.setText(text);
		// Moves the cursor after the last character.
		textView.setSelection(textView.getText().length());
	}

	public void showVoice() {
		voiceShown = true;
		updateVoice();
	}

	/**
	 * Whether speech recognition can be had here; without it the voice button stays hidden.
	 */
	public void setVoiceEnabled(boolean value) {
		voiceEnabled = value;
		updateVoice();
	}

	public boolean isVoiceVisible() {
		// Reads the button's real visibility, so this is false until both voice flags allow it.
		return voiceButton.getVisibility() == VISIBLE;
	}

	private void updateVoice() {
		// The null check lets the voice flags be set before initialize; they are applied once it
		// runs.
		if (voiceButton != null) voiceButton.setVisibility(voiceShown && voiceEnabled ? VISIBLE : GONE);
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Shows the rows, from the top of the list when scrollToTop.
	 */
	public void setItems(List<Item> items, boolean scrollToTop) {
		// The list is copied, so the remove button never changes the caller's list.
		this.items = new ArrayList<>(items);
		adapter.notifyDataSetChanged();
		if (scrollToTop) listView.setSelection(0);
	}

	public void replaceItems(List<Item> items) {
		this.items = new ArrayList<>(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Redraws every row, whatever the index.
	 */
	public void updateItem(int index) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Tells of a row moved; the rows given to replaceItems already hold it at its new place.
	 */
	public void moveItem(int from, int to) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 0: normal, 1: in progress.
	 */
	public void setState(int state) {
		// Every state hides the error section. State 1 also hides the message, while state 0
		// leaves the message as it was.
		progressView.setVisibility(state == 1 ? VISIBLE : GONE);
		errorSection.setVisibility(GONE);
		if (state == 1) clearMessage();
	}

	public void showMessage(String text) {
		messageView.setText(text);
		messageView.setVisibility(VISIBLE);
	}

	public void clearMessage() {
		messageView.setVisibility(GONE);
	}

	public void showError(String text) {
		// The error replaces the progress, so the retry button shows on its own.
		progressView.setVisibility(GONE);
		errorTextView.setText(text);
		errorSection.setVisibility(VISIBLE);
	}

	/**
	 * A row of the list.
	 */
	public static class Item {
		/**
		 * The row's place in the list that built it.
		 */
		public int index;
		public String title;
		public String subtitle;
		public String name;
		public String locationId;
		/**
		 * Shown as the second line only when subtitle is null.
		 */
		public String hint;
		/**
		 * 0 means the row has no icon.
		 */
		public int iconId;
		public boolean isHome;
		public boolean isFavorite;
		public boolean isRecent;
		/**
		 * While true, the row shows a progress in place of its icon.
		 */
		public boolean inProgress;
		public boolean isHighlighted;
		public boolean actionVisible;
		public boolean isRemovable;

		@Override
		public String toString() {
			return "Item[" + locationId + ", " + title + "]";
		}
	}

	public static class TextChangeEvent extends Event {
		public final String text;

		public TextChangeEvent(String text) {
			super("textChange");
			this.text = text;
		}
	}

	public static class SelectEvent extends Event {
		public final Item item;

		public SelectEvent(Item item) {
			super("select");
			this.item = item;
		}
	}

	public static class FavoriteEvent extends Event {
		public final Item item;

		public FavoriteEvent(Item item) {
			super("favorite");
			this.item = item;
		}
	}

	public static class InfoEvent extends Event {
		public final Item item;

		public InfoEvent(Item item) {
			super("info");
			this.item = item;
		}
	}

	public static class SelectIdEvent extends Event {
		public final String locationId;

		public SelectIdEvent(String locationId) {
			super("selectId");
			this.locationId = locationId;
		}
	}

	public static class RemoveEvent extends Event {
		/**
		 * The row's position in the list at the moment of the tap.
		 */
		public final int position;

		public RemoveEvent(int position) {
			super("remove");
			this.position = position;
		}
	}

	/**
	 * A row: the icon (the star of a recent, the detect mark of Home) toggles, the action button
	 * detects Home or opens the location's properties, the cross removes a recent, the rest
	 * selects.
	 */
	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift when a row is removed.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Row views are recycled, so every field and listener below is set again for the
			// current item.
			if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.location_search_item, parent, false);
			final Item item = items.get(position);
			((TextView) view.findViewById(R.id.title)).setText(item.title);
			TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
			String line = item.subtitle != null ? item.subtitle : item.hint;
			subtitle.setText(line);
			// The second line is hidden when neither subtitle nor hint has any text.
			subtitle.setVisibility(line == null || line.isEmpty() ? GONE : VISIBLE);
			// Highlighted rows get a tinted background; 0 clears any tint left over from a reused
			// view.
			view.setBackgroundColor(item.isHighlighted ? 0x33ffcc00 : 0);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// The icon shows only with a non-zero iconId and no progress running.
			icon.setVisibility(item.iconId != 0 && !item.inProgress ? VISIBLE : GONE);
			if (item.iconId != 0) icon.setImageResource(item.iconId);
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFavorite.dispatch(new FavoriteEvent(item));
					// The rows are redrawn after the listeners have run, so any change they made
					// to the item shows.
					adapter.notifyDataSetChanged();
				}
			});
			view.findViewById(R.id.item_progress).setVisibility(item.inProgress ? VISIBLE : GONE);
			Button action = (Button) view.findViewById(R.id.action_button);
			action.setVisibility(item.actionVisible ? VISIBLE : GONE);
			// Home rows offer Detect, and all other rows offer Info.
			action.setText(RsLocale.get(item.isHome ? "Detect" : "Info"));
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.isHome) onDetectHome.dispatch(null);
					else onInfo.dispatch(new InfoEvent(item));
				}
			});
			View remove = view.findViewById(R.id.remove_button);
			remove.setVisibility(item.isRemovable ? VISIBLE : GONE);
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Listeners get the position before the row is dropped from the local copy and
					// the list is redrawn.
					onRemoveRecent.dispatch(new RemoveEvent(position));
					items.remove(position);
					notifyDataSetChanged();
				}
			});
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere else on the row selects it.
					onItemSelect.dispatch(new SelectEvent(item));
				}
			});
			return view;
		}
	}
}
