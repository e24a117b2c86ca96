package pl.bralelix.versacontrol.communication.central;

import pl.bralelix.versacontrol.communication.Frame;
import pl.bralelix.versacontrol.communication.FrameBuilder;
import pl.bralelix.versacontrol.util.HexUtils;

/**
 * Assembles a central panel frame as hex text: the control byte, two fixed bytes, the command type
 * and the command's bytes. The text goes through fillTo16Bytes and gets a length prefix computed
 * over the result, and then it is converted to raw bytes.
 */
public class CentralFrameBuilder extends FrameBuilder {
    public static final int KEEP_ALIVE = 0;
    public static final int BUS = 1;
    public static final int CYCLIC = 2;

    public static final int LENGTH_BYTES_COUNT = 4;

    /**
     * Boxed so that an unset value stays null and build can refuse to run; setControl must be
     * called before build.
     */
    private Byte control;

    public CentralFrameBuilder setControl(byte control) {
        this.control = control;
        return this;
    }

    @Override
    public Frame build() {
        if (control == null) {
            throw new IllegalStateException("Control byte is not set.");
        }

        if (getCommand() == null) {
            throw new IllegalStateException("Command is not set.");
        }

        String data = "";

        data += HexUtils.fromByte(control);

        data += "4D";
        data += "05";
        // The command type is written as one byte. build assumes a CentralCommand, so a command of
        // any other class makes this cast throw.
        data += HexUtils.fromInt(((CentralCommand) getCommand()).getCommandType(), 1);

        String bytes = HexUtils.fromByteArray(getCommand().getBytes());

        data += bytes;

        data = fillTo16Bytes(data);

        // The length is computed after padding and before the prefix is added, so it covers the
        // padded body but not the prefix itself.
        String length = calculateBytesLength(data, LENGTH_BYTES_COUNT);

        data = length + data;

        byte[] bytesFinal = HexUtils.toByteArray(data);

        return new Frame(bytesFinal);

    }

}
