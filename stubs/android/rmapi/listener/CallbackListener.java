/*
 * Stand-in for the RM reader SDK's callback interface android.rmapi.listener.CallbackListener
 * (not served by any registry): the result of a command that bytes.RfidReader sent.
 */
package android.rmapi.listener;

public interface CallbackListener {
    void callback(boolean isSucc, String msg);
}
