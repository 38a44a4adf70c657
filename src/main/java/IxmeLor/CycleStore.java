/*
 * Persists cycle records in MIDP record stores, each record holding three modified-UTF strings: a
 * name, a day value and a cycle length, both numbers as decimal text. In the main store the day
 * value is an offset that dayInCycle computes from the day of the cycle and today's date.
 * getCycleDay turns it back with currentCycleDay, so the day reported advances by one each day
 * without rewriting the record. The backup store uses the same layout but holds plain day-of-cycle
 * numbers; the caller fills and drains it while the main store is rebuilt. Every store method
 * catches all exceptions, prints them and reports failure as false, null or 0, and the matching
 * open method must run before any other main or backup call.
 */
package IxmeLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public class CycleStore {
    // main store
    public RecordStore mainStore;
    // temporary backup store used while rewriting records
    public RecordStore backupStore;

    /**
     * Both stores stay null until openMainStore or openBackupStore runs, so an earlier call fails
     * inside its try block and reports false, null or 0.
     */
    public CycleStore() {
    }

    // day operations
    public boolean addDay(String name, int day, int length) {
        // The record is built in memory first so that addRecord gets a single byte array.
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(byteArrayStream);
        try {
            // stored as offset against days since 1970
            day = this.dayInCycle(day, length);

            // Keep the order name, day, length, because every reader skips fields by calling
            // readUTF in this same order.
            outputstream.writeUTF(name);
            // The day is written as text rather than with writeInt, so readers must use
            // Integer.parseInt; a value from dayInCycle lies between 0 and length-1.
            outputstream.writeUTF(Integer.toString(day));
            outputstream.writeUTF(Integer.toString(length));
            byte[] b = byteArrayStream.toByteArray();
            this.mainStore.addRecord(b, 0, b.length); // data, offset, delka
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Passing true creates the store when it does not exist, so on first run this opens an empty
     * store and getRecordCount reports 0.
     */
    boolean openMainStore(String dbname) {
        try {
            this.mainStore = RecordStore.openRecordStore(dbname, true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The store has to be closed before deleteStore can remove it, which is why updateRecords
     * closes it first.
     */
    protected void closeMainStore() {
        try {
            this.mainStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes any store name, so it can remove the main store or the backup store; deleting a store
     * that is still open fails and returns false.
     */
    boolean deleteStore(String storename) {
        try {
            RecordStore.deleteRecordStore(storename);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The argument is a record ID counted from 1, and the name is the first field, so a single
     * readUTF is enough.
     */
    String getDayName(int index) {
        String str = null;
        try {
            byte[] b = this.mainStore.getRecord(index);
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(b);
            DataInputStream inputstream = new DataInputStream(byteArrayStream);
            str = inputstream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str;
    }

    /**
     * Skips the name and reads the stored offset, then fetches the length through getCycleLength,
     * which reads the record a second time; both go through currentCycleDay, so the result is
     * today's day of the cycle from 1 to the length, not the stored value.
     */
    String getCycleDay(int index) {
        String str1 = null;
        try {
            byte[] b1 = this.mainStore.getRecord(index);
            ByteArrayInputStream byteArrayStream1 = new ByteArrayInputStream(b1);
            DataInputStream inputstream1 = new DataInputStream(byteArrayStream1);

            inputstream1.readUTF();
            str1 = inputstream1.readUTF();
            String length = this.getCycleLength(index);

            // stored offset converted back to today's day in cycle
            return Integer.toString(
                    this.currentCycleDay(Integer.parseInt(str1), Integer.parseInt(length))
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The length is the third field, so the first two are read and discarded.
     */
    String getCycleLength(int index) {
        String str = null;
        try {
            byte[] b = this.mainStore.getRecord(index);
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(b);
            DataInputStream inputstream = new DataInputStream(byteArrayStream);
            inputstream.readUTF();
            inputstream.readUTF();
            str = inputstream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str;
    }

    /**
     * Any failure, including a store that has not been opened, yields 0, which startApp and
     * showMainForm treat as an empty store.
     */
    int getRecordCount() {
        int rc = 0;
        try {
            rc = this.mainStore.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }


    //===========================================================================


    boolean openBackupStore(String dbname) {
        // Opens or creates the backup store; if a store of that name already exists, it is reused
        // together with its records.
        try {
            this.backupStore = RecordStore.openRecordStore(dbname, true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Must run before deleteBackupStore can remove the backup store.
     */
    protected void closeBackupStore() {
        try {
            this.backupStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean deleteBackupStore(String storename) {
        try {
            RecordStore.deleteRecordStore(storename);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Unlike addDay, this stores the day number as given, without turning it into an offset, so
     * the backup keeps the day of the cycle that getCycleDay reported.
     */
    public boolean addBackupDay(String name, int day, int length) {
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(byteArrayStream);
        try {
            outputstream.writeUTF(name);
            outputstream.writeUTF(Integer.toString(day));
            outputstream.writeUTF(Integer.toString(length));
            byte[] b = byteArrayStream.toByteArray();
            this.backupStore.addRecord(b, 0, b.length); // data, offset, delka
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    String getBackupDayName(int index) {
        String str = null;
        try {
            byte[] b = this.backupStore.getRecord(index);
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(b);
            DataInputStream inputstream = new DataInputStream(byteArrayStream);
            str = inputstream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str;
    }

    /**
     * Returns the raw second field with no currentCycleDay conversion, because backup records
     * already hold day-of-cycle numbers, which addDay converts again when they are copied back.
     */
    String getBackupCycleDay(int index) {
        String str1 = null;
        try {
            byte[] b1 = this.backupStore.getRecord(index);
            ByteArrayInputStream byteArrayStream1 = new ByteArrayInputStream(b1);
            DataInputStream inputstream1 = new DataInputStream(byteArrayStream1);

            inputstream1.readUTF();
            str1 = inputstream1.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str1;
    }

    String getBackupCycleLength(int index) {
        String str = null;
        try {
            byte[] b = this.backupStore.getRecord(index);
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(b);
            DataInputStream inputstream = new DataInputStream(byteArrayStream);
            inputstream.readUTF();
            inputstream.readUTF();
            str = inputstream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return str;
    }

    /**
     * Returns 0 on any failure, in the same way as getRecordCount.
     */
    int getBackupRecordCount() {
        int rc = 0;
        try {
            rc = this.backupStore.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }


    //===========================================================================


    int dayInCycle(int theday, int lenday) {
        // Turns a day of the cycle into the offset that addDay stores; currentCycleDay undoes it.
        Date today = null;
        long timenow = 0;
        int dayinCycle = 0;

        // Only a day from 1 to the length is converted; any other value, such as 0, leaves the
        // result at 0 and the clock is not read.
        if ((theday > 0) && (theday <= lenday)) {
            today = new Date(); // now
            timenow = today.getTime(); // milisekundy od ledna 1970

            dayinCycle = theday - 1;   // day minus one
            // Dividing the milliseconds by 86400000 gives whole UTC days since 1970, and
            // subtracting the zero-based day then taking the remainder gives an offset from 0 to
            // length-1. For example, on day 20010 with day 1 and length 30, (20010 - 0) % 30 = 0,
            // and currentCycleDay(0, 30) gives back 1.
            dayinCycle = (int) (((timenow / (86400000)) - (dayinCycle)) % (lenday));
        }
        return dayinCycle;
    }

    /**
     * The inverse of dayInCycle: ((days since 1970 - offset) mod length) + 1. For example, on day
     * 20000 since 1970 offset 4 and length 28 give (20000 - 4) % 28 + 1 = 5, and one day later 6.
     */
    int currentCycleDay(int rcCycleOffset, int rcCycleLength) {
        Date today = new Date(); // now
        long timenow = today.getTime(); // milisekundy od ledna 1970

        int dayinCycle = (int) (((timenow / (86400000)) - rcCycleOffset) % rcCycleLength); // 86400000 = ms za den

        return (dayinCycle + 1);
    }
}
