/*
 * Binds the configuration controls to the shared widget state held in DayInfo. Each listener
 * writes straight into that same DayInfo and redraws the preview, while the widget's own
 * DisplaySettings are kept aside until apply(). start() must run first: it snapshots the look for
 * cancel(), finds or makes the settings, fills the controls, and starts either the location list
 * or the preview. The activity forwards colour picker results to onColorSelected.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;

/**
 * Edits the widgets' look (background and text colours, background alpha, icon set, rounded
 * corners) in the controls of widget_configuration_layout, which the activity has in its views;
 * for a placed widget also its location and buttons. The look changes at once; apply() keeps the
 * widget's settings and tells that they changed, cancel() puts the look back. In preview mode a
 * widget of the layout type is drawn below the controls instead of the location list.
 */
public class WidgetConfigurator {
	private static final int DIALOG_BACKGROUND_COLOR = 1;
	private static final int DIALOG_TEXT_COLOR = 2;
	private final FragmentActivity activity;
	private boolean previewMode;
	/**
	 * Defaults to 3, the forecast kind: startPreview builds a forecast controller for 3 and a
	 * clock controller for any other value.
	 */
	private int layoutType = 3;
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private DisplaySettings settings;
	/**
	 * A copy of the look as it was at start(); cancel() puts it back.
	 */
	private final DayInfo startLook = new DayInfo();
	private WidgetController preview;
	private ViewGroup previewBox;
	private RadioGroup locationGroup;
	private CheckBox buttonsBox;

	public WidgetConfigurator(FragmentActivity activity) {
		this.activity = activity;
	}

	public void setPreviewMode(boolean value) {
		previewMode = value;
	}

	public void setLayoutType(int value) {
		layoutType = value;
	}

	public void setWidgetId(int value) {
		widgetId = value;
	}

