/*
 * Runs TimerEvents in order of due time on a virtual clock that stands still while the queue is
 * paused. addEvent keeps the list sorted by due time, and one Timer is armed for the head's
 * remaining delay; on each tick the head is removed and run with false, while cleared or removed
 * events run with true. The timer runs only while the queue is running and non-empty.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerQueue {
	/**
	 * Because this is set here, the first setRunning(true) adds the time since construction to
	 * timeFromLastStart.
	 */
	public TimerQueue(){
		this.lastStartMillis = System.currentTimeMillis();
	}
	
	
	public void dispose(){
		// clearEvents and setRunning dereference timer and events, so they must run before those
		// fields are nulled.
		this.clearEvents();
		this.setRunning(false);
		this.timer = null;
		this.events = null;
	}
	
	public void refresh(){
		if (this.timer.isRunning() && this.events.size() != 0 && this.running) this.scheduleNext();
		this.updateTimerState();
	}
	
	public void setRunning(boolean value){
		if (this.running == value) return;
		this.running = value;
		// Pausing records the moment; resuming adds the paused span, so the virtual clock now -
		// timeFromLastStart skips it.
		if (!value) this.lastStartMillis = System.currentTimeMillis();
		else if (this.lastStartMillis != -1) {
			this.timeFromLastStart += (System.currentTimeMillis() - this.lastStartMillis);
		}
		this.updateTimerState();
	}
	
	private void updateTimerState(){
		boolean toRun = this.running;
        if (this.events.size() == 0) toRun = false;
        if (this.timer.isRunning() == toRun) return;
        this.timer.setRunning(toRun);
        if (toRun) {
        	// The listener is added only when the timer switches on, so it is never attached
        	// twice.
        	this.timer.onTick.add(this.timerListener);
        	this.scheduleNext();
        } else this.timer.onTick.remove(this.timerListener);
	}
	
	private void scheduleNext(){
		if (!this.timer.isRunning()) return;
		this.timer.reset();
		if (!this.running) return;
        if (this.events.size() == 0) return;

        TimerEvent ev = this.events.get(0);
		long ct = System.currentTimeMillis();
		ct -= this.timeFromLastStart;
        // A due time already passed gives zero delay.
        long dt = Math.max(0, ev.ms - ct);
        this.timer.setDelay(dt);
		this.timer.start();
	}
	
	public void clearEvents(){
		int len = this.events.size();
		for (int i = 0; i < len; i++) {
			TimerEvent ev = this.events.get(i);
			ev.run(true);
        }
        this.events = new ArrayList<TimerEvent>();
        this.updateTimerState();
	}
	
	public TimerEvent addEvent(TimerEvent ev){
		// Inserting before the first later event keeps equal due times in the order they were
		// added.
		ev.ms = System.currentTimeMillis() - this.timeFromLastStart + ev.delay;
        int idx;
        int len = this.events.size();
		for (idx = 0; idx < len; idx++) {
            long ms = this.events.get(idx).ms;
			if (ev.ms < ms) break;
		}
        this.events.add(idx, ev);
        this.updateTimerState();
        // Only a new head changes when the timer must fire.
        if (idx == 0) this.scheduleNext();
		return ev;
	}
	
	public void removeEvent(TimerEvent ev){
		
		int idx = this.events.indexOf(ev);
        if (idx == -1) {
            Logger.log("TimerQueue.removeEvent(), event not found");
            return;
        }
        this.events.remove(idx);
        ev.run(true);
        this.updateTimerState();
        if (idx == 0) this.scheduleNext();
	}
	
	private EventListener timerListener = new EventListener(){
		@Override
		public void onEvent (Event e) {
			TimerEvent ev = events.remove(0);
			ev.run(false);
			updateTimerState();
			scheduleNext();
		}
	};
	
	private long lastStartMillis = -1;
	private long timeFromLastStart = 0;
	private boolean running = false;
	private Timer timer = new Timer(1000);
	private ArrayList<TimerEvent> events = new ArrayList<TimerEvent>();
}
