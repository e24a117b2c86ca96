package pl.bralelix.versacontrol.communication.central;

import pl.bralelix.versacontrol.central.Protocol;

public class CentralAliveCommand extends CentralCommand {
    private byte[] data = {};

    @Override
    public int getCommandType() {
        return CentralFrameBuilder.KEEP_ALIVE;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * The data must have a length of 13 or 29 bytes.
     *
     * @param data Data returned from the panel.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Version of the supported protocol.
     *
     * @return Version of the supported protocol.
     */
    public Protocol getProtocol() {
        if (13 == getDataLength()) {
            return Protocol.getDefault();
        } else {
            return new Protocol(getInt(11), getInt(12));
        }
    }

    /**
     * User names CRC sum.
     *
     * @return User names CRC sum.
     */
    public String getUserCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(13, 2) : null;
    }

    /**
     * Inputs names CRC sum.
     *
     * @return Inputs names CRC sum.
     */
    public String getInputCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(15, 2) : null;
    }

    /**
     * Outputs names CRC sum.
     *
     * @return Outputs names CRC sum.
     */
    public String getOutputCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(17, 2) : null;
    }

    /**
     * Zones names CRC sum.
     *
     * @return Zones names CRC sum.
     */
    public String getZoneCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(19, 2) : null;
    }

    /**
     * Expanders names CRC sum.
     *
     * @return Expanders names CRC sum.
     */
    public String getExpanderCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(21, 2) : null;
    }

    /**
     * Phone book CRC sum.
     *
     * @return Phone book CRC sum.
     */
    public String getPhoneCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(23, 2) : null;
    }

    /**
     * Timers CRC sum.
     *
     * @return Timers CRC sum.
     */
    public String getTimerCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(25, 2) : null;
    }

    /**
     * Troubles CRC sum.
     *
     * @return Troubles CRC sum.
     */
    public String getTroubleCrc() {
        return getProtocol().atLeast(Protocol.Version.V1_01) ? getHex(27, 2) : null;
    }
}