	public void start() {
		// The listeners below capture this object, so every change lands in the shared state
		// before apply() is called.
		final DayInfo state = getState();
		startLook.setLook(state);
		settings = state.getDisplaySettings(widgetId);
		// New settings are not added to DayInfo here; apply() adds them only when the user
		// confirms.
		if (settings == null) settings = new DisplaySettings(widgetId, layoutType);

		activity.findViewById(R.id.background_color_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colour is read when the button is clicked, so the picker opens on the
				// current value rather than the value at start().
				showColorPicker(DIALOG_BACKGROUND_COLOR, state.backgroundColor);
			}
		});
		activity.findViewById(R.id.text_color_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker(DIALOG_TEXT_COLOR, state.textColor);
			}
		});
		SeekBar alphaBar = (SeekBar) activity.findViewById(R.id.alpha_bar);
		// The alpha, 0 to 1, maps onto progress 0 to 100, so 0.35 shows as 35; the listener
		// divides by 100 to map it back.
		alphaBar.setProgress(Math.round(state.getBackgroundAlpha() * 100));
		alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				state.setBackgroundAlpha(progress / 100f);
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		CheckBox roundedBox = (CheckBox) activity.findViewById(R.id.rounded_corners_box);
		roundedBox.setChecked(state.roundedCorners);
		roundedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				state.roundedCorners = isChecked;
				updatePreview();
			}
		});
		RadioGroup iconSetGroup = (RadioGroup) activity.findViewById(R.id.icon_set_group);
		// Only the name "mono" ticks the mono button; any other name ticks colour, which matches
		// getIconBaseId falling back to the first set.
		iconSetGroup.check(WeatherIconUtils.ICON_SETS[1].equals(state.getIconSet()) ? R.id.icon_set_mono : R.id.icon_set_color);
		iconSetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				state.setIconSet(WeatherIconUtils.ICON_SETS[checkedId == R.id.icon_set_mono ? 1 : 0]);
				updatePreview();
			}
		});

		buttonsBox = (CheckBox) activity.findViewById(R.id.buttons_box);
		buttonsBox.setChecked(settings.isButtonsVisible());
		locationGroup = (RadioGroup) activity.findViewById(R.id.location_group);
		previewBox = (ViewGroup) activity.findViewById(R.id.widget_preview);
		int widgetSectionVisibility = previewMode ? View.GONE : View.VISIBLE;
		buttonsBox.setVisibility(widgetSectionVisibility);
		activity.findViewById(R.id.location_section).setVisibility(widgetSectionVisibility);
		previewBox.setVisibility(previewMode ? View.VISIBLE : View.GONE);
		if (previewMode) {
			startPreview();
		} else {
			fillLocations();
		}
	}

	/**
	 * Keeps the widget's location and buttons, and tells that the widgets' settings changed.
	 */
	public void apply() {
		DayInfo state = getState();
		if (!previewMode) {
			// The widget may have got its settings since start() (the launcher's first update).
			DisplaySettings known = state.getDisplaySettings(widgetId);
			if (known != null) settings = known;
			// With no button checked the id is -1, no view is found, and the location stays as it
			// was.
			View checked = locationGroup.findViewById(locationGroup.getCheckedRadioButtonId());
			if (checked != null) settings.locationId = (String) checked.getTag();
			settings.buttonsVisible = buttonsBox.isChecked();
			// Known settings were changed in place, so state.apply() reports them. New settings
			// are handed to add() instead, and apply() is skipped for them.
			if (known == null) {
				state.add(settings);
				return;
			}
		}
		// Preview mode comes straight here, because only the look can have changed.
		state.apply();
	}

	/**
	 * Leaving without apply(): the look goes back to what it was at start().
	 */
	public void cancel() {
		getState().setLook(startLook);
	}

	public void onColorSelected(int dialogId, int color) {
		DayInfo state = getState();
		if (dialogId == DIALOG_BACKGROUND_COLOR) {
			state.backgroundColor = color;
		} else if (dialogId == DIALOG_TEXT_COLOR) {
			state.textColor = color;
			// One picker sets both colours, so the icon colour always follows the text colour.
			state.iconColor = color;
		}
		updatePreview();
	}

	private DayInfo getState() {
		return Host.getInstance().getModel().getWidgetItems();
	}

	private void showColorPicker(int dialogId, int color) {
		ColorPickerDialog.newBuilder().setDialogId(dialogId).setColor(color).show(activity);
	}

	private void fillLocations() {
		List<String> ids = new ArrayList<>();
		ids.add(Location.ID_HOME);
		// Home comes first, then the recent locations in the manager's order, with repeats and
		// home skipped; recent [A, home, A] gives [home, A].
		for (String id : Host.getInstance().getModel().getLocationManager().getRecentLocations()) {
			if (!ids.contains(id)) ids.add(id);
		}
		for (String id : ids) {
			RadioButton button = new RadioButton(activity);
			button.setId(View.generateViewId());
			button.setTag(id);
			button.setText(formatLocation(id));
			locationGroup.addView(button);
			// If no id matches the saved location, no button is checked, and apply() keeps the
			// location.
			if (RsUtil.equal(id, settings.locationId)) locationGroup.check(button.getId());
		}
	}

	private String formatLocation(String id) {
		if (Location.ID_HOME.equals(id)) return RsLocale.get("Home");
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// A location without info is listed by its raw id.
		return info != null ? info.formatTitle() : id;
	}

	private void startPreview() {
		// The preview shares these settings but is never started, so its refresh timer stays idle
		// and its redraws come only from moment model changes.
		preview = layoutType == 3 ? new ForecastWidgetController(activity.getApplicationContext(), settings) : new ClockWidgetController(activity.getApplicationContext(), settings);
		final EventListener previewListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				updatePreview();
			}
		};
		preview.getWidgetModel().getMomentModel().onChange.add(previewListener);
		// When the activity is destroyed, the listener is removed and the controller is disposed,
		// so the moment model no longer calls into a dead preview.
		activity.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event != Lifecycle.Event.ON_DESTROY) return;
				preview.getWidgetModel().getMomentModel().onChange.remove(previewListener);
				preview.dispose();
			}
		});
		updatePreview();
	}

	private void updatePreview() {
		if (preview == null) return;
		// The views are built directly rather than through requestUpdate, because they are shown
		// in this activity and not pushed to a launcher.
		RemoteViews views = preview.createRemoteViews();
		// Without the location's info yet there is nothing to draw.
		if (views == null) return;
		// The old preview is removed first so the box holds a single widget.
		previewBox.removeAllViews();
		// Inflated outside the activity, whose AppCompat views RemoteViews does not take.
		previewBox.addView(views.apply(activity.getApplicationContext(), previewBox));
	}
}
