/*
 * Robolectric tests of databaseHelper, each building its own helper on the test application: they
 * check the seeded settings and generated device id, then the insert-or-update behaviour of the
 * student and GSM tables.
 */
package com.tornevia.purbanchal_biratnagar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class databaseHelperTest {
    private final databaseHelper myDb = new databaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Returns the row count and closes the cursor; try (cursor) on an existing variable needs Java
     * 9 or later.
     */
    private static int count(Cursor cursor) {
        try (cursor) {
            return cursor.getCount();
        }
    }

    @Test
    public void newDatabaseHoldsDefaultsAndDeviceId() {
        // Expected seeded values are "m" for mobile, empty for pickUp, and an androidId of 32
        // lowercase hex digits.
        assertEquals("m", myDb.getSettings("mobile"));
        assertEquals("", myDb.getSettings("pickUp"));
        assertTrue(myDb.getSettings("androidId").matches("[0-9a-f]{32}"));
        myDb.insertSettings("theme", "dark");
        assertTrue(myDb.updateSettings("theme", "light"));
        assertEquals("light", myDb.getSettings("theme"));
    }

    @Test
    public void studentsAndGsmInsertOrUpdate() {
        // A second insert with the key s1 replaces the name instead of adding a row, and
        // getStudents filters on the type, so the Staff row is not counted.
        myDb.insertStudent("s1", "Ram", "Student");
        myDb.insertStudent("s1", "Ram K", "Student");
        myDb.insertStudent("s2", "Sita", "Staff");
        try (Cursor students = myDb.getStudents("Student")) {
            assertEquals(1, students.getCount());
            students.moveToFirst();
            assertEquals("Ram K", students.getString(2));
        }
        // deleteStudent is expected to return the number of deleted rows as an Integer.
        assertEquals(Integer.valueOf(1), myDb.deleteStudent("s1"));
        assertEquals(0, count(myDb.getStudent("s1")));
        assertEquals(1, count(myDb.getStudent("s2")));

        // A second insert for the same number replaces the time and status held in columns 3 and
        // 4.
        myDb.insertGSM("9800000000", "Bus", "07:10", "late");
        myDb.insertGSM("9800000000", "Bus", "07:20", "on time");
        try (Cursor gsm = myDb.getGSM("9800000000")) {
            assertEquals(1, gsm.getCount());
            gsm.moveToFirst();
            assertEquals("07:20", gsm.getString(3));
            assertEquals("on time", gsm.getString(4));
        }
    }
}
