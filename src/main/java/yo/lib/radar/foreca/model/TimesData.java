/*
 * Holds one layer's time steps as server time strings, with current as an index into available and
 * -1 when unset.
 */
package yo.lib.radar.foreca.model;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.lib.radar.foreca.api.ForecaWebClient;

public class TimesData {
    public List<String> available;
    public int current = -1;
    public String updated;

    @Nullable
    public String getCurrent() {
        if (available == null || available.isEmpty()) {
            return null;
        }
        // An index out of range, such as current 3 with two entries, gives null rather than
        // throwing.
        if (current < 0 || current > available.size() - 1) {
            return null;
        }
        return available.get(current);
    }

    @Nullable
    public Date getDate(int index) {
        try {
            // Parses with the client's shared UTC format while holding its lock. A string that
            // does not match the pattern gives null.
            synchronized (ForecaWebClient.REQUEST_TIME_FORMAT) {
                return ForecaWebClient.REQUEST_TIME_FORMAT.parse(available.get(index));
            }
        } catch (ParseException e) {
            return null;
        }
    }
}
