/*
 * Runs the MIDlet user interface for the record at currentIndex, reading and writing it through a
 * CycleStore opened on the IxmeLor store. startApp opens the store and shows the entry form when
 * the store is empty, otherwise the main form. commandAction routes each event by comparing the
 * Displayable with the screen fields and then checking the Command or the list selection. Every
 * show method builds a fresh screen and makes it current. The entry and edit forms share the three
 * TextField fields, so commandAction reads whichever set the last show method created, and
 * recordIndex is a loop counter shared by updateRecords and showCalendar.
 */
package IxmeLor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class IxmeLor_2 extends MIDlet implements CommandListener {
    Display display;
    Command exitCommand, addItemCommand, editCommand, okCommand, menuCommand, nextCommand, backCommand;
    List mainList, dayList;
    Form mainForm, newDayForm, editDayForm, calendarForm, helpForm;
    TextField nameField, cycleDayField, cycleLengthField;
    /**
     * selectedIndex holds the last list choice, currentIndex is the record ID every screen reads
     * and is set to 1 in startApp, and recordIndex is reused as a counter by two loops.
     */
    int selectedIndex, recordIndex, currentIndex;
    /**
     * Created together with the MIDlet; its stores are opened later, in startApp and
     * updateRecords.
     */
    CycleStore store = new CycleStore();

    public IxmeLor_2() {
        // The last argument is priority, so lower numbers are offered first.
        this.addItemCommand = new Command("P\u0159idat", Command.SCREEN, 1);
        this.editCommand = new Command("Upravit", Command.SCREEN, 4);
        this.exitCommand = new Command("Konec", Command.SCREEN, 5);
        this.okCommand = new Command("OK", Command.SCREEN, 0);
        this.menuCommand = new Command("Menu", Command.SCREEN, 0);
        // nextCommand has the BACK type, so the device may place it on its back key even though it
        // leads forward to the day list.
        this.nextCommand = new Command("Dal\u0161\u00ed", Command.BACK, 0);
        this.backCommand = new Command("Zp\u011bt", Command.BACK, 0);
    }

    /**
     * Runs on first start and again after pauseApp, which closed the store, so the store is
     * reopened here each time and currentIndex is reset to 1, the ID of the first record added to
     * a fresh store.
     */
    public void startApp() {
        this.store.openMainStore("IxmeLor");
        this.currentIndex = 1;

        // An empty store, or one that failed to open, leads straight to the entry form.
        if (this.store.getRecordCount() == 0)
            this.showNewDayForm();
        else
            this.showMainForm();
    }

    /**
     * Screens are told apart by reference, so each branch matches only the screen object that its
     * show method built most recently.
     */
    public void commandAction(Command c, Displayable d) {
        // MainForm
        if (d == this.mainForm) {
            if (c == this.exitCommand)
                this.destroyApp(true);
            if (c == this.nextCommand)
                this.showDayList();
            if (c == this.menuCommand)
                this.showMainMenu();
        }

        // MainMenu
        if (d == this.mainList) {
            // mainList is IMPLICIT, so choosing a row fires the list's select command and the row,
            // not c, decides; the cases follow the append order in showMainMenu: 0 exit, 1 help, 2
            // back.
            this.selectedIndex = this.mainList.getSelectedIndex();

            switch (this.selectedIndex) {
                case 0:
                    this.destroyApp(true);
                    break;
                case 1:
                    this.showHelp();
                    break;
                case 2:
                    this.showMainForm();
                    break;
            }
        }

        // DayList
        if (d == this.dayList) {
            // The cases follow the append order in showDayList: 0 calendar, 1 edit, 2 back to the
            // main form.
            this.selectedIndex = this.dayList.getSelectedIndex();

            switch (this.selectedIndex) {
                case 0:
                    this.showCalendar();
                    break;
                case 1:
                    this.showEditDayForm();
                    break;
                case 2:
                    this.showMainForm();
                    break;
            }
        }

        // NewDayForm
        if (d == this.newDayForm && c == this.okCommand) {
            // Empty fields take their defaults (name X, length 28, day 1) before any parsing, so
            // the parseInt calls below never see an empty string.
            if (this.nameField.size() == 0)
                this.nameField.setString("X");

            if (this.cycleLengthField.size() == 0)
                this.cycleLengthField.setString("28");

            if (this.cycleDayField.size() == 0)
                this.cycleDayField.setString("1");

            // korekce hranicnich hodnot
            if (Integer.parseInt(this.cycleLengthField.getString()) < 22)
                this.cycleLengthField.setString("28");
            if (Integer.parseInt(this.cycleLengthField.getString()) > 34)
                this.cycleLengthField.setString("28");
            // The length is corrected first, so the day is checked against the final length. For
            // example, length 40 and day 35 become length 28, and since 35 >= 29 the day becomes
            // 1; lengths from 22 to 34 and days up to the length pass unchanged.
            if (Integer.parseInt(this.cycleDayField.getString()) >= Integer.parseInt(this.cycleLengthField.getString()) + 1)
                this.cycleDayField.setString("1");

            // addDay turns the day into an offset against today before storing, and the record is
            // appended at the next record ID.
            this.store.addDay(this.nameField.getString(), Integer.parseInt(this.cycleDayField.getString()), Integer.parseInt(this.cycleLengthField.getString()));
            this.showMainForm();
        }

        // EditDayForm
        if (d == this.editDayForm && c == this.okCommand) {
            // Applies the same defaults and range corrections as the entry form, this time to the
            // fields that showEditDayForm filled.
            if (this.nameField.size() == 0)
                this.nameField.setString("X");

            if (this.cycleLengthField.size() == 0)
                this.cycleLengthField.setString("28");

            if (this.cycleDayField.size() == 0)
                this.cycleDayField.setString("1");

            // korekce hranicnich hodnot
            if (Integer.parseInt(this.cycleLengthField.getString()) < 22)
                this.cycleLengthField.setString("28");
            if (Integer.parseInt(this.cycleLengthField.getString()) > 34)
                this.cycleLengthField.setString("28");
            if (Integer.parseInt(this.cycleDayField.getString()) >= Integer.parseInt(this.cycleLengthField.getString()) + 1)
                this.cycleDayField.setString("1");

            // updateRecords reads the corrected values straight from the TextFields, so the
            // corrections above must run first.
            this.updateRecords(this.currentIndex);
            this.showMainForm();
        }

        // CalendarForm
        if (d == this.calendarForm && c == this.backCommand)
            this.showMainForm();

        // HelpForm
        if (d == this.helpForm && c == this.backCommand)
            this.showMainForm();
    }

    public void showMainMenu() {
        this.display = Display.getDisplay(this);
        this.mainList = new List("Hlavn\u00ed nab\u00eddka", List.IMPLICIT);
        this.mainList.append("Konec", null);
        this.mainList.append("N\u00e1pov\u011bda", null);
        this.mainList.append("Zp\u011bt", null);
        this.mainList.setCommandListener(this);
        this.display.setCurrent(this.mainList);
    }

    public void showDayList() {
        this.display = Display.getDisplay(this);
        this.dayList = new List(this.store.getDayName(currentIndex), List.IMPLICIT);
        this.dayList.append("Kalend\u00e1\u0159", null);
        this.dayList.append("Upravit", null);
        this.dayList.append("Zp\u011bt", null);
        this.dayList.setCommandListener(this);
        this.display.setCurrent(this.dayList);
    }

    /**
     * Only a non-empty store gets nextCommand and the day summary, so the day list, calendar and
     * edit screens can be reached only when a record exists; an empty store shows a fixed title
     * and just the menu.
     */
    public void showMainForm() {
        this.display = Display.getDisplay(this);

        if (this.store.getRecordCount() != 0) {
            this.mainForm = new Form(" " + this.store.getDayName(currentIndex) + " ");
            this.mainForm.addCommand(this.nextCommand);
            this.mainForm.append(this.buildDayInfo());
        } else {
            this.mainForm = new Form(" My Girl ");
        }

        this.mainForm.addCommand(this.menuCommand);
        this.mainForm.setCommandListener(this);
        this.display.setCurrent(this.mainForm);
    }

    /**
     * Creates new TextFields each time, replacing any that the edit form left in the shared
     * fields; the name allows 15 characters, and the day and the length allow two digits each.
     */
    public void showNewDayForm() {
        this.display = Display.getDisplay(this);
        this.newDayForm = new Form("Nov\u00e1 d\u00edvka");
        this.nameField = new TextField("Jm\u00e9no", "", 15, TextField.ANY);
        this.cycleDayField = new TextField("Den cyklu", "", 2, TextField.NUMERIC);
        this.cycleLengthField = new TextField("D\u00e9lka cyklu", "", 2, TextField.NUMERIC);
        this.newDayForm.append(this.nameField);
        this.newDayForm.append(this.cycleDayField);
        this.newDayForm.append(this.cycleLengthField);
        this.newDayForm.addCommand(this.okCommand);
        this.newDayForm.setCommandListener(this);

        // nastavuji vychozi hodnoty poli
        this.nameField.setString("");
        this.cycleDayField.setString("");
        // The length starts at 28 while the day stays empty, and commandAction turns an empty day
        // into 1.
        this.cycleLengthField.setString("28");

        this.display.setCurrent(this.newDayForm);
    }

    public void showEditDayForm() {
        this.display = Display.getDisplay(this);
        this.editDayForm = new Form(" Upravit : ");
        this.nameField = new TextField("Jm\u00e9no", "", 15, TextField.ANY);
        this.cycleDayField = new TextField("Den cyklu", "", 2, TextField.NUMERIC);
        this.cycleLengthField = new TextField("D\u00e9lka cyklu", "", 2, TextField.NUMERIC);
        this.editDayForm.append(this.nameField);
        this.editDayForm.append(this.cycleDayField);
        this.editDayForm.append(this.cycleLengthField);
        this.editDayForm.addCommand(this.okCommand);
        this.editDayForm.setCommandListener(this);

        // nastavuji vychozi hodnoty poli
        this.nameField.setString(this.store.getDayName(currentIndex));
        // The day field shows today's day of the cycle from getCycleDay, so saving it unchanged on
        // the same day stores the same offset again.
        this.cycleDayField.setString(this.store.getCycleDay(currentIndex));
        this.cycleLengthField.setString(this.store.getCycleLength(currentIndex));

        this.display.setCurrent(this.editDayForm);
    }

    /**
     * Changes one record by rewriting the whole main store. Every record is copied into the backup
     * store, with the record at upIndex taken from the form fields; the main store is then
     * deleted, recreated and refilled from the backup. Record IDs are walked from 1 to the record
     * count, which matches the IDs as long as records are only added, as in this code.
     */
    boolean updateRecords(int upIndex) {
        String upName = null;
        int upCycleDay = 0;
        int upCycleLength = 0;

        // The backup store is expected to start empty, since every record in it is copied back;
        // deleting it at the end leaves none for the next call.
        this.store.openBackupStore("IxmeLorBAK");
        int rc = this.store.getRecordCount();

        this.recordIndex = 1;

        while (this.recordIndex <= rc) {
            if (this.recordIndex != upIndex) // krome toho na aktualizaci
            {
                upName = this.store.getDayName(this.recordIndex);
                // getCycleDay yields today's day of the cycle rather than the stored offset,
                // addBackupDay keeps that number, and addDay later turns it back into an offset.
                // For example, a record with offset 4 and length 28 on day 20000 since 1970 goes
                // into the backup as 5 and returns as offset 4.
                upCycleDay = Integer.parseInt(this.store.getCycleDay(this.recordIndex));
                upCycleLength = Integer.parseInt(this.store.getCycleLength(this.recordIndex));
            } else {
                upName = this.nameField.getString();
                upCycleDay = Integer.parseInt(this.cycleDayField.getString());
                upCycleLength = Integer.parseInt(this.cycleLengthField.getString());
            }

            // odeslu radek dat do zalohy
            this.store.addBackupDay(upName, upCycleDay, upCycleLength);

            this.recordIndex++;
        }

        // The main store must be closed before it can be deleted; reopening it with create set
        // gives an empty store whose record IDs start again at 1, so each copy gets back its old
        // position.
        this.store.closeMainStore();
        this.store.deleteStore("IxmeLor");
        this.store.openMainStore("IxmeLor");

        // zpatky: vse z backup store se zapise do noveho hlavniho store
        int bakrc = this.store.getBackupRecordCount();
        this.recordIndex = 1;

        while (this.recordIndex <= bakrc)
        {
            upName = this.store.getBackupDayName(this.recordIndex);
            upCycleDay = Integer.parseInt(this.store.getBackupCycleDay(this.recordIndex));
            upCycleLength = Integer.parseInt(this.store.getBackupCycleLength(this.recordIndex));
            this.store.addDay(upName, upCycleDay, upCycleLength);

            this.recordIndex++;
        }

        // Closed before deleting, for the same reason as the main store.
        this.store.closeBackupStore();
        this.store.deleteBackupStore("IxmeLorBAK");

        return true;
    }

    /**
     * Lists thirteen dates with their weekdays; each date is the day on which the current cycle
     * began, moved forward by a whole number of cycle lengths.
     */
    public void showCalendar() {
        this.display = Display.getDisplay(this);
        this.calendarForm = new Form("Kalend\u00e1\u0159");

        // Index 0 is unused, so month numbers 1 to 12 index the table directly.
        int[] month = new int[13];  // delka mesicu
        month[1] = 31;
        month[2] = 28;
        month[3] = 31;
        month[4] = 30;
        month[5] = 31;
        month[6] = 30;
        month[7] = 31;
        month[8] = 31;
        month[9] = 30;
        month[10] = 31;
        month[11] = 30;
        month[12] = 31;

        String dtstr = "";

        // zjistim aktualni datum
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int mon = cal.get(Calendar.MONTH) + 1;   // leden je 0!
        int day = cal.get(Calendar.DATE);

        int den = 0;
        // Today's date minus the day of the cycle plus one is the date in this month on which the
        // current cycle began, and it is zero or negative when that fell in an earlier month. For
        // example, on the 3rd at day 20 it is -16, and adding a length of 28 below makes it 12.
        int cycle = day - Integer.parseInt(this.store.getCycleDay(this.currentIndex)) + 1;

        String dayname = null;

        this.recordIndex = 1;
        while (this.recordIndex <= 13) {
            // Because the day of the cycle never exceeds the length, the first sum is at least
            // today's date plus one, so the first listed date falls after today.
            cycle = cycle + Integer.parseInt(this.store.getCycleLength(this.currentIndex));

            // February has 29 days in a year divisible by 4.
            month[2] = 28;
            if (year % 4 == 0)  // rok je prestupny (nedokonale - jen vyjma let delitelnych 100 => ne, ale delitelnych 400 => ano)
            {
                month[2] = 29;
            }

            // Whole months are carried until the day fits its month. For example, 8 + 28 = 36 in
            // January becomes 5 in month 2.
            while (cycle >= month[mon] + 1) {
                cycle = cycle - month[mon];
                mon++;
                if (mon >= 13) { // new year case
                    mon = 1;
                    year++;
                }
            }

            dtstr = Integer.toString(cycle) + "." + Integer.toString(mon) + "." + Integer.toString(year);
            // Setting the date, month and year on the Calendar makes the next get compute the
            // weekday of the listed date.
            cal.set(Calendar.DATE, cycle);  // day
            cal.set(Calendar.MONTH, mon - 1); // month
            cal.set(Calendar.YEAR, year); // year

            den = cal.get(Calendar.DAY_OF_WEEK);
            if (den == Calendar.MONDAY) {
                dayname = "Pond\u011bl\u00ed";
            }
            if (den == Calendar.TUESDAY) {
                dayname = "\u00dater\u00fd";
            }
            if (den == Calendar.WEDNESDAY) {
                dayname = "St\u0159eda";
            }
            if (den == Calendar.THURSDAY) {
                dayname = "\u010ctvrtek";
            }
            if (den == Calendar.FRIDAY) {
                dayname = "P\u00e1tek";
            }
            if (den == Calendar.SATURDAY) {
                dayname = "Sobota";
            }
            if (den == Calendar.SUNDAY) {
                dayname = "Ned\u011ble";
            }

            this.calendarForm.append(dtstr + " - " + dayname + "\n");

            this.recordIndex++;
        }

        this.calendarForm.addCommand(this.backCommand);
        this.calendarForm.setCommandListener(this);
        this.display.setCurrent(this.calendarForm);
    }

    /**
     * Builds the main-form text from today's day of the cycle and the cycle length, using only
     * subtraction and caps; the worked numbers below assume a length of 28.
     */
    String buildDayInfo() {
        String dayInfo = "";
        int day = Integer.parseInt(this.store.getCycleDay(this.currentIndex));
        int cycle = Integer.parseInt(this.store.getCycleLength(this.currentIndex));
        dayInfo = "Den: " + day;
        dayInfo += "\n\nDn\u016f do...";
        // The Ovulace countdown is length - 13 - day, for example 28 - 13 - 5 = 10 on day 5; it
        // turns negative once that day has passed.
        dayInfo += "\nOvulace: " + (cycle - 13 - day);
        // The Menstruace countdown, length + 1 - day, is the number of days to the next day 1, for
        // example 24 on day 5; it is left out for days 1 to 3.
        if (day > 3) {
            dayInfo += "\nMenstruace: " + (cycle + 1 - day);
        }

        dayInfo += "\n\nPravd\u011bpodobnost ...";
        // The first score is 6 minus the distance from the Ovulace day, with the distance capped
        // at 6: day 5 gives distance 10, capped to 6, so 0/6, and day 14 gives distance 1, so 5/6.
        int den = cycle - 13 - day;
        if (den < 0) {
            den = -den;
        }
        if (den > 6) {
            den = 6;
        }

        dayInfo += "\nOt\u011bhotn\u011bn\u00ed: " + (6 - den) + "/6";
        // The PMS score rises as the end of the cycle nears: it uses length - day capped at 12,
        // except that days 1 and 2 use the day itself. Day 5 gives 23, capped to 12, so 0/12; day
        // 25 gives 3, so 9/12; day 1 gives 11/12.
        den = cycle - day;
        if (den > 12) {
            den = 12;
        }
        if (day < 3) {
            den = day;
        }
        dayInfo += "\nPMS: " + (12 - den) + "/12";

        // The last score is 7 - day for days 1 to 6, capped at 4, and 0 after that: day 1 gives
        // 4/4, day 5 gives 2/4 and day 7 gives 0/4.
        den = 0;
        if (day <= 6) {
            den = 7 - day;  // pro day 1-6 je menstruace
        }
        if (den > 4) {
            den = 4;
        } // 4 dny
        dayInfo += "\nMenstruace: " + den + "/4";
        return dayInfo;
    }

    /**
     * Shows one long text item with only backCommand, which commandAction maps back to the main
     * form; the method always returns true.
     */
    boolean showHelp() {
        this.display = Display.getDisplay(this);
        this.helpForm = new Form("N\u00e1pov\u011bda");

        String space = "";
        space = "Tato aplikace \"vypo\u010d\u00edt\u00e1v\u00e1\" za kolik dn\u00ed m\u00e1 nastat ovulace, menstruace";
        space += " a pravd\u011bpodobnosti p\u0159\u00edpadn\u00e9ho ot\u011bhotn\u011bn\u00ed, premenstrua\u010dn\u00edho syndromu a s\u00edly menstruace.\n";
        space += "Rovnou \u0159\u00edk\u00e1m \u017ee \u010d\u00edsla jsou nespolehliv\u00e1 a na p\u0159\u00edpadn\u00e9 reklamace nem\u016f\u017eu br\u00e1t z\u0159etel. :-)\n";
        space += "D\u00e1le se tu d\u00e1 naj\u00edt i Kalend\u00e1\u0159 menstruac\u00ed na dal\u0161\u00edch 12 m\u011bs\u00edc\u016f.\n";

        space += "Podrobn\u011bj\u0161\u00ed vysv\u011btlen\u00ed n\u011bkter\u00fdch pojm\u016f:\n";
        space += "\"Den cyklu\" je den kdy d\u00edvka za\u010dala menstruovat.\n";
        space += "\"D\u00e9lka cyklu\" je obvykle 28 dn\u00ed.\n";
        space += "\"Dny do ovulace\" je po\u010det dn\u00ed kdy dojde k uvoln\u011bn\u00ed vaj\u00ed\u010dka a kdy je dost velk\u00e1 ";
        space += "pravd\u011bpodobnost ot\u011bhotn\u011bn\u00ed. Z\u00e1porn\u00e1 hodnota \u0159\u00edk\u00e1 \u017ee tento den je u\u017e pry\u010d.\n";
        space += "Ovl\u00e1d\u00e1n\u00ed:\n";
        space += "\"Menu\" m\u00e1 tyto polo\u017eky:\n";
        space += "\"Konec\" ukon\u010d\u00ed aplikaci a \"N\u00e1pov\u011bda\" je toto.\n";
        space += "Pokud nen\u00ed v datab\u00e1zi ani jedna d\u00edvka nezobraz\u00ed se druh\u00e9 menu \"Dal\u0161\u00ed\". ";
        space += "V n\u011bm jsou tyto polo\u017eky:\n";
        space += "\"Kalend\u00e1\u0159\" kter\u00fd vyp\u00ed\u0161e za\u010d\u00e1te\u010dn\u00ed dny dal\u0161\u00edch menstruac\u00ed. Toto jsem p\u0159idal na \u017e\u00e1dost m\u00e9 ";
        space += "\u017eeny kv\u016fli pl\u00e1nov\u00e1n\u00ed dovolen\u00fdch apod.\n";
        space += "\"Upravit\" upravuje hodnoty sou\u010dasn\u011b zobrazen\u00e9 d\u00edvky.";
        space += "\nHezky si tento progr\u00e1mek u\u017eijte a pokud se V\u00e1m l\u00edb\u00ed nebo ";
        space += "pokud m\u00e1te p\u0159ipom\u00ednku, pi\u0161te na author@mail.example\n";
        space += "Tato aplikace je FREE.\n";

        this.helpForm.append(space);
        this.helpForm.addCommand(this.backCommand);
        this.helpForm.setCommandListener(this);

        this.display.setCurrent(this.helpForm);
        return true;
    }

    /**
     * Closing the store on pause lets startApp reopen it when the MIDlet resumes.
     */
    public void pauseApp() // uvolnim RecordStore
    {
        this.store.closeMainStore();
    }

    /**
     * Called by the platform and also from commandAction; the store is closed before
     * notifyDestroyed ends the MIDlet.
     */
    public void destroyApp(boolean uc) // uzavru RecordStore a ukoncim MIDlet
    {
        this.store.closeMainStore();
        this.notifyDestroyed();
    }
}
