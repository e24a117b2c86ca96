package pl.bralelix.versacontrol.communication.central;

import java.io.InputStream;
import java.util.Arrays;

import pl.bralelix.versacontrol.communication.FrameReader;

/**
 * Reads central panel frames from a stream, exposing the byte at index 6 as the unsigned code and
 * every byte after it as the data.
 */
public class CentralFrameReader extends FrameReader {

    public CentralFrameReader(InputStream is) {
        super(is);
    }

    @Override
    public int getCode() {
        return getFrame().getBytes()[6] & 0xFF;
    }

    @Override
    public byte[] getData() {
        // copyOfRange returns a new array, so changing the result leaves the frame's bytes
        // untouched.
        return Arrays.copyOfRange(getFrame().getBytes(), 7, getFrame().getBytes().length);
    }

    @Override
    public int getLengthBytesCount() {
        return CentralFrameBuilder.LENGTH_BYTES_COUNT;
    }

}
