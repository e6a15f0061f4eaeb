/*
 * Chains at most two subtasks, one at a time: an info download when the resolved id has no info in
 * LocationInfoCollection yet, then the landscape select. runStep keeps the running subtask in
 * myStep, so doFinish can cancel it when this task ends early.
 */
package yo.host.control;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;

/**
 * Selects a location on the landscape stage: downloads its info when it is not known yet, makes
 * it the location of the stage's model (whose weather then loads) and loads its landscape onto
 * the stage. A failed step finishes the task with its error.
 */
public class LocationSelectTask extends Task {
	private final YoStage myStage;
	private final String myLocationId;
	private Task myStep;

	public LocationSelectTask(YoStage stage, String locationId) {
		myStage = stage;
		myLocationId = locationId;
		setName("LocationSelectTask, locationId=" + locationId);
	}

	public String getLocationId() {
		return myLocationId;
	}

	@Override
	protected void doStart() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String resolvedId = lm.resolveId(myLocationId);
		// The lookup uses the resolved id, but selectLocation sets the unresolved id on the
		// stage's location.
		if (LocationInfoCollection.geti().get(resolvedId) != null) {
			selectLocation();
			return;
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
		request.clientItem = "locationSelect";
		runStep(new LocationInfoDownloadTask(request, lm), new Runnable() {
			@Override
			public void run() {
				selectLocation();
			}
		});
	}

	private void selectLocation() {
		Location location = myStage.getModel().getLocation();
		location.setId(myLocationId);
		location.weather.reload(false);
		String landscapeId = Host.getInstance().getModel().getLandscapeId(myLocationId);
		runStep(new YoStageLandscapeSelectTask(myStage, landscapeId), new Runnable() {
			@Override
			public void run() {
				done();
			}
		});
	}

	private void runStep(final Task step, final Runnable next) {
		myStep = step;
		step.onFinishCallback = new FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				myStep = null;
				// A step that finishes after this task has already finished (for example when
				// doFinish cancels it) is ignored, so this task is not finished a second time.
				if (isFinished()) return;
				// An error wins over cancellation, and a cancelled step cancels this task; only a
				// successful step moves on to next.
				if (step.getError() != null) errorFinish(step.getError());
				else if (step.isCancelled()) cancel();
				else next.run();
			}
		};
		step.start();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (myStep != null && !myStep.isFinished()) myStep.cancel();
		myStep = null;
	}
}
