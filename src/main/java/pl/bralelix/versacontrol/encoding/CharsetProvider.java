package pl.bralelix.versacontrol.encoding;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides charsets used by different centrals depending on country.
 */
public class CharsetProvider {

	/**
	 * Every Country constant needs an entry here, or forCountry throws NullPointerException for
	 * it. Each of the 26 constants currently has one.
	 */
	private static final Map<Country, SupportedCharset> CHARSETS = new HashMap<>();

	static {
		CHARSETS.put(Country.CZ, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.DE, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.DK, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.EE, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.EN, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.ES, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.FI, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.FR, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.GR, SupportedCharset.WIN_1253);
		CHARSETS.put(Country.HU, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.IT, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.NL, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.IE, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.IS, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.NO, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.PL, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.PT, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.RO, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.RU, SupportedCharset.WIN_1251);
		CHARSETS.put(Country.SI, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.SE, SupportedCharset.WIN_1252);
		CHARSETS.put(Country.SK, SupportedCharset.WIN_1250);
		CHARSETS.put(Country.TR, SupportedCharset.WIN_1254);
		CHARSETS.put(Country.UA, SupportedCharset.WIN_1251);
		CHARSETS.put(Country.BG, SupportedCharset.WIN_1251);
		CHARSETS.put(Country.LV, SupportedCharset.WIN_1257);
	}

	/**
	 * Returns charset for given country.
	 *
	 * @param country country to get charset for.
	 * @return Charset to use.
	 */
	public static Charset forCountry(Country country) {
		// A null country also throws here, because HashMap.get(null) returns null.
		return CHARSETS.get(country).getCharset();
	}

	/**
	 * Returns charset for given country number. Unknown numbers fall back to the default country.
	 *
	 * @param countryNumber number from integra which denotes country
	 * @return Charset to use.
	 */
	public static Charset forCountryNumber(Integer countryNumber) {
		//255 is a special country number which uses UTF-16
		if (countryNumber == 255) {
			// This check must come before the Country lookup. 255 is not a Country number, so
			// forNumber would quietly map it to EN and Cp1252. A null countryNumber throws
			// NullPointerException when it is unboxed for the comparison.
			return Charset.forName("UTF-16");
		}
		// Any other number that no Country uses ends up as EN, which is Cp1252.
		return forCountry(Country.forNumber(countryNumber));
	}
}
