/*
 * Callback that receives the parsed gift list when a load completes.
 */
package net.ralnelio.android.xmlparser;

import java.util.ArrayList;

public interface LoadAppInfoListener {
	public void onAppInfoLoaded(ArrayList<GiftEntity> entity);
}
