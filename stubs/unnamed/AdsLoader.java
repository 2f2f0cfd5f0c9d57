package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's loader, which is not part of this project. It makes no network call:
 * fetchAds answers a little later from its own thread, as the SDK would, with a blank banner and a
 * link on AdConfig.adHost.
 */
public final class AdsLoader {

	private final AdListener listener;
	private final int bannerWidth;
	private final int bannerHeight;

	/**
	 * The publisher, zone and last flag are the SDK's own settings, accepted and not used here.
	 * The banner is 9/10 of the shorter side wide and a sixth of that tall (216x36 for 240x320).
	 */
	public AdsLoader(MIDlet midlet, String publisherId, int height, int width,
			AdListener listener, String zone, String flag) {
		this.listener = listener;
		this.bannerWidth = Math.min(height, width) * 9 / 10;
		this.bannerHeight = this.bannerWidth / 6;
	}

	public final void fetchAds() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					return;
				}
				Vector ads = new Vector();
				ads.addElement(Image.createImage(AdsLoader.this.bannerWidth,
						AdsLoader.this.bannerHeight));
				ads.addElement("http://" + AdConfig.adHost + "/ad");
				AdsLoader.this.listener.adsReceived(ads);
			}
		}.start();
	}
}
