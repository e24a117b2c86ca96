/*
 * Encodes a cyclic block command as a two-byte address, a one-byte length and an optional payload.
 * The BLOCK_ constants pack address and length into one int for the single-int constructor, and
 * getHeader rebuilds that packed form.
 */
package pl.bralelix.versacontrol.communication.central;

/**
 * Cyclic command addressing a data block by address and length.
 */
public class CentralCyclicCommand extends CentralCommand {
    /**
     * Each constant is the address shifted left eight bits plus the length, so BLOCK_USER_NAMES_1
     * (0x0031F0) means address 0x0031 and length 0xF0.
     */
    public static final int BLOCK_STATE = 0x000031;
    public static final int BLOCK_USER_NAMES_1 = 0x0031F0;
    public static final int BLOCK_USER_NAMES_2 = 0x0121F0;
    public static final int BLOCK_USER_NAMES_3 = 0x021110;
    public static final int BLOCK_INPUT_NAMES_1 = 0x0221F0;
    public static final int BLOCK_INPUT_NAMES_2 = 0x0311F0;
    public static final int BLOCK_INPUT_NAMES_3 = 0x0401F0;
    public static final int BLOCK_INPUT_NAMES_4 = 0x04F118;
    public static final int BLOCK_OUTPUT_NAMES = 0x0509C0;
    public static final int BLOCK_ZONE_NAMES = 0x05C920;
    public static final int BLOCK_EXPANDER_NAMES_1 = 0x05E9C0;
    public static final int BLOCK_EXPANDER_NAMES_2 = 0x06A9C0;
    public static final int BLOCK_PHONE_NAMES = 0x076980;
    public static final int BLOCK_TIMER_NAMES = 0x07E940;
    private int address;
    private byte length;
    private byte[] data = {};

    public CentralCyclicCommand() {}

    public CentralCyclicCommand(int address, byte length) {
        this.setAddress(address);
        this.setLength(length);
    }

    public CentralCyclicCommand(int address, int length) {
        this(address, (byte) length);
    }

    /**
     * Splits a packed value: 0x04F118 gives address 0x04F1 and length 0x18.
     */
    public CentralCyclicCommand(int addressAndLength) {
        this(addressAndLength >> 8, addressAndLength & 0xFF);
    }

    @Override
    public byte[] getBytes() {
        byte[] data = getData();

        byte[] bytes = new byte[3 + data.length];
        // Only the low 16 bits of the address are written, high byte first.
        bytes[0] = (byte) (address >> 8);
        bytes[1] = (byte) (address & 0xFF);
        bytes[2] = length;
        System.arraycopy(data, 0, bytes, 3, data.length);

        return bytes;
    }

    public int getHeader() {
        // Masking restores the length as unsigned, so 0xF0, stored as -16, rebuilds 0x0031F0
        // rather than a smaller value.
        return (address << 8) + (length & 0xFF);
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setAddress(byte high, byte low) {
        // The low byte is masked so that a value above 0x7F is not sign-extended into the high
        // part.
        this.address = (high << 8) + (low & 0xFF);
    }

    public byte getLength() {
        return length;
    }

    @Override
    public int getCommandType() {
        return CentralFrameBuilder.CYCLIC;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public void setLength(int length) {
        this.setLength((byte) length);
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
