package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Resources, texts and the record store. */
public final class DataUtil {

    /** The whole resource at path. */
    public static byte[] readResource(String path) {
        try {
            InputStream in = DataUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The first count lines of a UTF-8 text; line i is string i. */
    public static String[] readStrings(byte[] data, int count) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            text = new String(data);
        }
        String[] strings = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            strings[i] = text.substring(start, end);
            start = Math.min(end + 1, text.length());
        }
        return strings;
    }

    /** The text with each occurrence of from replaced by to. */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        for (int i; (i = text.indexOf(from, start)) >= 0; start = i + from.length())
            result.append(text.substring(start, i)).append(to);
        return result.append(text.substring(start)).toString();
    }

    /** Keeps the bytes as the store's one record. */
    public static void writeRecord(String store, ByteArrayOutputStream bytes) throws RecordStoreException {
        RecordStore records = RecordStore.openRecordStore(store, true);
        byte[] data = bytes.toByteArray();
        if (records.getNumRecords() == 0)
            records.addRecord(data, 0, data.length);
        else
            records.setRecord(1, data, 0, data.length);
        records.closeRecordStore();
    }

    /** The store's record, or null when the store or its record is missing. */
    public static DataInputStream openRecord(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] data = records.getNumRecords() > 0 ? records.getRecord(1) : null;
            records.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
