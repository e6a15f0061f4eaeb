package yo.lib.stage.landscape;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import rs.lib.atlas.AtlasLoadTask;
import rs.lib.atlas.TextureAtlas;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.Rectangle;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A landscape on a stage: its content (display tree) and the parts of its manifest. Its content
 * task loads the content after the landscape is attached; the parts attach once it is there. A
 * built-in landscape's content is its atlas "landscape" in its asset folder, the image laid out
 * as the scene: each frame is an Image at the frame's place, inside containers named by the
 * frame name's path ("house/lights" is the image "lights" in the container "house").
 */
public class Landscape {
	public final LandscapeInfo info;
	protected final DisplayObjectContainer content = new DisplayObjectContainer();
	protected final CompositeTask contentTask = new CompositeTask();
	private final ArrayList<LandscapePart> parts = new ArrayList<>();
	protected YoStage yoStage;
	private boolean initialised;
	private boolean disposed;
	private boolean play;

	public Landscape(LandscapeInfo info) {
		this.info = info;
		content.name = "landscape";
		contentTask.setName("Landscape content, " + info.getId());
		// Listening from the start lets a content finish after attach attach the parts.
		contentTask.onFinishSignal.add(contentFinishListener);
	}

	/**
	 * Adds the tasks that load the content; called on attach, on the stage's thread.
	 */
	protected void requestContentTasks() {
		// A localPath "landscape/forest" loads the atlas "landscape/forest/landscape".
		final AtlasLoadTask atlasTask = new AtlasLoadTask(yoStage.getRenderer(), info.getLocalPath() + "/landscape");
		atlasTask.mode = 1;
		atlasTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// A failed atlas builds no content; the content task then fails and the parts
				// never attach.
				if (atlasTask.isSuccess()) buildContent(atlasTask.getAtlas());
			}
		});
		contentTask.add(atlasTask);
	}

	private void buildContent(TextureAtlas atlas) {
		for (Map.Entry<String, Rectangle> frame : atlas.getRects().entrySet()) {
			// "house/lights" splits into ["house", "lights"]; all names but the last are
			// containers, made once and reused by later frames.
			String[] path = frame.getKey().split("/");
			DisplayObjectContainer parent = content;
			for (int i = 0; i < path.length - 1; i++) {
				// Path names must lead to containers; a name that matches an image added earlier
				// fails this cast.
				DisplayObjectContainer child = (DisplayObjectContainer) parent.getChildByName(path[i]);
				if (child == null) {
					child = new DisplayObjectContainer();
					child.name = path[i];
					parent.addChild(child);
				}
				parent = child;
			}
			Image image = new Image(atlas.getTexture(frame.getKey()));
			image.name = path[path.length - 1];
			// The frame's x and y in the atlas become the image's place in the scene.
			image.setX(frame.getValue().x);
			image.setY(frame.getValue().y);
			parent.addChild(image);
		}
	}

	public void attach(YoStage stage) {
		yoStage = stage;
		stage.addChild(content);
		stage.getModel().onChange.add(stageModelListener);
		// Content loads once: the first attach starts it, a later attach after success attaches
		// the parts at once, and while it runs the finish listener does it.
		if (!contentTask.isRunning() && !contentTask.isFinished()) {
			requestContentTasks();
			contentTask.start();
		} else if (contentTask.isSuccess()) {
			attachParts();
		}
	}

	public void detach() {
		// Parts are detached only if they were attached.
		if (initialised) {
			for (LandscapePart part : parts) part.detach();
		}
		initialised = false;
		// Only while attached; dispose checks that before calling.
		yoStage.getModel().onChange.remove(stageModelListener);
		yoStage.removeChild(content);
		yoStage = null;
	}

	private void attachParts() {
		// Keeps parts from attaching twice, or after detach when the content finishes late.
		if (initialised || yoStage == null) return;
		// Parts are made once and kept across detach and a later attach.
		if (parts.isEmpty()) createParts();
		initialised = true;
		for (LandscapePart part : parts) part.attach(this);
		// The play state set before the parts attached is passed on now.
		for (LandscapePart part : parts) part.play(play);
	}

	/**
	 * The parts the manifest names: {"type": a class of yo.lib.parts, "name": its content child}.
	 */
	private void createParts() {
		for (int i = 0; i < info.getManifest().getParts().length(); i++) {
			JSONObject json = info.getManifest().getParts().optJSONObject(i);
			try {
				// The type is a class name under yo.lib.parts, e.g. "x.Y" loads yo.lib.parts.x.Y.
				Class<?> type = Class.forName("yo.lib.parts." + json.getString("type"));
				// Without a name the no-argument constructor is used, with one the String
				// constructor.
				String name = json.optString("name", null);
				parts.add((LandscapePart) (name == null ? type.getConstructor().newInstance()
						: type.getConstructor(String.class).newInstance(name)));
			} catch (Exception e) {
				throw new IllegalStateException("Bad part in the manifest of " + info.getId() + ": " + json, e);
			}
		}
	}

	public YoStageModel getStageModel() {
		// Only while attached; yoStage is null otherwise.
		return yoStage.getModel();
	}

	public DisplayObjectContainer getContent() {
		return content;
	}

	public float getVectorScale() {
		return info.getManifest().getVectorScale();
	}

	public Task getContentTask() {
		return contentTask;
	}

	/**
	 * Whether loading the content is still to end, running or waiting after an error.
	 */
	public boolean haveContentTasks() {
		return !contentTask.isFinished();
	}

	/**
	 * Retries the content tasks that wait after an error; force drops their errors first.
	 */
	public void resumeContentTasks(boolean manual, boolean force) {
		contentTask.retry(manual, force);
	}

	public void setPlay(boolean value) {
		play = value;
		// Before the parts attach the value is only kept, for attachParts to apply.
		if (!initialised) return;
		for (LandscapePart part : parts) part.play(value);
	}

	public boolean isInitialised() {
		return initialised;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		// Works attached or not; the content task is cancelled only while it has not finished.
		if (yoStage != null) detach();
		if (!contentTask.isFinished()) contentTask.cancel();
		content.dispose();
		disposed = true;
	}

	private final EventListener contentFinishListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (contentTask.isSuccess()) attachParts();
		}
	};

	private final EventListener stageModelListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Model changes before the parts attach are dropped, not queued.
			if (!initialised) return;
			YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) e).data;
			for (LandscapePart part : parts) part.stageModelChange(delta);
		}
	};

	@Override
	public String toString() {
		return "Landscape[" + info.getId() + "]";
	}
}
