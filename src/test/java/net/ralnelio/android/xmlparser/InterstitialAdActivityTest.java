/*
 * Puts a gift into PromotionSDK.interstitialGift_info, launches InterstitialAdActivity, and checks
 * that the gift's title and info fill its two text views. It checks that go opens the market
 * details page for the gift's package while the activity stays open, and that close finishes it.
 */
package net.ralnelio.android.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.ralnelio.promotionsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdActivityTest {

	@Test
	public void showsGiftOpensItsStorePageAndCloses() {
		GiftEntity gift = new GiftEntity();
		gift.title = "Frames";
		gift.app_info = "Frames for photos";
		gift.packagename = "com.example.frames";
		// Set before setupActivity because the texts are checked straight after creation, with no
		// further step.
		PromotionSDK.interstitialGift_info = gift;
		InterstitialAdActivity activity = Robolectric.setupActivity(InterstitialAdActivity.class);

		assertEquals("Frames", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Frames for photos",
				((TextView) activity.findViewById(R.id.app_info)).getText().toString());

		activity.findViewById(R.id.go).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market uri is built from packagename alone.
		assertEquals("market://details?id=com.example.frames", market.getDataString());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}
}
