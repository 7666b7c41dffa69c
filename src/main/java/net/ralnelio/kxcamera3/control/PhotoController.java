/*
 * Gathers the shutter, focus-manager, countdown, camera-parameter and preview-filter listener
 * interfaces into one controller type. It adds the calls the photo screen makes: preview surface
 * ready or destroyed, preview size, focus blocking, camera switching, zoom, flash, timer, GPS,
 * guide lines, color effect, and opening panels, gallery and preferences.
 */
package net.ralnelio.kxcamera3.control;

import net.ralnelio.kxcamera3.ui.ParamsPanel;
import net.ralnelio.kxcamera3.ui.PreviewFilterCategory2;

public interface PhotoController extends
	OnShutterButtonListener,
	FocusManager.Listener,
	CountDownListener,
	ParamsPanel.OnCameraParamsChangedListener,
	PreviewFilterCategory2.OnPreviewFilterChangedListener {
	
	void onPreviewUIReady(int widthOfBottomBar, int heightOfBottomBar);
	
	void onPreviewUIDestroyed();
	
	void setPreviewSize(int width, int height);
	
	void setBlockFocus(boolean block); 
	
	void switchCamera(int id);
	
	void openParamsPanel();
	
	void switchCamera();
	
	int setZoom(int ratio);
	
	void setFlashLight(String key, String newValue);
	
	void setTimer(int timer);
	
	void setGpsOnOff(boolean onOrOff);
	
	void setGuideLine(boolean showOrHide);
	
	void setColorEffect(String effect);
	
	void openFilterCategorys();
	
	void goToGallery();
	
	void goToPreference();
}
