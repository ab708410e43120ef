/*
 * Stand-in for the RM reader SDK's callback interface android.rmapi.listener.Read_Callbacklistener
 * (not served by any registry): the data of a tag read by bytes.RfidReader.
 */
package android.rmapi.listener;

public interface Read_Callbacklistener {
    void read_Callback(boolean isSucc, String msg);
}
