package pl.bralelix.versacontrol.communication.central;

import java.nio.charset.Charset;

import pl.bralelix.versacontrol.communication.Command;
import pl.bralelix.versacontrol.util.ByteUtils;
import pl.bralelix.versacontrol.util.HexUtils;

public abstract class CentralCommand extends Command {

    public int getDataLength() {
        return getData().length;
    }

    /**
     * 8-bit signed number.
     *
     * @param index Index of byte to get.
     * @return Value of selected byte.
     */
    public byte getByte(int index) {
        return getData()[index];
    }

    /**
     * 8-bit unsigned number with value 0..255.
     *
     * @param index Index of byte to get.
     * @return Value of selected byte.
     */
    public int getInt(int index) {
        return ByteUtils.getInt(getData()[index]);
    }

    /**
     * Number composed of a sequence of bytes.
     *
     * @param offset Start index.
     * @param length Count of bytes.
     * @return Value of bytes sequence.
     */
    public int getInt(int offset, int length) {
        return ByteUtils.byteArrayToInt(getData(), offset, length);
    }

    /**
     * Selected bit in byte.
     *
     * @param index Byte index.
     * @param bit   Bit index in range from 0 to 7.
     * @return Value of selected bit.
     */
    public boolean getBit(int index, int bit) {
        return ByteUtils.getBit(getData()[index], bit);
    }

    /**
     * Returns bytes converted to ascii.
     *
     * @param offset  Start index.
     * @param length  Count of bytes.
     * @param charset Character set that should be used for conversion.
     * @return Value of bytes sequence.
     */
    public String getAscii(int offset, int length, Charset charset) {
        return ByteUtils.toAscii(getData(), offset, length, charset);
    }

    /**
     * Returns bytes converted to hexadecimal string.
     *
     * @param offset Start index.
     * @param length Count of bytes.
     * @return Value of bytes sequence.
     */
    public String getHex(int offset, int length) {
        return HexUtils.fromByteArray(getData(), offset, length);
    }

    /**
     * It should be one of constants:
     * <p/>
     * CentralFrameBuilder.KEEP_ALIVE
     * CentralFrameBuilder.BUS
     * CentralFrameBuilder.CYCLIC
     */
    public abstract int getCommandType();

    public abstract byte[] getData();

}
