package unnamed;

/**
 * The application's ad settings. The host is this machine, where the ad service stand-in points
 * its links; no real ad host is used.
 */
public final class AdConfig {

	/**
	 * Host and port only, with no scheme.
	 */
	public static final String adHost = "127.0.0.1:8080";
	public static final String adPublisherId = "hill-drive";
	public static final String adZone = "menu";

	private AdConfig() {
	}
}
