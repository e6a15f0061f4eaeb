/*
 * Keeps one button per forecast day in a horizontal row, rebuilt lazily. A moment change only
 * invalidates the panel, and the panel's doLayout runs update. update trims or grows the button
 * and date lists, then relabels every button and dims all but the shown day. A tap goes through
 * selectDay, which sets the moment and applies it. dayButtons and days always have the same
 * length, entry for entry.
 */
package yo.app.view.panel;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.ui.Button;
import rs.lib.ui.Container;
import rs.lib.ui.layout.HorizontalLayout;
import yo.app.AppController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * The forecast panel of the HUD: a button for each day of the location's forecast, from today.
 * A tap on a day shows that day (today: live time); the day shown is lit, the others dimmed.
 */
public class ForecastController {
	private static final float DIM_ALPHA = 0.5f;
	private final MomentModel momentModel;
	private final Container row = new Container(new HorizontalLayout());
	private final ArrayList<Button> dayButtons = new ArrayList<>();
	private final ArrayList<Date> days = new ArrayList<>();
	private final Panel panel = new Panel() {
		@Override
		protected void doLayout() {
			// update runs before row.validate so that the row is measured with the current
			// buttons; the panel keeps its width and takes the row's height.
			update();
			row.validate();
			setSize(getWidth(), row.getHeight());
			super.doLayout();
		}
	};
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			panel.invalidate();
		}
	};

	public ForecastController(AppController app) {
		momentModel = app.getModel().getMomentModel();
		panel.name = "forecastPanel";
		row.name = "days";
		panel.addChildAt(row, 0);
		momentModel.onChange.add(momentListener);
	}

	public Panel getView() {
		return panel;
	}

	public Panel getPanel() {
		return panel;
	}

	public void dispose() {
		momentModel.onChange.remove(momentListener);
		panel.dispose();
	}

	private void update() {
		ForecastWeather forecast = momentModel.location.weather.forecast;
		// With no location info the count is 0, so every button is removed and the method returns
		// before any date is read.
		int count = momentModel.location.getInfo() == null ? 0 : forecast.findForecastDayCount();
		// Buttons are removed from the end only, so the index captured by each remaining button's
		// click listener still matches its position.
		while (dayButtons.size() > count) {
			Button button = dayButtons.remove(dayButtons.size() - 1);
			row.removeChild(button);
			button.dispose();
			days.remove(days.size() - 1);
		}
		while (dayButtons.size() < count) {
			// Each button captures its position, not a date; selectDay reads the date from days,
			// which is recomputed on every update.
			final int index = dayButtons.size();
			Button button = new Button();
			button.init();
			button.onClick.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					selectDay(index);
				}
			});
			dayButtons.add(button);
			// This placeholder keeps days as long as dayButtons; the loop below fills it with the
			// real date.
			days.add(null);
			row.addChild(button);
		}
		if (count == 0) return;
		Date today = forecast.createTodayDate();
		Date shown = momentModel.moment.getLocalTime();
		for (int i = 0; i < count; i++) {
			Date day = TimeUtils.copyDate(today);
			// Date rolls over past the month's end, so today being January 30 with i = 3 gives
			// setDate(33), which is February 2.
			day.setDate(day.getDate() + i);
			days.set(i, day);
			Button button = dayButtons.get(i);
			button.name = "day" + i;
			String weekday = DateNames.getWeekdayNames().get(day.getDay());
			// The weekday is cut to at most three characters, so Wednesday the 5th reads "Wed 5".
			button.setText(weekday.substring(0, Math.min(3, weekday.length())) + " " + day.getDate());
			button.setAlpha(TimeUtils.daysBetween(shown, day) == 0 ? 1 : DIM_ALPHA);
		}
		row.invalidate();
	}

	private void selectDay(int index) {
		Moment moment = momentModel.moment;
		// Index 0 is today, so it returns to live time instead of fixing a local day.
		if (index == 0) moment.setLive();
		else moment.setLocalDay(days.get(index));
		moment.apply();
	}
}
