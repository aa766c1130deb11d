/*
 * Robolectric tests for the overlay views. Each overlay inflates its layout into the activity's
 * content view when it opens and takes it out when it closes. onOpenSluitActie toggles between
 * those two states, and the tests look up shown views through content.findViewById, so a view is
 * found only while its overlay is open. The base Overlay is checked for its title, text and close
 * listener; KnoppenOverlay for its buttons, left text, close blocking and reset;
 * ChatGroepAanmeldenOverlay for its password and name fields.
 */
package com.elrerel.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.TestApp;
import com.elrerel.schooloverdeslinge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/**
	 * Texts expected for app text id 34, which both button overlay tests and the chat sign-in
	 * overlay show.
	 */
	private static final String TITEL = "Aanmelden voor de chatgroep";
	private static final String TEKST = "Vul het wachtwoord van de chatgroep in om je aan te melden.";

	private TestApp app;
	private ViewGroup content;
	/**
	 * JUnit builds a new test instance for each test, so each test starts with an empty list.
	 */
	private final List<String> clicks = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = TestApp.start();
		content = app.activity.findViewById(android.R.id.content);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/**
	 * Callers must have the overlay open, because the view is looked up under the content root.
	 */
	private String text(int id) {
		return ((TextView) content.findViewById(id)).getText().toString();
	}

	@Test
	public void overlayOpensOverTheContentAndCloses() {
		Overlay overlay = new Overlay(app.activity.getLayoutInflater());
		List<Object> closed = new ArrayList<>();
		// Records the overlay that is handed to the close listener on every close.
		overlay.setSluitListener(closed::add);
		overlay.setTitel("Titel");
		overlay.setTekst("Tekst");

		overlay.onOpenSluitActie();
		assertTrue(overlay.isViewOpen());
		assertEquals("Titel", text(R.id.overlayTitel));
		assertEquals("Tekst", text(R.id.overlayTekst));
		overlay.onOpenSluitActie();
		assertFalse(overlay.isViewOpen());
		// Once closed, the overlay's views are no longer under content.
		assertEquals(null, content.findViewById(R.id.overlayTitel));

		overlay.onOpenSluitActie();
		// The sluiten button closes it as well, so the listener has now been told twice, each time
		// with the overlay itself.
		content.findViewById(R.id.sluiten).performClick();
		assertFalse(overlay.isViewOpen());
		assertEquals(List.of(overlay, overlay), closed);

		// After instanceWillBeDestroyed, a toggle no longer opens the overlay.
		overlay.instanceWillBeDestroyed();
		overlay.onOpenSluitActie();
		assertFalse(overlay.isViewOpen());
	}

	@Test
	public void knoppenOverlayShowsItsTextAndButtonsThatCloseIt() {
		KnoppenOverlay overlay = new KnoppenOverlay(app.activity.getLayoutInflater(), 34);
		// A single press fires both listeners: the view listener with the button, whose tag is the
		// second addButton argument, and the dialog listener with which set to 0 for this only
		// button.
		overlay.setButtonClickListener(v -> clicks.add("view " + v.getTag()));
		overlay.setButtonDialogClickListener((dialog, which) -> clicks.add("dialog " + which));
		Button ja = overlay.addButton("Ja", "ja");
		overlay.setLeftTekst("Links");
		overlay.onOpenSluitActie();

		assertEquals(TITEL, text(R.id.overlayTitel));
		assertEquals(TEKST, text(R.id.overlayTekst));
		// Setting a left text shows the dividing line.
		assertEquals(View.VISIBLE, content.findViewById(R.id.overlayLijntje).getVisibility());
		assertEquals("Links", text(R.id.knoppenOverlayLeftTekst));
		LinearLayout container = content.findViewById(R.id.buttonContainer);
		assertSame(container, ja.getParent());
		// Padding and top margin come from dimension resources, compared as ints after truncation.
		int padding = (int) app.activity.getResources().getDimension(R.dimen.knop_padding_left);
		assertEquals(padding, ja.getPaddingLeft());
		assertEquals((int) app.activity.getResources().getDimension(R.dimen.knop_margin_top), ((LinearLayout.LayoutParams) ja.getLayoutParams()).topMargin);

		ja.performClick();
		assertEquals(List.of("view ja", "dialog 0"), clicks);
		// The button press also closes the overlay.
		assertFalse(overlay.isViewOpen());
	}

	@Test
	public void knoppenOverlayRules() {
		// The third argument is a layout resource; the title and text are then set from the app
		// text id.
		KnoppenOverlay overlay = new KnoppenOverlay(app.activity.getLayoutInflater(), 34, R.layout.overlay);
		overlay.setTitelAndTekstUseingAppTekstID(34);
		// The extra arguments give the button a drawable and a colour resource.
		Button knop = overlay.addButton("Nee", "nee", R.drawable.knop, R.color.blauw);
		overlay.onOpenSluitActie();

		// An empty left text changes nothing: no text, no line.
		overlay.setLeftTekst("");
		TextView left = content.findViewById(R.id.knoppenOverlayLeftTekst);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.overlayLijntje).getVisibility());

		// Blocking the close holds for one press only.
		overlay.setBlokkeerSluitenNaKnopDruk(true);
		// The first press after blocking leaves the overlay open; the second press closes it.
		knop.performClick();
		assertTrue(overlay.isViewOpen());
		knop.performClick();
		assertFalse(overlay.isViewOpen());

		// reset empties the buttons but keeps the left text slot; autoReset does it on close.
		LinearLayout container = (LinearLayout) left.getParent();
		overlay.setLeftTekst("Links");
		overlay.reset();
		// After reset, only the left text view is left in the container, and it is hidden again
		// even though Links was set.
		assertEquals(1, container.getChildCount());
		assertSame(left, container.getChildAt(0));
		assertEquals(View.GONE, left.getVisibility());
		overlay.addButton("Opnieuw", "opnieuw");
		overlay.setAutoReset(true);
		// Open then close with autoReset on: the Opnieuw button is removed on close, leaving one
		// child.
		overlay.onOpenSluitActie();
		overlay.onOpenSluitActie();
		assertEquals(1, container.getChildCount());
	}

	@Test
	public void chatGroepAanmeldenOverlayTakesThePasswordAndName() {
		View.OnClickListener listener = v -> clicks.add(String.valueOf(v.getId()));
		// true shows the name field; the second overlay, built with false, hides it.
		ChatGroepAanmeldenOverlay metNaam = new ChatGroepAanmeldenOverlay(app.activity.getLayoutInflater(), listener, true);
		metNaam.onOpenSluitActie();
		assertEquals(TITEL, text(R.id.overlayTitel));
		assertEquals(TEKST, text(R.id.overlayTekst));
		EditText naam = content.findViewById(R.id.overlayChatGroepAanmeldenEditTextNaamleerling);
		EditText wachtwoord = content.findViewById(R.id.overlayChatGroepAanmeldenEditTextWachtwoord);
		assertEquals(View.VISIBLE, naam.getVisibility());
		// The password is empty before anything is typed.
		assertEquals("", metNaam.getWachtwoord());
		naam.setText("Sanne");
		wachtwoord.setText("geheim");
		assertEquals("Sanne", metNaam.getNaamLeerling());
		assertEquals("geheim", metNaam.getWachtwoord());
		// Both buttons call the one listener, which records their ids in press order.
		content.findViewById(R.id.overlayChatGroepAanmeldenButtonAanmelden).performClick();
		content.findViewById(R.id.overlayChatGroepAanmeldenButtonAnnuleren).performClick();
		assertEquals(List.of(String.valueOf(R.id.overlayChatGroepAanmeldenButtonAanmelden), String.valueOf(R.id.overlayChatGroepAanmeldenButtonAnnuleren)), clicks);
		// Closed before the second overlay opens, so the lookups by id below find only that
		// overlay's fields.
		metNaam.onOpenSluitActie();

		ChatGroepAanmeldenOverlay zonderNaam = new ChatGroepAanmeldenOverlay(app.activity.getLayoutInflater(), listener, false);
		zonderNaam.onOpenSluitActie();
		assertEquals(View.GONE, content.findViewById(R.id.overlayChatGroepAanmeldenEditTextNaamleerling).getVisibility());
		// A hidden name field gives an empty name.
		assertEquals("", zonderNaam.getNaamLeerling());
	}
}
