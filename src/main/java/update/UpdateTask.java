package update;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware file with YMODEM: after the receiver's 'C', a header block with the file name,
 * size and extra text, then the file in 1024-byte blocks with CRC-16 (resent on NAK), EOT, and the
 * empty closing block. The bytes the module sends back come in through onDataReceived.
 */
public class UpdateTask {
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte CRC_REQUEST = 'C';
    private static final int MAX_RETRIES = 10;
    private static final long TIMEOUT_SECONDS = 10;

    private final String name;
    private final String path;
    private final String extra;
    private final UpdateListener listener;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();

    private UpdateTask(Builder builder) {
        this.name = builder.name;
        this.path = builder.path;
        this.extra = builder.extra;
        this.listener = builder.listener;
    }

    public static class Builder {
        private String name;
        private String path;
        private String extra = "";
        private UpdateListener listener;

        public Builder setContext(Context context) {
            return this;
        }

        /** The file name, sent in the header block. */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /** The folder that holds the file. */
        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra == null ? "" : extra;
            return this;
        }

        public Builder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public UpdateTask build() {
            return new UpdateTask(this);
        }
    }

    /** Runs the transfer on its own thread. */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(Files.readAllBytes(new File(path, name).toPath()));
                    listener.onSuccess();
                } catch (IOException | InterruptedException e) {
                    listener.onFailure(e.getMessage());
                }
            }
        }, "UpdateTask").start();
    }

    public void onDataReceived(byte[] data) {
        for (byte b : data) {
            received.add(b);
        }
    }

    private void send(byte[] file) throws IOException, InterruptedException {
        expect(CRC_REQUEST);
        byte[] header = (name + "\0" + file.length + (extra.isEmpty() ? "" : " " + extra) + "\0")
                .getBytes(StandardCharsets.US_ASCII);
        sendBlock(0, header, 128);
        expect(CRC_REQUEST);
        int seq = 1;
        for (int offset = 0; offset < file.length; offset += 1024, seq++) {
            int len = Math.min(1024, file.length - offset);
            byte[] data = new byte[len];
            System.arraycopy(file, offset, data, 0, len);
            sendBlock(seq, data, 1024);
            listener.onProgress(file.length, offset + len);
        }
        // The receiver answers the first EOT with NAK and the second with ACK; an ACK at once is
        // taken as well.
        listener.onSend(new byte[]{EOT});
        if (next() != ACK) {
            listener.onSend(new byte[]{EOT});
            expect(ACK);
        }
        expect(CRC_REQUEST);
        sendBlock(0, new byte[0], 128);
    }

    /** Sends one block, padded to its size, until the receiver acknowledges it. */
    private void sendBlock(int seq, byte[] data, int size) throws IOException, InterruptedException {
        byte[] block = new byte[size + 5];
        block[0] = size == 1024 ? STX : SOH;
        block[1] = (byte) seq;
        block[2] = (byte) ~seq;
        for (int i = 0; i < size; i++) {
            // Data blocks are padded with SUB (0x1A), the header blocks with zeros.
            block[3 + i] = i < data.length ? data[i] : (size == 1024 ? (byte) 0x1A : 0);
        }
        int crc = crc16(block, 3, size);
        block[size + 3] = (byte) (crc >> 8);
        block[size + 4] = (byte) crc;
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            listener.onSend(block);
            if (next() == ACK) {
                return;
            }
        }
        throw new IOException("block " + seq + " refused " + MAX_RETRIES + " times");
    }

    private void expect(byte wanted) throws IOException, InterruptedException {
        byte b = next();
        if (b != wanted) {
            throw new IOException(String.format("expected 0x%02X, got 0x%02X", wanted, b));
        }
    }

    /** The next byte from the receiver; CAN cancels and silence past the timeout fails. */
    private byte next() throws IOException, InterruptedException {
        Byte b = received.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (b == null) {
            throw new IOException("no answer from the module");
        }
        if (b == CAN) {
            throw new IOException("transfer cancelled by the module");
        }
        return b;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
