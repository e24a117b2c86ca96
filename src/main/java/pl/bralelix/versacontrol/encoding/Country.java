package pl.bralelix.versacontrol.encoding;

/**
 * Used to represent integra central country settings in application in unified manner, mainly as an interface between
 * integra and android text encoding.
 */
public enum Country {
	/**
	 * The numbers are the codes the central reports and must stay unique, because forNumber
	 * returns the first match.
	 */
	PL(0), EN(1), UA(2), RU(3), DE(4), SK(5), IT(6), CZ(7), HU(8), NL(9), IE(10), NO(11), DK(12), IS(13), GR(
			14), FR(15), ES(
			16), PT(17), FI(18), SI(19), SE(20), TR(21), RO(22), EE(23), BG(24), LV(25);

	private static final Country DEFAULT = Country.EN;

	private final Integer number;

	Country(Integer number) {
		this.number = number;
	}

	public Integer getNumber() {
		return number;
	}

	/**
	 * Get country for given number. Do not use to get country for not supported number as all exceptional values are
	 * treated as EN default one
	 *
	 * @param number number to get country for.
	 * @return country for number. In case of any problems returns EN country which is default.
	 */
	public static Country forNumber(Integer number) {
		for (Country c : Country.values()) {
			// equals compares values, so boxed numbers match regardless of identity. A null number
			// matches nothing and falls through to DEFAULT.
			if (c.getNumber().equals(number)) {
				return c;
			}
		}
		return DEFAULT;
	}
}
