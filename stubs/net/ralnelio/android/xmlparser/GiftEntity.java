// Stand-in for the promotion SDK, an ad service that is not rebuilt here.
package net.ralnelio.android.xmlparser;

/**
 * Stand-in for the promotion SDK's gift entry: one promoted app
 * of the feed, filled by GiftXmlParser.
 */
public class GiftEntity {
	String title;
	String app_info;
	String packagename;

	public String getTitle() {
		return title;
	}

	public String getApp_info() {
		return app_info;
	}

	public String getPackagename() {
		return packagename;
	}
}
