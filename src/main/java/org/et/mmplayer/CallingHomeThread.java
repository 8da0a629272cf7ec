/*
 * Runs once on a low-priority background thread, sending a single HTTP GET to a statistics
 * endpoint. The query carries the local user name and Main.licensedReviewer, and the User-Agent
 * carries the license state, build id, OS name and version, and Java version. The response code is
 * logged, and any exception is logged instead of propagating.
 */
package org.et.mmplayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CallingHomeThread extends Thread {

	private Logger log = Logger.get("callinghome");

	public CallingHomeThread() {
		setPriority(Thread.MIN_PRIORITY);

	}

	@Override
	public void run() {
		try {
			log.info("User: " + System.getProperty("user.name") + ",  Reviewer: " + Main.licensedReviewer);
			String url = "http://stats.example/callinghome.php?user="
					+ URLEncoder.encode(System.getProperty("user.name"), "UTF-8") + "&rev="
					+ URLEncoder.encode(Main.licensedReviewer, "UTF-8");

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			// add request header
			con.setRequestProperty("User-Agent", (Main.licensed ? "" : "UNLICENSED ") + "Goldfinder "
					+ Main.getBuildId() + ",OS " + System.getProperty("os.name") + ",OSV "
					+ System.getProperty("os.version") + ",JDK " + System.getProperty("java.version")); 
			// Reading the response code is what actually sends the request and waits for the
			// reply.
			int responseCode = con.getResponseCode();
			log.info("Response code : " + responseCode);
		} catch (Exception e) {
			log.err(e);
		}
	}
}
