/*
 * Builds a modal panel from an inflated layout and shows it by adding it to the activity's content
 * view, then removes it again on close. The constructor inflates the frame and looks up title,
 * text, close button and divider. Subclasses then call setLayoutID to inflate their own layout
 * into the content frame. onOpenSluitActie toggles between open and closed, and every close hides
 * the keyboard and notifies an optional close listener.
 */
package com.elrerel.overlay;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseListener;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schooloverdeslinge.R;
import com.elrerel.schooloverdeslinge.mainClasses.SchoolPraatModel;

public class Overlay extends OverlayHelper {
	private ViewGroup rootView;
	private RelativeLayout mainView;
	protected FrameLayout contentView;
	private TextView tekst;
	private TextView title;
	private TextView sluit;
	private View lijntje;
	private boolean isViewOpen;
	protected LayoutInflater inflater;
	private int layoutID;
	private BaseListener sluitListener;

	public Overlay(LayoutInflater inflater) {
		setup(inflater, R.layout.overlay);
	}
	
	public Overlay(LayoutInflater inflater, final int layoutID ) {
		setup(inflater, layoutID);
	}

	/**
	 * After this, onOpenSluitActie does nothing because rootView is null.
	 */
	public void instanceWillBeDestroyed() {
		title = null;
		tekst = null;
		sluit = null;
		lijntje = null;
		rootView = null;
		mainView = null;
		contentView = null;
		inflater = null;
		sluitListener = null;
	}

	public boolean isViewOpen() {
		return isViewOpen;
	}

	public void onOpenSluitActie() {
		if (rootView != null) {
			if (isViewOpen ) {
				sluitView();
			}
			else {
				isViewOpen = true;
				// Adding the panel and then bringing it to front places it above the other
				// children of the content view.
				rootView.addView(mainView);
				mainView.bringToFront();
			}
		}
	}

	public void setSluitListener( BaseListener listener ) {
		sluitListener = listener;
	}

	/**
	 * Runs its steps whether or not the panel is open, so the close listener is notified on each
	 * call.
	 */
	public void sluitView() {
		SchoolPraatModel.closeOnScreenKeyboard();
		isViewOpen = false;
		rootView.removeView( mainView );
		if ( sluitListener != null ) {
			sluitListener.onActionCompleted( this );
		}
	}

	protected void setLijntjeAan() {
		BaseModel.setViewVisible( lijntje );
	}

	protected void setLijntjeUit() {
		BaseModel.setViewInvisibleWithGone( lijntje );
	}

	protected void setTitel( String textTitel ) {
		title.setText( textTitel );
	}

	protected void setTekst( String textTekst ) {
		tekst.setText( textTekst );
	}

	/**
	 * layoutID starts at 0, so the first real id always inflates. Repeating the current id adds
	 * nothing.
	 */
	protected void setLayoutID( int id ) {
		if ( layoutID != id ) {
			layoutID = id;
			loadLayout();
		}
	}

	private void loadLayout() {
		// The layout is inflated without a parent, and its root must be a RelativeLayout or the
		// cast fails.
		RelativeLayout main = (RelativeLayout)inflater.inflate(layoutID, null );
		contentView.addView(main);
	}

	private void setListeners() {
		sluit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sluitView();
			}
		});
		// Returning true consumes every touch, so touches do not reach the views under the panel.
		// A finger lift is turned into a click on the panel.
		mainView.setOnTouchListener(new View.OnTouchListener() {            
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) view.performClick();
				return true;
			}
		});
	}

	private void setup(LayoutInflater inflater, final int layoutID) {
		this.inflater = inflater;
		// BaseModel must already hold an activity when any overlay is constructed.
		rootView = BaseModel.getActivity().getWindow().getDecorView().findViewById( android.R.id.content );
		mainView = (RelativeLayout)this.inflater.inflate(layoutID, null );
		contentView = mainView.findViewById(R.id.content);
		tekst = mainView.findViewById(R.id.overlayTekst);
		title = mainView.findViewById(R.id.overlayTitel);
		sluit = mainView.findViewById(R.id.sluiten);
		lijntje = mainView.findViewById(R.id.overlayLijntje);
		setFontTekst( tekst );
		setFontTitle( title );
		setListeners();
	}	
}
