package yo.lib.stage.model;

import rs.lib.LibConfig;
import rs.lib.color.ColorTransformUtil;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.DayModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What the landscape stage shows: a location at a moment (a MomentModel), its daylight, the sky,
 * the egg hunt (on at Easter) and the frame ticker of the stage. It follows the moment model and
 * sends its changes on onChange as a DataEvent with a YoStageModelDelta.
 */
public class YoStageModel {
	public final Signal onChange = new Signal();
	public final MomentModel momentModel;
	public final Moment moment;
	public final DayModel day;
	public final LightModel light = new LightModel();
	public final EggHuntModel eggHuntModel = new EggHuntModel();
	public final WeatherController weatherController = new WeatherController();
	/**
	 * The frame ticker of the stage the model is shown on.
	 */
	public Ticker ticker;
	private final SkyModel skyModel = new SkyModel();

	public YoStageModel(MomentModel momentModel) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		day = momentModel.day;
		momentModel.onChange.add(momentListener);
		// The first update counts as a full change; its dispatch reaches no listener yet, since
		// onChange was just made.
		update(null);
	}

	public void dispose() {
		// Without this the moment model keeps calling update() on this model.
		momentModel.onChange.remove(momentListener);
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public DayModel getDay() {
		return day;
	}

	public SkyModel getSkyModel() {
		return skyModel;
	}

	/**
	 * Whether playful extras (the egg hunt) are shown; not in kiosk mode.
	 */
	public boolean haveFun() {
		return !LibConfig.kioskMode;
	}

	public void findColorTransform(float[] ct, float distance) {
		findColorTransform(ct, distance, null);
	}

	/**
	 * The colour transform of a thing at the distance (metres) in the present light: darkened by
	 * the night and faded into the air with distance. Kind "light" is a lamp, which the night does
	 * not darken; "snow" keeps more of its brightness.
	 */
	public void findColorTransform(float[] ct, float distance, String kind) {
		float b = light.getBrightness();
		if ("light".equals(kind)) b = 1;
		else if ("snow".equals(kind)) b = (float) Math.sqrt(b);
		// 0 m gives no haze, 20000 m gives 0.5, and it nears 1 far away.
		float haze = distance / (distance + 20000);
		ColorTransformUtil.identity(ct);
		// Multipliers shrink as haze grows while the offsets grow, so far things fade to a flat
		// tone; at brightness 1 and 20000 m, 0.5 and 100.
		ct[0] = ct[6] = ct[12] = b * (1 - haze);
		// The offsets use the real light even for "light" and "snow" kinds.
		ct[4] = ct[9] = ct[14] = 200 * light.getBrightness() * haze;
	}

	private void update(MomentModelDelta md) {
		YoStageModelDelta delta = new YoStageModelDelta();
		delta.momentModelDelta = md;
		delta.all = md == null || md.all;
		// Light is recomputed on a full change, a moment change or a new location.
		delta.light = delta.all || md.moment || md.location != null;
		delta.day = delta.all || md.day;
		if (delta.light) light.update(momentModel);
		if (delta.day) eggHuntModel.setEnabled(day.isNotableDate(DayModel.NOTABLE_DATE_EASTER));
		onChange.dispatch(new DataEvent("change", delta));
	}

	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The moment model's events carry a MomentModelDelta as data; any other event fails
			// the cast.
			update((MomentModelDelta) ((DataEvent) e).data);
		}
	};
}
