/*
 * Downloads a gift XML feed on a background thread and parses it into GiftEntity objects. The list
 * is handed to the listener on the UI thread. With no listener, a result for the interstitial-ad
 * path goes to PromotionSDK.InitFlashInfoList instead. In both cases each entry's image is then
 * loaded and checked through the loader under the constructor's path.
 */
package net.ralnelio.android.xmlparser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class NetMusicXmlParseTask extends
		AsyncTask<String, String, ArrayList<GiftEntity>> {
	private LoadAppInfoListener mloadAppInfoListener;
	private GiftXmlParser parser;
	private Context mcontext;
	private String path;
	private AsyncGiftImageLoader loader;

	public NetMusicXmlParseTask(String path,
			LoadAppInfoListener mloadAppInfoListener, Context mcontext) {
		super();
		this.mloadAppInfoListener = mloadAppInfoListener;
		this.mcontext = mcontext;
		this.path = path;
		parser = new GiftXmlParser(mcontext);
		loader = new AsyncGiftImageLoader();
	}

	@Override
	protected ArrayList<GiftEntity> doInBackground(String... params) {
		ArrayList<GiftEntity> giftList = null;
		// The URL comes from execute's first argument, not from the path field. Any exception
		// during download or parse leaves giftList null.
		try (InputStream in = HttpService.getStream(params[0], null, 1)) {
			giftList = parser.parse(in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return giftList;
	}

	@Override
	protected void onPostExecute(ArrayList<GiftEntity> result) {
		// A null result from a failed download or parse skips both delivery and image loading.
		if (result != null) {
			if (mloadAppInfoListener != null) {
				mloadAppInfoListener.onAppInfoLoaded(result);
			} else {
				if (path.equals(PromotionSDK.DOWNLOAD_INTERSITITAL_AD_PATH)) {
					PromotionSDK.InitFlashInfoList(result);
				}
			}
			int n = result.size();
			for (int i = 0; i < n; i++) { 
				loader.loadImage(path, result.get(i), null);
				loader.checkImage(path, result.get(i), null);
			}
		}
	}
}
