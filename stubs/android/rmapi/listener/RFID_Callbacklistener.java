/*
 * Stand-in for the RM reader SDK's callback interface android.rmapi.listener.RFID_Callbacklistener
 * (not served by any registry): one inventory result from bytes.RfidReader.
 */
package android.rmapi.listener;

public interface RFID_Callbacklistener {
    void rfid_Callback(boolean isSucc, String msg);
}
