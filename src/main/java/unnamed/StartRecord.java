package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Remembers across runs that the game has been started once, in a record store.
 */
public class StartRecord {
    private static final String STORE_NAME = "start";

    /**
     * Returns whether the start record exists in the named store (null for the default one).
     */
    public boolean hasRecord(String storeName) {
        try {
            // With false a missing store is not created; openRecordStore throws, and the catch
            // turns that into false.
            RecordStore store = RecordStore.openRecordStore(storeName != null ? storeName : STORE_NAME, false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records the start: adds a record holding value (recordId -1 asks for a new record).
     */
    public void addRecord(int value, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Only the low byte of value is stored, so 300 reads back as 44.
            byte[] data = {(byte) value};
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
