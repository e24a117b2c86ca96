/*
 * Encodes one panel bus command as a size byte, a code byte, an optional four-byte encrypted
 * password and the payload. The code decides both whether the password is inserted
 * (isPasswordNeeded) and whether a reply is awaited (expectResponse). For a code that needs a
 * password, setPlainPassword must run before getBytes, otherwise the bytes are produced without
 * one. CentralFrameBuilder wraps the result as a BUS command.
 */
package pl.bralelix.versacontrol.communication.central;

import pl.bralelix.versacontrol.util.ByteUtils;
import pl.bralelix.versacontrol.util.HexUtils;

/**
 * Command sent over the panel bus. VRS commands carry an encrypted password.
 */
public class CentralBusCommand extends CentralCommand {
    /**
     * Code byte values for the constructors and setCode; expectResponse treats the range 0xB0 to
     * 0xBF as answered.
     */
    public static final int CODE_CA_Nar0 = 0x00; // No receive
    public static final int CODE_CA_Nar1 = 0x01; // No receive
    public static final int CODE_CA_Sab0 = 0x02; // No receive
    public static final int CODE_MN_Version = 0x09;
    public static final int CODE_CA_PamAl0 = 0x08; // No receive
    public static final int CODE_CA_PamAlSab0 = 0x0A; // No receive
    public static final int CODE_CA_WeBlok0 = 0x0C; // No receive
    public static final int CODE_CA_WeBlok1 = 0x0D; // No receive
    public static final int CODE_CA_AwWeBrak0 = 0x0E; // No receive
    public static final int CODE_CA_AwWeLong0 = 0x10; // No receive
    public static final int CODE_CA_StrCzu = 0x12;
    public static final int CODE_CA_StringSens = 0x41;
    public static final int CODE_BTN_HASH = 0x1A;
    public static final int CODE_BTN_ASTERISK = 0x1B;
    public static final int CODE_BTN_UP = 0x1C;
    public static final int CODE_BTN_DOWN = 0x1F;
    public static final int CODE_BTN_LEFT = 0x1D;
    public static final int CODE_BTN_RIGHT = 0x1E;
    public static final int CODE_CA_LCDcls = 0x72;
    public static final int CODE_CA_LCDcls_2 = 0x27;
    public static final int CODE_CA_Letter = 0x73;
    public static final int CODE_CA_Letter2 = 0x7F;
    public static final int CODE_CA_LetterNoCls = 0x74;
    public static final int CODE_CA_String = 0x75;
    public static final int CODE_CA_Version = 0x22;
    public static final int CODE_VRS_Name = 0xB0;
    public static final int CODE_VRS_Self = 0xB1;
    public static final int CODE_VRS_ZnExe = 0xB3;
    public static final int CODE_VRS_OutExe = 0xB5;
    public static final int CODE_VRS_ArmEtc = 0xB6;
    public static final int CODE_VRS_NxTrbl = 0xB7;
    public static final int CODE_VRS_PrTrbl = 0xB8;
    public static final int CODE_VRS_Rst = 0xBB;
    public static final int CODE_VRS_ClrT = 0xBA;
    public static final int CODE_VRS_CanT = 0xB9;
    public static final int CODE_VRS_ZnAsk = 0xB2;
    public static final int CODE_VRS_OutAsk = 0xB4;
    public static final int CODE_CA_ReadCRC = 0x65;
    public static final int CODE_CA_WriteScreen = 0x7E;
    public static final int CODE_VRS_EvAsk = 0xBC;
    public static final int CODE_VRS_EvRead = 0xBD;
    public static final int CODE_VRS_EvText = 0xBE;
    public static final int CODE_CA_WriteChoice = 0x23;
    public static final int CODE_CA_WriteChoiceN = 0x7A;
    public static final int CODE_CA_WriteChoiceT = 0x7B;
    public static final int CODE_CA_WriteLine = 0x79;
    public static final int CODE_CA_WriteLine1 = 0x7C;
    public static final int CODE_CA_WriteLine2 = 0x7D;
    public static final int CODE_CA_TerminalOn = 0x77;
    public static final int CODE_CA_TerminalOff = 0x78;
    /**
     * Four bytes, null until setPlainPassword runs; getBytes copies it in only when the code
     * requires a password.
     */
    private byte[] encryptedPassword;
    private byte code;
    private byte[] data = {};

