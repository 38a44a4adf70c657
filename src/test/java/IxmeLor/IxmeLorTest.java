/*
 * Starts the IxmeLor MIDlet in a headless MicroEmulator for each test and drives it by calling its
 * commandAction directly with the command and screen, as the user's key presses would. The helpers
 * wait for the emulator to apply screen changes, fill the shared name, day and length fields, pick
 * list entries, and flatten forms and lists into strings that the tests compare. The tests check
 * the screens, the text the screens show and the records in the RecordStore. The tests that loop
 * call launch again, so this.app then points at the newest MIDlet.
 */
package IxmeLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.LocalDate;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs IxmeLor as MicroEmulator runs it, headless with the record store in memory, and answers its
 * forms and lists through its own commandAction.
 */
public class IxmeLorTest {
    /**
     * Weekday names ordered so that DayOfWeek.getValue() - 1 indexes them, with Monday at 0.
     */
    static final String[] WEEKDAYS = {"Pond\u011bl\u00ed", "\u00dater\u00fd", "St\u0159eda", "\u010ctvrtek",
            "P\u00e1tek", "Sobota", "Ned\u011ble"};

    IxmeLor_2 app;

    @Before
    public void launch() throws Exception {
        // The MIDlet current before the start is kept so that a relaunch inside a test waits for
        // the new instance rather than returning the old one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "IxmeLor.IxmeLor_2"});
        // Polls up to 500 times at 10 ms, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // A screen must also be current, so startApp has finished building its first form
            // before the tests touch the app's fields.
            if (midlet != before && midlet instanceof IxmeLor_2
                    && Display.getDisplay((IxmeLor_2) midlet).getCurrent() != null) {
                this.app = (IxmeLor_2) midlet;
                return;
            }
            Thread.sleep(10);
        }
        fail("MicroEmulator did not start IxmeLor");
    }

    /** The emulator applies Display.setCurrent later: wait for it. */
    void shown(Displayable expected) throws InterruptedException {
        Display display = Display.getDisplay(this.app);
        // Polls with the same five-second bound; assertSame then fails on whatever screen is still
        // current.
        for (int i = 0; i < 500 && display.getCurrent() != expected; i++)
            Thread.sleep(10);
        assertSame(expected, display.getCurrent());
    }

    /**
     * The new-entry and edit forms share these three fields, so the same helper feeds both;
     * okCommand is fired with the given form as its source.
     */
    void enter(Form form, String name, String day, String length) {
        this.app.nameField.setString(name);
        this.app.cycleDayField.setString(day);
        this.app.cycleLengthField.setString(length);
        this.app.commandAction(this.app.okCommand, form);
    }

    void select(List list, int index) {
        // Selects the entry first, because commandAction with SELECT_COMMAND reads the list's
        // selected index.
        list.setSelectedIndex(index, true);
        this.app.commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Joins the list entries with "|"; an empty list gives "".
     */
    static String entries(List list) {
        String s = "";
        for (int i = 0; i < list.size(); i++)
            s += (i > 0 ? "|" : "") + list.getString(i);
        return s;
    }

    static String text(Form form) {
        String s = "";
        for (int i = 0; i < form.size(); i++)
            s += ((StringItem) form.get(i)).getText();
        return s;
    }

    /** The lines of the day info that carry a number, joined by "|". */
    String dayInfo() throws InterruptedException {
        shown(this.app.mainForm);
        String s = "";
        // Only lines containing ": " are kept, so blank lines and headings drop out; for day 5 of
        // 28 this gives "Den: 5|Ovulace: 10|Menstruace: 24" followed by the three score lines.
        for (String line : text(this.app.mainForm).split("\n"))
            if (line.contains(": "))
                s += (s.isEmpty() ? "" : "|") + line;
        return s;
    }

    void edit(String name, String day, String length) throws InterruptedException {
        // nextCommand on the main form opens the day list, whose entry 1 opens the edit form.
        this.app.commandAction(this.app.nextCommand, this.app.mainForm);
        select(this.app.dayList, 1);
        shown(this.app.editDayForm);
        enter(this.app.editDayForm, name, day, length);
    }

    /** The name, day and length that the main form and the store show. */
    String kept() throws InterruptedException {
        // The first number line is the "Den: n" line.
        String day = dayInfo().split("\\|")[0];
        // The title pads the name with spaces, hence the trim; the length is read back from record
        // 1 of the store.
        return this.app.mainForm.getTitle().trim() + "|" + day + "|" + this.app.store.getCycleLength(1);
    }

    @Test
    public void firstEntryStoresTheDayAsAnOffsetAndShowsTheMainForm() throws Exception {
        // With an empty store the app opens on the new-entry form.
        shown(this.app.newDayForm);
        assertEquals("Nov\u00e1 d\u00edvka", this.app.newDayForm.getTitle());
        assertEquals("Jm\u00e9no|Den cyklu|D\u00e9lka cyklu|28", this.app.newDayForm.get(0).getLabel()
                + "|" + this.app.newDayForm.get(1).getLabel() + "|" + this.app.newDayForm.get(2).getLabel()
                + "|" + this.app.cycleLengthField.getString());
        assertEquals("IxmeLor", this.app.store.mainStore.getName());

        enter(this.app.newDayForm, "Eva", "5", "28");
        shown(this.app.mainForm);
        assertEquals(" Eva ", this.app.mainForm.getTitle());
        assertEquals(1, this.app.store.getRecordCount());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(this.app.store.mainStore.getRecord(1)));
        assertEquals("Eva", record.readUTF());
        // The record keeps the epoch day on which the cycle began, modulo the length: if today is
        // epoch day 20000 and the day entered is 5, it stores (20000 - 4) % 28 = 4.
        assertEquals(Long.toString((System.currentTimeMillis() / 86400000 - 4) % 28), record.readUTF());
        assertEquals("28", record.readUTF());
    }

    @Test
    public void entryRulesHoldOnTheNewEntryAndTheEditForm() throws Exception {
        // Empty input becomes name X, day 1 and length 28; length 15 and length 40 are not kept
        // and fall back to 28; a day outside 1..28 falls back to 1.
        String[][] cases = {
            // entered name, day, length -> kept name, day, length
            {"", "", "", "X", "1", "28"},
            {"Eva", "10", "15", "Eva", "10", "28"},
            {"Eva", "29", "28", "Eva", "1", "28"},
            {"Eva", "30", "40", "Eva", "1", "28"},
        };
        for (String[] c : cases) {
            String kept = c[3] + "|Den: " + c[4] + "|" + c[5];
            // A fresh MIDlet for each case.
            launch();
            enter(this.app.newDayForm, c[0], c[1], c[2]);
            assertEquals("new entry " + Arrays.toString(c), kept, kept());
            // The edit form must apply the same rules to the same input.
            edit(c[0], c[1], c[2]);
            assertEquals("edit " + Arrays.toString(c), kept, kept());
        }
    }

    @Test
    public void mainFormShowsTheDayInfo() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        shown(this.app.mainForm);
        // For day 5 of 28, ovulation is 10 days away and the next menstruation is 24 days away (28
        // - 5 + 1).
        assertEquals("Den: 5\n\nDn\u016f do...\nOvulace: 10\nMenstruace: 24\n\nPravd\u011bpodobnost ..."
                + "\nOt\u011bhotn\u011bn\u00ed: 0/6\nPMS: 0/12\nMenstruace: 2/4", text(this.app.mainForm));
    }

    @Test
    public void dayInfoScoresFollowTheDayInTheCycle() throws Exception {
        enter(this.app.newDayForm, "Eva", "1", "28");
        // Ovulation counts down to day 15 and goes negative after it. The pregnancy score peaks at
        // 6/6 on day 15, and the menstruation score falls from 4/4 to 0/4 by day 7. On days 1 and
        // 3 the menstruation countdown line is absent.
        String[][] cases = {
            {"1", "Den: 1|Ovulace: 14|Ot\u011bhotn\u011bn\u00ed: 0/6|PMS: 11/12|Menstruace: 4/4"},
            {"3", "Den: 3|Ovulace: 12|Ot\u011bhotn\u011bn\u00ed: 0/6|PMS: 0/12|Menstruace: 4/4"},
            {"4", "Den: 4|Ovulace: 11|Menstruace: 25|Ot\u011bhotn\u011bn\u00ed: 0/6|PMS: 0/12|Menstruace: 3/4"},
            {"7", "Den: 7|Ovulace: 8|Menstruace: 22|Ot\u011bhotn\u011bn\u00ed: 0/6|PMS: 0/12|Menstruace: 0/4"},
            {"15", "Den: 15|Ovulace: 0|Menstruace: 14|Ot\u011bhotn\u011bn\u00ed: 6/6|PMS: 0/12|Menstruace: 0/4"},
            {"17", "Den: 17|Ovulace: -2|Menstruace: 12|Ot\u011bhotn\u011bn\u00ed: 4/6|PMS: 1/12|Menstruace: 0/4"},
        };
        for (String[] c : cases) {
            edit("Eva", c[0], "28");
            assertEquals(c[1], dayInfo());
        }
    }

    @Test
    public void theRecordIsKeptAcrossAPauseAndALaterStart() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        // Pausing closes the store, which the exception proves.
        this.app.pauseApp();
        try {
            this.app.store.mainStore.getNumRecords();
            fail("the store stays open while paused");
        } catch (RecordStoreNotOpenException expected) {
        }
        // startApp reopens the store and rebuilds the main form from record 1.
        this.app.startApp();
        assertEquals(" Eva ", this.app.mainForm.getTitle());
        assertEquals("Den: 5", dayInfo().split("\\|")[0]);

        // A second instance started directly finds the record, so it never builds a new-entry
        // form.
        IxmeLor_2 later = new IxmeLor_2();
        later.startApp();
        assertNull(later.newDayForm);
        assertEquals(" Eva ", later.mainForm.getTitle());
    }

    @Test
    public void cycleStoreKeepsAnOffsetThatMovesWithTheDate() {
        CycleStore store = this.app.store;
        // Day 28 of 28 is stored as an offset, and getCycleDay converts the offset back into the
        // day.
        store.addDay("Eva", 28, 28);
        assertEquals("28", store.getCycleDay(1));
        // A day later the same offset gives the first day of the next cycle.
        assertEquals(1, store.currentCycleDay(store.dayInCycle(28, 28) - 1, 28));
        // A day outside 1..length is not converted.
        assertEquals(0, store.dayInCycle(0, 28));
        // dayInCycle returns 0 for a day outside 1..length.
        assertEquals(0, store.dayInCycle(29, 28));
    }

    @Test
    public void mainMenuGoesBackOrEndsTheApp() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        this.app.commandAction(this.app.menuCommand, this.app.mainForm);
        shown(this.app.mainList);
        assertEquals("Konec|N\u00e1pov\u011bda|Zp\u011bt", entries(this.app.mainList));
        Form before = this.app.mainForm;
        // Entry 2 goes back and the main form is built again, so the field now holds a different
        // Form.
        select(this.app.mainList, 2);
        shown(this.app.mainForm);
        assertNotSame(before, this.app.mainForm);

        this.app.commandAction(this.app.menuCommand, this.app.mainForm);
        // Entry 0 closes the store and ends the MIDlet.
        select(this.app.mainList, 0);
        try {
            this.app.store.mainStore.getNumRecords();
            fail("the store stays open after Konec");
        } catch (RecordStoreNotOpenException expected) {
        }
        // The emulator drops the ended MIDlet asynchronously, so this waits with the same
        // five-second bound.
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == this.app; i++)
            Thread.sleep(10);
        assertNotSame(this.app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpOpensFromTheMenuAndGoesBack() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        this.app.commandAction(this.app.menuCommand, this.app.mainForm);
        select(this.app.mainList, 1);
        shown(this.app.helpForm);
        assertEquals("N\u00e1pov\u011bda", this.app.helpForm.getTitle());
        // Only the first 13 characters of the help text are compared.
        assertEquals("Tato aplikace", text(this.app.helpForm).substring(0, 13));
        this.app.commandAction(this.app.backCommand, this.app.helpForm);
        shown(this.app.mainForm);
    }

    @Test
    public void dayMenuListsItsEntriesAndGoesBack() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        this.app.commandAction(this.app.nextCommand, this.app.mainForm);
        shown(this.app.dayList);
        assertEquals("Eva", this.app.dayList.getTitle());
        assertEquals("Kalend\u00e1\u0159|Upravit|Zp\u011bt", entries(this.app.dayList));
        select(this.app.dayList, 2);
        shown(this.app.mainForm);
    }

    @Test
    public void calendarListsTheNext13CycleStarts() throws Exception {
        // The lengths lie on either side of the default 28, and each gets a fresh MIDlet.
        for (int length : new int[] {34, 22}) {
            launch();
            enter(this.app.newDayForm, "Eva", "3", Integer.toString(length));
            this.app.commandAction(this.app.nextCommand, this.app.mainForm);
            select(this.app.dayList, 0);
            shown(this.app.calendarForm);
            String expected = "";
            // Day 3 means the cycle began two days ago. The i-th next start is that date plus i
            // times the length, so with length 22 the first line is today plus 20, written
            // day.month.year without zero padding.
            LocalDate start = LocalDate.now().minusDays(2);
            for (int i = 1; i <= 13; i++) {
                LocalDate date = start.plusDays(i * length);
                expected += date.getDayOfMonth() + "." + date.getMonthValue() + "." + date.getYear() + " - "
                        + WEEKDAYS[date.getDayOfWeek().getValue() - 1] + "\n";
            }
            assertEquals("length " + length, expected, text(this.app.calendarForm));
            this.app.commandAction(this.app.backCommand, this.app.calendarForm);
            shown(this.app.mainForm);
        }
    }

    @Test
    public void editRewritesTheRecordThroughTheBackupStore() throws Exception {
        enter(this.app.newDayForm, "Eva", "5", "28");
        this.app.commandAction(this.app.nextCommand, this.app.mainForm);
        select(this.app.dayList, 1);
        shown(this.app.editDayForm);
        assertEquals("Eva|5|28", this.app.nameField.getString() + "|" + this.app.cycleDayField.getString()
                + "|" + this.app.cycleLengthField.getString());
        enter(this.app.editDayForm, "Ana", "9", "30");
        assertEquals(" Ana ", this.app.mainForm.getTitle());
        // After the edit, day 9 of 30 gives ovulation in 8 days (day 17) and menstruation in 22
        // (30 - 9 + 1).
        assertEquals("Den: 9|Ovulace: 8|Menstruace: 22", dayInfo().substring(0, 32));
        // The edit replaces record 1 rather than adding a second record.
        assertEquals(1, this.app.store.getRecordCount());
        // After the rewrite, IxmeLor is the only record store left.
        assertEquals("[IxmeLor]", Arrays.toString(RecordStore.listRecordStores()));
    }
}
