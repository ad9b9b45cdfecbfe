/*
 * Tests DateT and TimeT: parsing and formatting by pattern, truncation and day arithmetic, the
 * DateTException raised for impossible dates, and how a time span splits into days, hours, minutes
 * and seconds.
 */
package it.ct.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTTest {

    @Test
    public void parsesFormatsAndTruncates() throws Exception {
        DateT.DateFormatter format = new DateT.DateFormatter("dd-MM-yyyy HH:mm");
        DateT date = format.parse("14-12-2026 09:41");
        assertEquals(2026, date.getYear());
        assertEquals(12, date.getMonth());
        assertEquals(14, date.getDay());
        assertEquals("14-12-2026 09:41", format.format(date));
        // Truncating to DAY keeps the date and zeroes the time of day.
        assertEquals("14-12-2026 00:00", format.format(date.truncate(DateT.Trunc.DAY)));
        assertEquals("15-12-2026 09:41", format.format(date.plus(TimeT.ofDays(1))));
        // Fractional days count here: a date 1.5 days later, passed first, gives 1.5.
        assertEquals(1.5, DateT.daysBetween(date.plusDays(1.5), date), 1e-9);
        // Empty text parses to null, and a null date formats as empty text.
        assertNull(format.parse(""));
        assertEquals("", format.format(null));
    }

    @Test
    public void badDatesThrowDateTException() {
        try {
            new DateT.DateFormatter("dd-MM-yyyy").parse("31-13-2026");
            fail();
        } catch (DateTException e) {
            // Month 13 when parsing and 30 February in the constructor both give code 9.
            assertEquals(9, e.getCode());
        }
        try {
            new DateT(2026, 2, 30, 0, 0, 0);
            fail();
        } catch (DateTException e) {
            assertEquals(9, e.getCode());
        }
    }

    @Test
    public void timeSpansSplitAndFormat() {
        TimeT time = new TimeT(1, 2, 3, 4);
        assertEquals(1, time.getDays());
        assertEquals(2, time.getHours());
        assertEquals(3, time.getMinutes());
        assertEquals(4, time.getSeconds());
        // toHours counts the whole span: 1 day is 24 hours, plus 2 hours, plus 3/60 and 4/3600.
        assertEquals(26.0 + 3 / 60.0 + 4 / 3600.0, time.toHours(), 1e-9);
        // HH shows only the hours within the day, so the day is dropped and the result is 02:03.
        assertEquals("02:03", new TimeT.PatternFormatter("HH:mm").format(time));
    }
}
