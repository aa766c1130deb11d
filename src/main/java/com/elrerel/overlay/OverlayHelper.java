package com.elrerel.overlay;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schooloverdeslinge.R;

/**
 * Builds overlay buttons with padding and margin shared across all instances; subclasses may
 * override the font hooks.
 */
public class OverlayHelper {

	private static int knopPaddingLeft;
	private static int knopPaddingTop;
	private static int knopPaddingRight;
	private static int knopPaddingBottom;
	private static int marginTop;

	public OverlayHelper() {
	}

	/**
	 * Overide deze methode in een subclass om het lettertype van de knop aan te passen.
	 */
	public void setFontButton( Button button ) {
	}
	/**
	 * Overide deze methode in een subclass om het lettertype van de tekst aan te passen.
	 */
	public void setFontTekst( TextView tv ) {
	}
	/**
	 * Overide deze methode in een subclass om het lettertype van de titel aan te passen.
	 */
	public void setFontTitle( TextView tv ){
	}

	public Button getButton(int drawable, int color ) {
		setupKnop();
		Button button = new Button(BaseModel.getContext());
		button.setTextAppearance(BaseModel.getContext(), android.R.style.TextAppearance_Large_Inverse);
		// A value of 0 or less skips the resource, leaving the platform default in place.
		if ( drawable > 0 ) {
			button.setBackgroundResource(drawable);
		}
		if ( color > 0 ) {
			button.setTextColor( BaseModel.getColorStateListFromResources(color) );
		}
		button.setPadding( knopPaddingLeft, knopPaddingTop, knopPaddingRight, knopPaddingBottom );
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setGravity(Gravity.CENTER);
		setFontButton( button ); // subclass
		return button;
	}

	public Button getButtonMetLinearLayoutParams(int drawable, int color ) {
		Button button = getButton( drawable, color );
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = marginTop;
		button.setLayoutParams(lp);
		return button;
	}

	private void setupKnop() {
		// The values are loaded once and cached statically; a left padding of 0 counts as not
		// loaded, so they are read again on every call in that case.
		if ( knopPaddingLeft == 0 ) {
			knopPaddingLeft = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_left);
			knopPaddingTop = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_top);
			knopPaddingRight = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_right);
			knopPaddingBottom = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_bottom);
			marginTop = (int)BaseModel.getDimensionFromResource(R.dimen.knop_margin_top);
		}
	}
}
