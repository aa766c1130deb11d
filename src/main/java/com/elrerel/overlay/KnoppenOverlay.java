/*
 * Extends the base overlay with buttons that are added at run time to a container holding a left
 * text view. Each added button gets one internal click handler. That handler forwards the click to
 * a view listener and a dialog listener when they are set, then closes the overlay unless closing
 * was blocked for that press. With auto reset on, every close also clears the added buttons. This
 * leaves only the left text view in the container, hidden.
 */
package com.elrerel.overlay;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schooloverdeslinge.R;
import com.elrerel.schooloverdeslinge.dataClasses.Teksten;

public class KnoppenOverlay extends Overlay {
	private LinearLayout buttonContainer;
	private TextView leftTekstView;
	private View.OnClickListener buttonClickListener;
	private DialogInterface.OnClickListener buttonDialogClickListener;
	private boolean blokkeerSluitenNaKnopDruk;
	private boolean autoReset;
	
	public KnoppenOverlay( LayoutInflater inflater, int textID ) {
		super(inflater);
		setup( textID );
	}

	public KnoppenOverlay( LayoutInflater inflater, int textID, int layoutID ) {
		super(inflater, layoutID);
		setup( textID );
	}
	
	public Button addButton(String textButton, Object belongingTag ) {
		return addButton(textButton, belongingTag, R.drawable.knop, R.color.blauw );
	}

	/**
	 * Returns null and builds nothing when no context is available. Otherwise the button is
	 * returned even when there is no container to add it to. Its tag is what a listener can read
	 * to identify the pressed button.
	 */
	public Button addButton(String textButton, Object belongingTag, int drawable, int color ) {
		Button button = null;
		if ( BaseModel.getContext() != null ) {
			button = getButtonMetLinearLayoutParams(drawable, color );
			button.setText(textButton);
			button.setTag(belongingTag);
			// Field initializers run before the constructor body, so this is set for every button
			// added until instanceWillBeDestroyed clears it.
			if ( echteButtonClickListener != null ) {
				button.setOnClickListener( echteButtonClickListener);
			}
			if (buttonContainer != null) {
				buttonContainer.addView( button );
			}
		}
		return button;
	}

	@Override
	public void instanceWillBeDestroyed() {
		buttonClickListener = null;
		buttonContainer = null;
		buttonDialogClickListener = null;
		echteButtonClickListener = null;
		leftTekstView = null;
		super.instanceWillBeDestroyed();
	}

	/**
	 * The divider shows only when the left text is visible at the moment of toggling.
	 */
	public void onOpenSluitActie() {
		super.onOpenSluitActie();
		if ( leftTekstView != null && leftTekstView.getVisibility() == View.VISIBLE ) {
			setLijntjeAan();
		}
		else {
			setLijntjeUit();
		}
	}

	public void reset() {
		if ( buttonContainer != null ) {
			buttonContainer.removeAllViews();
			// removeAllViews must come first, because adding a view that still has a parent
			// throws. The left text view is put back and hidden until setLeftTekst supplies text
			// again.
			buttonContainer.addView( leftTekstView );
			BaseModel.setViewInvisibleWithGone( leftTekstView );
		}
	}

	public void setAutoReset( boolean auto ) {
		autoReset = auto;
	}

	public void setBlokkeerSluitenNaKnopDruk( boolean blokkeer ) {
		blokkeerSluitenNaKnopDruk = blokkeer;
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buttonClickListener = listener;
	}

	public void setButtonDialogClickListener(DialogInterface.OnClickListener listener) {
		buttonDialogClickListener = listener;
	}

	public void setLeftTekst( String tekst) {
		// Null or empty text leaves both the text and the visibility as they were.
		if ( leftTekstView != null && tekst != null && tekst.equals("") == false ) {
			leftTekstView.setText( tekst );
			BaseModel.setViewVisible( leftTekstView );
		}
	}
	public void setTitel( String text ) {
		super.setTitel( text );
	}
	public void setTekst( String text ) {
		super.setTekst( text );
	}
	public void setTitelAndTekstUseingAppTekstID( int textID ) {
		setTitelAndTekst( textID );
	}

	public void sluitView() {
		super.sluitView();
		// Runs after the base close, so the buttons are removed only once the panel is off screen.
		if ( autoReset ) {
			reset();
		}
	}

	private void setTitelAndTekst( int textID ) {
		Teksten tekst = (Teksten)Factory.getTekstenHandlerInstance().getObjectByID( textID );
		if ( tekst != null ) {
			setTitel( tekst.getTitel() );
			setTekst( tekst.getTekst() );
		}
	}
	
	private void setup( int textID ) {
		setTitelAndTekst( textID );
		setLayoutID(R.layout.overlay_knoppen);
		// setLayoutID inflates only when the id changes, and these ids must exist in the inflated
		// layout or the lookups give null.
		buttonContainer  = contentView.findViewById(R.id.buttonContainer);
		leftTekstView = contentView.findViewById(R.id.knoppenOverlayLeftTekst);
		setFontTekst( leftTekstView );
	}

	private View.OnClickListener echteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ( buttonClickListener != null ) {
				buttonClickListener.onClick(v);
			}
			if ( buttonDialogClickListener != null ) {
				// The dialog listener receives no dialog and 0 as which, so these arguments cannot
				// tell the buttons apart.
				buttonDialogClickListener.onClick( null, 0 );
			}
			// The block holds for one press only, because it is cleared after every click. A
			// listener that wants the overlay to stay open must call
			// setBlokkeerSluitenNaKnopDruk(true) inside its own onClick, which runs before this
			// check.
			if ( blokkeerSluitenNaKnopDruk == false ) {
				sluitView();
			}
			blokkeerSluitenNaKnopDruk = false;
		}
	};

}
