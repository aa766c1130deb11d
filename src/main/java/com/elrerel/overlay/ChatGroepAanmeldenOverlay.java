/*
 * Builds a sign-in overlay on top of the base overlay, with a name field, a password field and two
 * buttons. Title and text come from stored text 34. Both buttons share one caller-supplied
 * listener, which must tell them apart by the clicked view.
 */
package com.elrerel.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schooloverdeslinge.R;
import com.elrerel.schooloverdeslinge.dataClasses.Teksten;
import com.elrerel.schooloverdeslinge.mainClasses.SchoolPraatModel;

public class ChatGroepAanmeldenOverlay extends Overlay {

	private EditText naamLeerling;
	private EditText wachtwoord;
	private View.OnClickListener buttonClickListener;
	
	/**
	 * The listener is stored before setup, because setup hands it to the buttons. The divider is
	 * switched off once the layout is in place.
	 */
	public ChatGroepAanmeldenOverlay(LayoutInflater inflater, View.OnClickListener buttonClickListener, boolean toonNaamLeerling ) {
		super(inflater);
		this.buttonClickListener = buttonClickListener;
		setup( toonNaamLeerling );
		setLijntjeUit();
	}

	@Override
	public void instanceWillBeDestroyed() {
		// Cleared before the base class releases its views, so the overlay keeps no reference to
		// the caller's listener.
		buttonClickListener = null;
		super.instanceWillBeDestroyed();
	}

	/**
	 * Returns an empty string instead of null when the field was not found in the layout, so
	 * callers need no null check; getWachtwoord follows the same rule.
	 */
	public String getNaamLeerling() {
		String naam = "";
		if ( naamLeerling != null ) {
			naam = naamLeerling.getText().toString();
		}
		return naam;
	}

	public String getWachtwoord() {
		String ww = "";
		if ( wachtwoord != null ) {
			ww = wachtwoord.getText().toString();
		}
		return ww;
	}

	private void setTitelAndTekst( int textID ) {
		Teksten tekst = (Teksten)Factory.getTekstenHandlerInstance().getObjectByID( textID );
		if ( tekst != null ) {
			setTitel( tekst.getTitel() );
			setTekst( tekst.getTekst() );
		}
	}

	private void setup( boolean toonNaamLeerling ) {
		// When text 34 is not found, the lookup returns null and the title and text keep what the
		// base layout shows.
		setTitelAndTekst( 34 );
		setLayoutID(R.layout.overlay_chat_groep_aanmelden);
		if ( contentView != null ) {
			naamLeerling = contentView.findViewById( R.id.overlayChatGroepAanmeldenEditTextNaamleerling );
			wachtwoord = contentView.findViewById( R.id.overlayChatGroepAanmeldenEditTextWachtwoord );
			// Hiding uses gone, so the field also takes no room. Its text can still be read
			// through getNaamLeerling.
			if ( !toonNaamLeerling ) {
				SchoolPraatModel.setViewInvisibleWithGone(naamLeerling);
			}
			Button aanmelden = contentView.findViewById( R.id.overlayChatGroepAanmeldenButtonAanmelden);
			if ( aanmelden != null ) {
				aanmelden.setOnClickListener( buttonClickListener );
			}
			Button annuleren = contentView.findViewById( R.id.overlayChatGroepAanmeldenButtonAnnuleren);
			if ( annuleren != null ) {
				annuleren.setOnClickListener( buttonClickListener );
			}
		}
	}
}
