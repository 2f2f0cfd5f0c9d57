package unnamed;

import java.util.Vector;

/**
 * Stand-in for the ad SDK's listener interface, which is not part of this project. It has only
 * what the game calls.
 */
public interface AdListener {

	/**
	 * Element 0 is the banner Image, element 1 its link.
	 */
	void adsReceived(Vector ads);

	void adsReceivedError(int statusCode);
}
