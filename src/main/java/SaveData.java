import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress, kept in the record store "harrysave", record 1:
 *   byte unlockedStage; 8 × int highScores
 * GameCanvas calls load() once at start-up; the level hooks save.
 */
public final class SaveData
{
    private static final String STORE = "harrysave";

    // Highest unlocked stage + 1 (stage 0 is open from the start)
    public static byte unlockedStage = 1;
    // Best score per slot (stage 12 shares slot 7)
    public static int[] highScores = new int[8];

    // Number of set bits in a progress bit mask
    public static int countSet(int flags)
    {
        int n = 0;

        // The unsigned shift clears the top bit too, so a negative mask ends after at most 32
        // steps.
        for(; flags != 0; flags >>>= 1)
            n += flags & 1;

        return n;
    }

    public static void onLevelLoaded()
    {
        save();
    }

    public static void onLevelRestarted()
    {
        save();
    }

    // Reads the saved values; keeps the defaults when there is nothing (or nothing readable)
    public static void load()
    {
        RecordStore rs = null;

        try
        {
            // Passing true creates the store on first run, so an empty store is the normal
            // first-start case.
            rs = RecordStore.openRecordStore(STORE, true);

            if(rs.getNumRecords() > 0)
            {
                // Only record 1 is read. The first record added to an empty store gets id 1, which
                // is the one save() writes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                byte stage = in.readByte();
                int[] scores = new int[8];

                for(int i = 0; i < 8; i++)
                    scores[i] = in.readInt();

                // A stored stage below 1, including a negative byte, falls back to 1 so stage 0
                // stays open.
                unlockedStage = stage < 1 ? 1 : stage;
                // Set only after all eight ints were read, so a short or unreadable record leaves
                // both defaults untouched.
                highScores = scores;
            }
        } catch(Exception e)
        {
        }

        // Called after the catch, so the store is closed whether or not the read failed.
        close(rs);
    }

    public static void save()
    {
        RecordStore rs = null;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps the low 8 bits of the value.
            out.writeByte(unlockedStage);

            for(int i = 0; i < 8; i++)
                out.writeInt(highScores[i]);

            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);

            // Overwrites record 1 once it exists, otherwise creates it. The store only ever holds
            // that one record.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
        } catch(Exception e)
        {
        }

        close(rs);
    }

    private static void close(RecordStore rs)
    {
        if(rs == null)
            return;

        try
        {
            rs.closeRecordStore();
        } catch(Exception e)
        {
        }
    }
}
