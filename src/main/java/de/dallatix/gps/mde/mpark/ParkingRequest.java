/*
 * Holds the parameters of one plate or zone lookup in public fields. Chained setters each return
 * the same instance, and build returns it unchanged. formatKennzeichenWithoutDash turns region and
 * lp into the compact plate string that the providers send and compare.
 */
package de.dallatix.gps.mde.mpark;

/**
 * POD for parking requests
 */
public class ParkingRequest {

	public String zone;
	public String region;
	public String lp;
	public Behavior behavior = Behavior.EXACT;
	/**
	 * Read by the REST provider's exact lookup, which then sends no area filter.
	 */
	public boolean ignoreZone = false;
	public String countryCode = null;

	public ParkingRequest zone(String zone) {
		this.zone = zone;
		return this;
	}

	public ParkingRequest region(String region) {
		this.region = region;
		return this;
	}

	public ParkingRequest lp(String lp) {
		this.lp = lp;
		return this;
	}

	public ParkingRequest behavior(Behavior behavior) {
		this.behavior = behavior;
		return this;
	}

	public ParkingRequest ignoreZone(boolean ignoreZone) {
		this.ignoreZone = ignoreZone;
		return this;
	}

	public ParkingRequest countryCode(String countryCode) {
		this.countryCode = countryCode;
		return this;
	}

	public ParkingRequest build() {
		return this;
	}

	@Override
	public String toString() {
		return "ParkingRequest{" +
			"zone='" + zone + '\'' +
			", region='" + region + '\'' +
			", lp='" + lp + '\'' +
			", behavior='" + behavior + '\'' +
			", ignoreZone=" + ignoreZone +
			", countryCode='" + countryCode + '\'' +
			'}';
	}

	/**
	 * Formats a parking lp number (Kennzeichen in German)
	 * Formats "HB AE 123" to "HBAE123".
	 * Replaces wildcard character "*" with "", if necessary.
	 *
	 * @return formatted lp number
	 */
	public String formatKennzeichenWithoutDash() {
		return formatKennzeichenWithoutDash(this.region, this.lp);
	}

	/**
	 * region and lp must both be non-null. Spaces and dashes are stripped only from lp: region HB
	 * with lp AE-123 gives HBAE123, while region * returns just AE123.
	 */
	private static String formatKennzeichenWithoutDash(String region, String lp) {
		lp = lp.replace(" ", "");
		lp = lp.replace("-", "");
		if (region.equals("*"))
			return lp;

		return region + lp;
	}

	public enum Behavior {
		EXACT,
		WILDCARD,
		ZONE
	}
}
