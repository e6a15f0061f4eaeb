/*
 * Checks TimeUtils' ISO date text, GMT offset formatting, hour-offset shifting, and local day
 * start and hour in winter and summer under a fixed zone. It then checks TimerQueue's delay
 * ordering, cancellation callbacks, pausing and clearing.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    @Test
    public void isoTextGmtOffsetsAndShifting() {
        Date d = TimeUtils.parseDateTime("2020-03-04T05:06:07Z");
        // The deprecated Date constructor counts years from 1900 and months from 0, so 120, 2 is
        // March 2020.
        assertEquals(new Date(120, 2, 4, 5, 6, 7), d);
        assertEquals("2020-03-04T05:06:07Z", TimeUtils.formatIsoDateTime(d));
        assertNull(TimeUtils.parseDateTime("04.03.2020"));

        assertEquals("GMT+0530", TimeUtils.formatGmtOffset(5.5f));
        assertEquals("GMT-0330", TimeUtils.formatGmtOffset(-3.5f));
        // The minus sign is kept even though the hour part is zero.
        assertEquals("GMT-0030", TimeUtils.formatGmtOffset(-0.5f));
        assertEquals("GMT+0000", TimeUtils.formatGmtOffset(0));

        long t = d.getTime();
        TimeUtils.shiftDate(d, 2.5f);
        // 2.5 hours is 2.5 × 3,600,000 = 9,000,000 ms.
        assertEquals(t + 9000000L, d.getTime());
        TimeUtils.unshiftDate(d, 2.5f);
        assertEquals(t, d.getTime());
        // The minus in "-1:30" applies to the minutes as well, giving -1.5.
        assertEquals(-1.5f, TimeUtils.parseTimeOffset("-1:30"), 0);

        String text = TimeUtils.formatIsoDateTimeWithOffset(d, -5.5f);
        assertEquals("2020-03-04T05:06:07-05:30", text);
        assertEquals(d, TimeUtils.parseDateTime(text));
        assertEquals("2020-03-04T05:06:07+03:00", TimeUtils.formatIsoDateTimeWithOffset(d, 3));
    }

    @Test
    public void dayStartsAndHoursFollowTheDatesSeason() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        TimeZone.setDefault(berlin);
        // The calendar is a shared static, so its zone is set alongside the default and restored
        // in finally.
        TimeUtils.calendar.setTimeZone(berlin);
        try {
            // January and July put the date in standard and in daylight time.
            for (int month : new int[]{0, 6}) {
                Date date = new Date(120, month, 15, 10, 30);
                // Day start is local midnight of the same date.
                assertEquals(new Date(120, month, 15).getTime(), TimeUtils.getDayStartMillis(date));
                assertEquals(10.5f, TimeUtils.getHourOfDay(date), 0);
            }
        } finally {
            TimeZone.setDefault(zone);
            TimeUtils.calendar.setTimeZone(zone);
        }
    }

    private static TimerEvent event(List<String> log, String name, long delay) {
        // Logs the name, with " cancelled" added when run as cancelled.
        return new TimerEvent(delay) {
            @Override
            public void run(boolean cancelled) {
                log.add(name + (cancelled ? " cancelled" : ""));
            }
        };
    }

    @Test
    public void queueRunsDueEventsInOrderAndWaitsWhilePaused() throws Exception {
        List<String> log = new ArrayList<>();
        TimerQueue queue = new TimerQueue();
        queue.addEvent(event(log, "late", 300));
        queue.addEvent(event(log, "early", 100));
        TimerEvent removed = queue.addEvent(event(log, "removed", 200));
        // Removing runs the event as cancelled, logged ahead of the due events.
        queue.removeEvent(removed);
        queue.setRunning(true);
        Loop.until(() -> log.size() == 3);
        // Due events run by delay, not by the order they were added.
        assertEquals(List.of("removed cancelled", "early", "late"), log);

        queue.setRunning(false);
        queue.addEvent(event(log, "paused", 50));
        // The sleep outlasts the 50 ms delay while paused; the empty loop pass then lets pending
        // work run, and still nothing fires.
        Thread.sleep(200);
        Loop.until(() -> true);
        assertEquals(3, log.size());
        queue.setRunning(true);
        Loop.until(() -> log.size() == 4);
        queue.addEvent(event(log, "cleared", 1000));
        queue.clearEvents();
        // Checked without looping, so clearEvents cancels pending events at once.
        assertEquals("cleared cancelled", log.get(4));
    }
}
