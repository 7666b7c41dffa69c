// Stand-in for the promotion SDK, an ad service that is not rebuilt here.
package net.ralnelio.android.xmlparser;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Stand-in for the promotion SDK's feed parser. The feed:
 * <pre>
 * &lt;gifts&gt;
 *     &lt;gift&gt;
 *         &lt;title&gt;...&lt;/title&gt;
 *         &lt;app_info&gt;...&lt;/app_info&gt;
 *         &lt;packagename&gt;...&lt;/packagename&gt;
 *     &lt;/gift&gt;
 * &lt;/gifts&gt;
 * </pre>
 */
public class GiftXmlParser {
	private Context mContext;

	public GiftXmlParser(Context context) {
		mContext = context;
	}

	public ArrayList<GiftEntity> parse(InputStream in) throws Exception {
		ArrayList<GiftEntity> list = new ArrayList<GiftEntity>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		GiftEntity gift = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("gift".equals(name)) {
					gift = new GiftEntity();
				} else if (gift != null && "title".equals(name)) {
					gift.title = parser.nextText();
				} else if (gift != null && "app_info".equals(name)) {
					gift.app_info = parser.nextText();
				} else if (gift != null && "packagename".equals(name)) {
					gift.packagename = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG && "gift".equals(parser.getName())) {
				list.add(gift);
				gift = null;
			}
			event = parser.next();
		}
		return list;
	}
}
