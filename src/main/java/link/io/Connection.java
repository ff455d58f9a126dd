package link.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-way byte stream between the sender and the receiver of a transfer.
 */
public interface Connection {
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
