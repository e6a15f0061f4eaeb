/*
 * Drives the LIVE button that returns the time view to live time, showing it only while the moment
 * is not live and the view controller is not locked. Each moment change calls refresh, which
 * compares the new visibility with the last one and slides the button horizontally to shownX or
 * hiddenX with a 500 ms animator; the first move only places it. Locale changes relabel the button
 * on the host's thread controller. createButton must run before refresh can do more than
 * invalidate the host, and detach removes the listeners.
 */
package yo.app.view.panel;

import rs.lib.Platform;
import rs.lib.animation.Animator;
import rs.lib.animation.ObjectAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Button;
import rs.lib.ui.UiManager;

public class LiveButtonController {
    private StageView host;
    private Button button;
    /**
     * Starts false to match the button's initial hidden state; refresh acts only when the computed
     * visibility differs from it.
     */
    private boolean visible;
    private ObjectAnimator positionAnimator;
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            refresh();
        }
    };
    private EventListener updateTextListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Relabelling is posted to the host's thread controller instead of running on the
            // thread that raised the locale change.
            host.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    updateLiveText();

                    }
                });
        }
    };

    private EventListener clickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Resets both the time bar and the view controller to live time, which in turn makes
            // the moment live and hides this button.
            host.getAppController().getView().screen.getTimeBar().reset();
            host.getAppController().getViewController().resetToLive();

            // On TV, focus moves to the location button because the focused live button is about
            // to hide.
            if (Platform.isTv && button.isFocused()) {
                host.getLocationButton().getButton().setFocused(true);
            }
        }
    };
    private int shownX = 0;
    private int hiddenX = 0;
    /**
     * NaN so the first animateToX always proceeds, since NaN compares unequal to every target.
     */
    private float currentX = Float.NaN;
    private boolean interactive = true;

    public LiveButtonController(StageView host) {
        this.host = host;
        host.getAppController().getModel().getMomentModel().moment.onChange.add(momentListener);
        RsLocale.onChange.add(updateTextListener);
    }

    public void detach() {
        if (button != null ) {
            button.onClick.remove(clickListener);
        }

        host.getAppController().getModel().getMomentModel().moment.onChange.remove(momentListener);
        RsLocale.onChange.remove(updateTextListener);
    }

    public Button createButton() {
        UiManager ui = host.stage.getUiManager();
        float scale = ui.dpiScale;
        Button button = new Button();
        this.button = button;
        button.setVisible(false);
        button.name = "yo-live-button";
        button.autoSize = true;
        button.init();
        button.setText(host.getLiveLabel());
        button.onClick.add(clickListener);
        button.setInteractive(interactive);
        button.getLabel().setText(RsLocale.get("LIVE"));
        return button;
    }

    private void updateLiveText() {
        getButton().getLabel().setText(RsLocale.get("LIVE"));
        getButton().invalidate();
    }

    public void refresh() {
        if (button == null) {
            host.invalidate();
            return;
        }

        // Hidden while the moment is live or the view controller is locked.
        boolean hidden = host.getAppController().getModel().getMomentModel().moment.isLive() || host.getAppController().getViewController().isLocked();

        boolean visible = !hidden;
        if (this.visible == visible) {
            return;
        }

        this.visible = visible;
        host.invalidate();
        if (visible) {
            button.setFocusable(true);
            // Showing slides only once the button has a parent, whereas hiding slides regardless.
            if (button.parent != null) {
                animateToX(shownX);
            }
        }
        else {
            button.setFocusable(false);
            animateToX(hiddenX);
        }
    }

    private void animateToX(float value) {
        // A repeated target is ignored, so an unchanged position does not restart the animation.
        if (currentX == value) {
            return;
        }

        currentX = value;
        if (positionAnimator == null) {
            // The first call only creates the animator and places the button at the target without
            // animating, shown or hidden as its state is.
            ObjectAnimator animator = ObjectAnimator.ofFloat(button, "x", new float[0]);
            // The animator is created with no values; later calls supply the target through
            // setFloatValues.
            animator.setDuration(500);
            positionAnimator = animator;
            button.setX(value);
            button.setVisible(visible);

            positionAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The button stays visible for the whole slide, and its final visibility is
                    // applied at the end, so a hide slide remains on screen until it reaches
                    // hiddenX.
                    button.setVisible(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    button.setVisible(visible);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            return;
        }

        positionAnimator.setFloatValues(new float[]{value});

        if (positionAnimator.isRunning()) {
            // A running slide is cancelled before restarting toward the new target.
            positionAnimator.cancel();
        }

        positionAnimator.start();
    }

    public Button getButton() {
        return button;
    }

    public void setShownX(int value) {
        if (shownX == value) {
            return;
        }

        shownX = value;
        // Only moves the button if the changed position belongs to its current state; the other
        // position is used on the next toggle.
        if (visible) {
            animateToX(value);
        }
    }

    public void setHiddenX(int value) {
        if (hiddenX == value) {
            return;
        }

        hiddenX = value;
        if (!visible) {
            animateToX(value);
        }
    }
}
