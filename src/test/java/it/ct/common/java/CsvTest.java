/*
 * Tests CsvWriter and CsvReader against each other. A written line is compared with its exact text
 * and then read back field by field. Malformed fields are checked for the CsvException code they
 * raise.
 */
package it.ct.common.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvTest {

    @Test
    public void quotedFieldsAndDatesRoundTrip() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out);
        writer.writeString("a;b \"c\"");
        writer.writeDate(new DateT(2024, 2, 29, 23, 5, 9));
        writer.writeInt(42);
        writer.writeDate(null);
        writer.newLine();
        writer.writeString("\"next\" line"); // a leading quote
        writer.close();
        // From the expected text: fields are separated by ';'. A field holding a separator or
        // quote is wrapped in quotes, with inner quotes doubled. A date is written as dd/MM/yyyy
        // HH.mm.ss and a null date as an empty field. newLine writes CR LF.
        assertEquals("\"a;b \"\"c\"\"\";29/02/2024 23.05.09;42;\r\n\"\"\"next\"\" line\"", out.toString());

        CsvReader reader = new CsvReader(new StringReader(out.toString()));
        assertEquals("a;b \"c\"", reader.readString());
        DateT date = reader.readDate();
        assertEquals(new DateT(2024, 2, 29, 23, 5, 9), date);
        assertEquals(42, reader.readInt());
        assertNull(reader.readDate());
        // After reset, the next read returns the first field of the following line.
        reader.reset();
        assertEquals("\"next\" line", reader.readString());
    }

    @Test
    public void malformedFieldsThrowCsvException() {
        // Each field is malformed for the read made on it: a number with a trailing letter, a date
        // in the wrong format, and a value that is no date at all.
        CsvReader reader = new CsvReader(new StringReader("12x;31-02-2024 10:00:00;99-99\n"));
        try {
            reader.readInt();
            fail();
        } catch (CsvException e) {
            // Code 2 marks a bad number and code 4 a bad date.
            assertEquals(2, e.getCode());
        }
        try {
            reader.readDate();
            fail();
        } catch (CsvException e) {
            assertEquals(4, e.getCode());
        }
        try {
            reader.readDate();
            fail();
        } catch (CsvException e) {
            assertEquals(4, e.getCode());
        }
    }
}
