/*
 * Full-screen dialog with cancel and delete buttons whose content slides in when shown and slides
 * out before it closes. dismiss is intercepted. The first call only starts the exit animation, and
 * when that animation ends it sets isClose and calls dismiss again, which then really closes the
 * window. Delete also calls the removeListCallback. The constructor runs init first because
 * initAnim and initWidget need the inflated view.
 */
package kx.photo.editor.effect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import kx.photo.editor.effect.view.MenuDialogEntity;

import professionellcamera.app.photo.editor.effect.photo.R;

/**
 * <p>对话框</p>
 */
public class MenuDialog extends Dialog implements Animation.AnimationListener,View.OnClickListener{
	Context context;
	View view;
	MenuDialogEntity viewEntity;
	
	private Animation animIn,animOut;
	/**
	 * Gate for dismiss. It is false while the exit animation still has to play, set true only in
	 * onAnimationEnd and reset by showDialog.
	 */
	boolean isClose=false;
	
	private removeListCallback removeback;
	
	public MenuDialog(Context context,int theme) {
		super(context, theme);
		this.context=context;
		init();
		initAnim();
		initWidget();
	}
	
	private void init(){
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.menu_dialog_layout, null);
			setContentView(view);
			Window window = getWindow();
	        WindowManager.LayoutParams lp = window.getAttributes();
	        // Both sizes are set to MATCH_PARENT so the inflated layout covers the whole window.
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
		}else
			setContentView(view);
	}
	
	private void initAnim(){
		animIn=AnimationUtils.loadAnimation(context, R.anim.push_in);
		
		animOut=AnimationUtils.loadAnimation(context, R.anim.push_out);
		// Only the exit animation has a listener, since its end is what finally closes the dialog.
		animOut.setAnimationListener(this);
	}
	
	private void initWidget(){
		viewEntity=new MenuDialogEntity(view);
		viewEntity.calbtn.setOnClickListener(this);
		viewEntity.delbtn.setOnClickListener(this);
	}
	
	public void showDialog(){
		view.startAnimation(animIn);
		// The flag is reset so a reopened dialog again animates out before closing.
		isClose=false;
		show();
	}
	
	@Override
	public void dismiss() {
		if(isClose)
		super.dismiss();
		else
		view.startAnimation(animOut);
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The flag is set before calling dismiss, so the second call closes the dialog instead of
		// restarting the animation.
		isClose=true;
		dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_cal) {
			dismiss();
		} else if (id == R.id.dialog_del) {
			// remove runs right after the exit animation starts, while the dialog is still
			// visible.
			dismiss();
			if(removeback!=null)
			removeback.remove();
		}
	}
	

	/**
	 * 接口回调
	 */
	public interface removeListCallback{
		public void remove();
	}
	
	/**
	 * 移除监听
	 * @param removeback
	 */
	public void setRemoveback(removeListCallback removeback) {
		this.removeback = removeback;
	}
}
