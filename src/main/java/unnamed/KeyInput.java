package unnamed;

/**
 * Key queue: keys are added on the event thread and read on the game thread.
 * Keys as the canvas reads them: 0 left soft key, 1 right soft key, 2 fire,
 * 3 left, 4 right, 5 up, 6 down, and the number keys as their characters.
 */
public final class KeyInput {
    public boolean pending;
    public int kind;
    private final char[] keys = new char[32];
    private final byte[] kinds = new byte[32];
    private int first;
    private int count;

    public final void press(int keyCode) {
        add(keyCode, 0);
    }

    public final void release(int keyCode) {
        add(keyCode, 1);
    }

    /** The oldest key; kind is then 0 for a press, 1 for a release. */
    public final synchronized char nextKey() {
        char key = keys[first];
        kind = kinds[first];
        first = (first + 1) % keys.length;
        count--;
        pending = count > 0;
        return key;
    }

    public final synchronized void clear() {
        count = 0;
        pending = false;
    }

    private synchronized void add(int keyCode, int keyKind) {
        int key;
        switch (keyCode) {
            case -6:
                key = 0;
                break;
            case -7:
                key = 1;
                break;
            case -5:
                key = 2;
                break;
            case -3:
                key = 3;
                break;
            case -4:
                key = 4;
                break;
            case -1:
                key = 5;
                break;
            case -2:
                key = 6;
                break;
            default:
                if (keyCode < '0' || keyCode > '9')
                    return;
                key = keyCode;
        }
        if (count == keys.length)
            return;

        int i = (first + count) % keys.length;
        keys[i] = (char) key;
        kinds[i] = (byte) keyKind;
        count++;
        pending = true;
    }
}