    /**
     * Defaults to code 0x00 with empty data.
     */
    public CentralBusCommand() {
        this((byte) 0x00);
    }

    public CentralBusCommand(byte code) {
        this.code = code;
    }

    /**
     * Keeps only the low eight bits, so 0xB2 is stored as the byte -78 and is read back as
     * unsigned wherever it is compared.
     */
    public CentralBusCommand(int code) {
        this((byte) code);
    }

    @Override
    public byte[] getBytes() {
        // The length counts the size byte, the code byte and the payload, plus four when a
        // password is included.
        int length = 1 + 1 + data.length;
        if (this.isPasswordNeeded() && encryptedPassword != null) {
            length += 4;
        }

        byte[] bytes = new byte[length];
        // The first byte holds the count of bytes after it. Example: code 0xB2 with a password and
        // one data byte gives a length of 7 and a first byte of 6.
        bytes[0] = (byte) (length - 1);
        bytes[1] = code;
        if (this.isPasswordNeeded() && encryptedPassword != null) {
            // The password sits right after the code, which moves the payload to offset 6.
            System.arraycopy(encryptedPassword, 0, bytes, 1 + 1, encryptedPassword.length);
            System.arraycopy(data, 0, bytes, 1 + 1 + 4, data.length);
        } else {
            System.arraycopy(data, 0, bytes, 1 + 1, data.length);
        }

        return bytes;
    }

    /**
     * @param plainPassword Password in form without any encryption.
     */
    public void setPlainPassword(String plainPassword) {
        // Short passwords are padded with F hex digits to eight characters, so "1234" becomes
        // "1234FFFF".
        while (plainPassword.length() < 8) {
            plainPassword += "F";
        }
        byte[] pw = HexUtils.toByteArray(plainPassword);
        encryptedPassword = new byte[4];
        // Each of the first four bytes is bitwise inverted: 0x12, 0x34, 0xFF, 0xFF become 0xED,
        // 0xCB, 0x00, 0x00. Only four bytes are read, so digits after the eighth have no effect.
        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword[i] = (byte) ~pw[i];
        }
    }

    private boolean isPasswordNeeded() {
        // All the case labels are above 0x7F, so they can match only the unsigned value of the
        // byte; a signed byte compared directly would never match.
        switch (ByteUtils.getInt(code)) {
            case CODE_VRS_Self:
            case CODE_VRS_ZnAsk:
            case CODE_VRS_ZnExe:
            case CODE_VRS_OutAsk:
            case CODE_VRS_OutExe:
            case CODE_VRS_ArmEtc:
            case CODE_VRS_NxTrbl:
            case CODE_VRS_PrTrbl:
            case CODE_VRS_CanT:
            case CODE_VRS_ClrT:
                return true;

            default:
                return false;
        }
    }

    /**
     * Indicates if server should respond to this command.
     *
     * @return Whether server should respond to this command.
     */
    public boolean expectResponse() {
        // Masking makes the byte unsigned so that the range test below works.
        int code = this.getCode() & 0xff;

        // Every code from 0xB0 to 0xBF except CODE_VRS_ArmEtc (0xB6) expects a reply, including
        // codes that carry no password, such as CODE_VRS_Name.
        return code >= 0xB0 && code < 0xC0 && code != CODE_VRS_ArmEtc;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setCode(int code) {
        this.setCode((byte) code);
    }

    @Override
    public int getCommandType() {
        return CentralFrameBuilder.BUS;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, not copied, so later changes to it alter what getBytes
     * produces.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
