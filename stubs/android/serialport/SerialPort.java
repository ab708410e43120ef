/*
 * Stand-in for the device's serial port library android.serialport.SerialPort (native code for
 * Android, not served by any registry). It opens the device file for reading and writing; here a
 * pseudo-terminal made by socat plays the port, already set raw, so the baud rate and flags are not
 * applied.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) {
        try {
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device);
        } catch (IOException e) {
            throw new SecurityException("cannot open " + device + ": " + e.getMessage(), e);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
