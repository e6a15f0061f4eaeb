package rs.lib.task;

/**
 * A task that does nothing by itself: its owner calls done(), errorFinish() or cancel().
 */
public class ManualTask extends Task {
}
