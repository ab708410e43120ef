package update;

/**
 * What a firmware transfer reports: bytes to send to the module, progress, and the outcome.
 */
public interface UpdateListener {
    void onSend(byte[] bytes);

    /** After each data block: the file size and the number of bytes sent so far. */
    void onProgress(int size, int index);

    void onSuccess();

    void onFailure(String str);
}
