/*
 * Tracks whether the stage model's day is a notable date and calls a start or end hook only when
 * that state flips. The state is rechecked on attach and on full or day deltas, and detach ends an
 * active state so the next attach starts from false.
 */
package yo.lib.parts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class NotableDatePart extends LandscapePart {

    /**
     * Whether the current day is a notable date.
     */
    private boolean notable = false;

    public NotableDatePart() {
    }

    @Override
    protected void doAttach() {
        updateNotableState();
    }

    @Override
    protected void doDetach() {
        if (notable) {
            notable = false;
            onNotableEnd();
        }
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if(delta.all || delta.day) {
            updateNotableState();
        }
    }

    private void updateNotableState() {
        boolean notable = getLandscape().getStageModel().getDay().isNotableDate(1);
        // An unchanged state returns early, so repeated deltas never fire the same hook twice in a
        // row.
        if (this.notable == notable) return;
        this.notable = notable;
        if (notable) {
            onNotableStart();
        } else {
            onNotableEnd();
        }
    }

    private void onNotableEnd() {
		
	}

    private void onNotableStart() {
		
	}
}
