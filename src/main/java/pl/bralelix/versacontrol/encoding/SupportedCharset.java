package pl.bralelix.versacontrol.encoding;

import java.nio.charset.Charset;

/**
 * Charsets which we are using to encode/decode data sent to Integra <-> app.
 * See {@link pl.bralelix.versacontrol.encoding.CharsetProvider}
 */
public enum SupportedCharset {

	WIN_1250("Cp1250"),
	WIN_1251("Cp1251"),
	WIN_1252("Cp1252"),
	WIN_1253("Cp1253"),
	WIN_1254("Cp1254"),
	WIN_1257("Cp1257");

	private final Charset charset;

	SupportedCharset(String charsetName) {
		// The lookup runs when the enum is initialised. An unsupported name fails there and leaves
		// every constant unusable.
		this.charset = Charset.forName(charsetName);
	}

	public Charset getCharset() {
		return charset;
	}
}
