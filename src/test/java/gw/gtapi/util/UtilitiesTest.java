/*
 * Tests the string formats of Utilities' date, phone, id and user-name helpers, and the argument
 * checks on its scaled random numbers.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Set;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void formats() throws ParseException {
        assertTrue(Utilities.getDateWithDayOffset(3, true).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(Utilities.getCurrentDate().matches("\\d{4}-\\d\\d-\\d\\d"));
        // Adding one month to January 31 clamps to the last day of February, which is the 29th in
        // the leap year 2024.
        assertEquals("2024-02-29", Utilities.addMonthsToISODateString("2024-01-31", 1));
        assertTrue(Utilities.getRandomPhoneNumber(false).matches("[1-7]{3}-\\d{3}-\\d{4}"));
        assertTrue(Utilities.getRandomPhoneNumber(true).matches("\\+[1-7]{3}-[1-7]{3}-\\d{3}-\\d{4}"));
        assertTrue(Utilities.getRandomOfficialId(true).matches("[1-9]\\d-\\d{7}"));
        assertTrue(Utilities.getRandomOfficialId(false).matches("[1-9]\\d\\d-\\d\\d-\\d{4}"));
        assertTrue(Utilities.getTestDataUserName().matches("testUser\\d+1"));
        assertTrue(Utilities.getRandomBirthday().matches("\\d{4}-\\d\\d-\\d\\d"));
    }

    @Test
    public void scaledRandomNumbers() {
        for (int i = 0; i < 30; i++) {
            // With min 2, max 5 and scale 10 the result is always one of 20, 30, 40 or 50, so the
            // pick covers 2 to 5 inclusive and is then multiplied by the scale.
            assertTrue(Set.of(20, 30, 40, 50).contains(Utilities.getRandomNumberMinMaxScale(2, 5, 10)));
        }
        // A min equal to max is rejected, and so is a scale of zero.
        assertEquals("min must be less than max",
                assertThrows(IllegalArgumentException.class, () -> Utilities.getRandomNumberMinMax(3, 3)).getMessage());
        assertEquals("scale cannot be zero",
                assertThrows(IllegalArgumentException.class, () -> Utilities.getRandomNumberMinMaxScale(1, 3, 0)).getMessage());
    }
}
