/*
 * Drives the loan calculator and payment schedule screens through Robolectric, using a car looked
 * up before each test. The helpers open CalculatorActivity with the VIN extra, type a value and
 * press Done, click views and read labels. Each helper drains the main looper, so posted updates
 * are in place before the assertions. The schedule tests click the calendar button and build
 * PaymentCalendarActivity from the intent it started. They then read its table, or the HTML file
 * behind the e-mail and print intents. Values are checked both on screen and on the stored
 * Vehicle.
 */
package com.zenrino.vinny;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.views.CalculatorActivity;
import com.zenrino.vinny.views.PaymentCalendarActivity;

import google.com.android.cloudprint.PrintDialogActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CalculatorTest extends AppTest {
	/**
	 * Every test uses this one car; its price supplies the calculator's starting amount of
	 * $12,320.
	 */
	private static final String VIN = "1HGCR2F30EA012345";

	@Before
	public void lookUpCar() {
		// JUnit runs the superclass's @Before first, so the backend is already up for this lookup.
		lookup(VIN, null);
	}

	/**
	 * Kept so a test can pause or destroy the activity before checking what was stored.
	 */
	private ActivityController<CalculatorActivity> calc;

	private CalculatorActivity openCalculator() {
		calc = Robolectric.buildActivity(CalculatorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class).putExtra("arg_vin", VIN)).setup();
		// setup() takes the activity through create, start and resume; idle() then runs its posted
		// work.
		idle();
		return calc.get();
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(android.app.Activity a, int id, String value) {
		// Acts like a user: focus the field, set the text, then press Done, which is the step the
		// screen reacts to.
		EditText field = (EditText) a.findViewById(id);
		field.requestFocus();
		field.setText(value);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	private static void click(android.app.Activity a, int id) {
		// performClick runs the listener at once; idle() then applies anything it posted.
		a.findViewById(id).performClick();
		idle();
	}

	private static boolean checked(android.app.Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	private static Vehicle stored() {
		return Garage.getInstance().readVehicle(VIN);
	}

	// Defaults from the car's price, 36/48/60/custom terms, payment -> term, values stored on the car
	@Test
	public void loanCalculator() {
		CalculatorActivity a = openCalculator();
		// These figures match the standard loan payment formula. With r = 0.05/12,
		// 12,320·r/(1−(1+r)^−36) ≈ 369.2, shown as $369.
		assertEquals("$12,320", text(a, R.id.calculator_amount_label));
		assertEquals("5.00%", text(a, R.id.calculator_interest_label));
		assertEquals("36 Months", text(a, R.id.calculator_term_label));
		assertEquals("$369", text(a, R.id.calculator_payment_label));
		assertEquals("$369", text(a, R.id.calculator_price));
		assertEquals("for $12,320 at 5.00% over 36 months", text(a, R.id.calculator_description));
		assertTrue(checked(a, R.id.calc_term_36));

		click(a, R.id.calc_term_48);
		assertEquals("48 Months", text(a, R.id.calculator_term_label));
		// The same formula over 48 months gives about 283.7, shown as $284.
		assertEquals("$284", text(a, R.id.calculator_payment_label));
		assertTrue(checked(a, R.id.calc_term_48));
		assertFalse(checked(a, R.id.calc_term_36));

		click(a, R.id.calc_term_custom);
		assertEquals(View.VISIBLE, a.findViewById(R.id.term_seek_container).getVisibility());
		// The custom term swaps the term buttons for the seek bar; the container is made invisible
		// rather than removed from the layout.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.term_button_container).getVisibility());
		assertTrue(checked(a, R.id.calc_term_custom));

		// Typing a payment solves for the term. n = −ln(1 − 12,320·r/300)/ln(1+r) ≈ 45.1, shown as
		// 45 months.
		type(a, R.id.calculator_payment_label, "300");
		assertEquals("45 Months", text(a, R.id.calculator_term_label));
		assertTrue(checked(a, R.id.calc_term_custom));

		// Pausing comes before the stored values are read.
		calc.pause();
		Vehicle v = stored();
		assertEquals(12320, v.getLoanAmount());
		assertEquals(5f, v.getInterest(), 0.001);
		assertEquals(45, v.getTerm());
		// The stored payment is worked out again for a whole 45 months, about 300.8, rather than
		// the 300 that was typed.
		assertEquals(300.81, v.getPayment(), 0.01);
	}

	// A 5.25% rate is read back from storage with its fraction on the next launch
	@Test
	public void rateFractionSurvivesReload() throws Exception {
		CalculatorActivity a = openCalculator();
		// Done makes the field show the rate with its fraction.
		type(a, R.id.calculator_interest_label, "5.25");
		assertEquals("5.25%", text(a, R.id.calculator_interest_label));
		calc.pause().stop().destroy();

		// Clearing the in-memory vehicle map makes the next launch read the car back from storage,
		// so the 5.25% that follows can only come from what was saved.
		reset(Garage.class, "_vehicles");
		a = openCalculator();
		assertEquals("5.25%", text(a, R.id.calculator_interest_label));
		// The 36-month payment at 5.25%: r = 0.004375 gives 12,320·r/(1−(1+r)^−36) ≈ 370.6, shown
		// as $371.
		assertEquals("$371", text(a, R.id.calculator_payment_label));
	}

	// A rate above 20 is refused with calc_input_error_int in the field's error popup
	@Test
	public void rateAboveMaximumShowsInputError() {
		CalculatorActivity a = openCalculator();
		EditText rate = (EditText) a.findViewById(R.id.calculator_interest_label);
		rate.requestFocus();
		rate.setText("25");
		// The field goes back to its old text as soon as 25 is set, before any Done.
		assertEquals("5.00", rate.getText().toString());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		assertEquals("Interest rate must be between 0.05 and 20.00",
				((TextView) popup.getContentView()).getText().toString());
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Pressing Done after the refused value leaves the car's rate at 5.
		assertEquals(5f, Garage.getInstance().getVehicle(VIN).getInterest(), 0.001);
	}

	private static long timerThreads() {
		// java.util.Timer names threads it creates without a name Timer-N, so this counts such
		// threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	// The fields' error timeouts share one daemon timer thread however many screens open,
	// and an error still clears five seconds after it is set when the field has lost focus meanwhile
	@Test
	public void inputErrorClearsAfterTimeoutOnOneTimerThread() throws Exception {
		long timers = timerThreads();
		openCalculator();
		CalculatorActivity a = openCalculator();
		// Two screens were opened but at most one timer thread was added, so the timer is shared
		// rather than created per screen.
		assertTrue(timerThreads() <= timers + 1);
		EditText rate = (EditText) a.findViewById(R.id.calculator_interest_label);
		rate.requestFocus();
		rate.setText("25");
		// Index 2 is the right-hand compound drawable, where the error icon sits.
		assertNotNull(rate.getCompoundDrawables()[2]);
		rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The sleep is real time, 200 ms past the five-second timeout, because the timer runs on
		// its own thread; idle() then runs what it posted to the main looper.
		Thread.sleep(5200);
		idle();
		assertNull(rate.getCompoundDrawables()[2]);
	}

	private ActivityController<PaymentCalendarActivity> openSchedule(CalculatorActivity a) {
		// Robolectric records the started intent instead of launching it, so the schedule activity
		// is built from that intent by hand. The calculator is paused first, as it would be when
		// the user leaves it.
		click(a, R.id.payment_calendar);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PaymentCalendarActivity.class.getName(), next.getComponent().getClassName());
		calc.pause();
		return Robolectric.buildActivity(PaymentCalendarActivity.class, next).setup();
	}

	/** The schedule's month rows, with the year labels in their order into years. */
	private static List<View> schedule(android.app.Activity s, List<String> years) {
		TableLayout table = (TableLayout) s.findViewById(R.id.payment_calendar_table);
		List<View> months = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			// A header row adds its year label. A label that comes partway through a year gets "
			// after month N" added, so a break in the wrong place fails the list comparisons. With
			// 36 months, the headers come after 0, 12 and 24 months.
			if (row.findViewById(R.id.calendar_header_label) != null)
				years.add(text(row, R.id.calendar_header_label) + (months.size() % 12 == 0 ? "" : " after month " + months.size()));
			else if (row.findViewById(R.id.calendar_item_count) != null)
				months.add(row);
		}
		return months;
	}

	private static Intent share(android.app.Activity a, int button) {
		// The share dialog's neutral button is the e-mail path and its positive button is the
		// print path. getNextStartedActivity returns null when nothing was started.
		click(a, R.id.share_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String file(Uri uri) throws Exception {
		// Reads the page straight from the file path inside the URI.
		return new String(Files.readAllBytes(Paths.get(uri.getPath())), StandardCharsets.UTF_8);
	}

	// The schedule by year, sent as an HTML page by e-mail, printed through the print dialog
	@Test
	public void paymentSchedule() throws Exception {
		PaymentCalendarActivity s = openSchedule(openCalculator()).get();
		List<String> years = new ArrayList<>();
		List<View> months = schedule(s, years);
		// 36 months give exactly three year labels, each at a multiple of 12.
		assertEquals(Arrays.asList("Year 1", "Year 2", "Year 3"), years);
		assertEquals(36, months.size());
		assertEquals("1", text(months.get(0), R.id.calendar_item_count));
		assertEquals("$369", text(months.get(0), R.id.calendar_header_amount));

		Intent chooser = share(s, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Example Payment Schedule for: 2014 Honda Accord", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String html = file(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(html.contains("<h2>2014 Honda Accord</h2><p>EX-L 4dr Sedan</p>"));
		assertTrue(html.contains("for amount of $12320 with 5.00%<br/> interest rate, over a period of 36 months."));
		assertTrue(html.contains("<tr><td>1</td><td>$369</td>"));
		// None of the page template's placeholders may be left unreplaced.
		assertFalse(html.contains("%payment_table%") || html.contains("%vehicle_info%") || html.contains("%payment_info%"));

		Intent print = share(s, DialogInterface.BUTTON_POSITIVE);
		assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("Example Payment Schedule for: 2014 Honda Accord", print.getStringExtra("title"));
		assertEquals("text/html", print.getType());
		// The printed page comes from the data URI, not from a stream extra.
		assertTrue(file(print.getData()).contains("<tr class=\"year\"><td colspan=\"5\">Year 3</td></tr>"));
	}

	// Schedule rule: a page that can't be written is not e-mailed without it; the user is told
	@Test
	public void unwritableScheduleIsNotSent() {
		// A directory with the page's file name makes writing the page fail. mkdirs returns true
		// only if it created the directory, so a leftover copy would fail here first.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Example Payment Schedule for 2014 Honda Accord.html").mkdirs());
		PaymentCalendarActivity s = openSchedule(openCalculator()).get();
		// No intent is started: the e-mail is not sent without its page.
		assertNull(share(s, DialogInterface.BUTTON_NEUTRAL));
		assertEquals("Unable to save the payment schedule", ShadowToast.getTextOfLatestToast());
	}

	// Calculator rules: the amount shown formatted after Done, a payment below the interest keeps the term, rate floor 0.05 (the formula at a low rate), a payment just above the interest gives at most 120 months
	@Test
	public void paymentBelowInterestAndRateFloor() {
		CalculatorActivity a = openCalculator();
		Vehicle v = Garage.getInstance().getVehicle(VIN);
		type(a, R.id.calculator_amount_label, "10000");
		assertEquals("$10,000", text(a, R.id.calculator_amount_label));
		type(a, R.id.calculator_interest_label, "8");
		// $50 is less than the first month's interest, 10,000·0.08/12 ≈ $66.67, so no term could
		// pay the loan off.
		type(a, R.id.calculator_payment_label, "50");
		assertEquals(36, v.getTerm());
		// The term stays at 36 and the payment stays at the 36-month value, ≈ 313.36.
		assertEquals(313.36, v.getPayment(), 0.01);
		assertEquals("36 Months", text(a, R.id.calculator_term_label));

		// A rate of 0 is raised to the 0.05% floor. There the 36-month payment is 277.99, just
		// above 10,000/36 ≈ 277.78.
		type(a, R.id.calculator_interest_label, "0");
		assertEquals(0.05, v.getInterest(), 0.0001);
		assertEquals("for $10,000 at 0.05% over 36 months", text(a, R.id.calculator_description));
		assertEquals(277.99, v.getPayment(), 0.01);

		type(a, R.id.calculator_payment_label, "10");
		// $10 a month against about $0.42 of interest would need roughly 1,020 months; the term is
		// capped at 120.
		assertEquals(120, v.getTerm());
		assertEquals("120 Months", text(a, R.id.calculator_term_label));
	}

	// Schedule rules: balance falls to $0 in the last month, a year label every 12 months, page breaks only in the e-mailed page
	@Test
	public void scheduleRowsAndPageBreaks() throws Exception {
		CalculatorActivity a = openCalculator();
		// A 30-month term ends partway through year three, which puts a page break inside that
		// year.
		type(a, R.id.calculator_term_label, "30");
		PaymentCalendarActivity s = openSchedule(a).get();
		List<String> years = new ArrayList<>();
		List<View> months = schedule(s, years);
		assertEquals(Arrays.asList("Year 1", "Year 2", "Year 3"), years);
		assertEquals(30, months.size());
		// First month: interest 12,320·0.05/12 ≈ $51.33, and the payment of about $437.72 leaves a
		// balance of about 11,933.61. Both are shown with the cents dropped.
		assertEquals("$51", text(months.get(0), R.id.calendar_header_interest));
		assertEquals("$11933", text(months.get(0), R.id.calendar_header_balance));
		assertEquals("30", text(months.get(29), R.id.calendar_item_count));
		// The last month's interest is about $1.82 on a balance of roughly $436, shown as $1, and
		// the balance reaches $0 only here.
		assertEquals("$1", text(months.get(29), R.id.calendar_header_interest));
		assertEquals("$0", text(months.get(29), R.id.calendar_header_balance));
		assertNotEquals("$0", text(months.get(28), R.id.calendar_header_balance));

		Intent mail = share(s, DialogInterface.BUTTON_NEUTRAL).getParcelableExtra(Intent.EXTRA_INTENT);
		String html = file(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		String header = "<table cellspacing=\"0\" cellpadding=\"0\"><tr class=\"header\"><td>Mon.</td><td>Amount</td><td>Principal</td><td>Interest</td><td>Balance</td></tr>";
		// In the e-mailed page, the 80px spacer opens a new table with its header at the start of
		// Year 2, where the month numbers start again at 1.
		assertEquals(1, count(html, "<div style=\"height: 80px;\"> </div>" + header + "<tr class=\"year\"><td colspan=\"5\">Year 2</td></tr><tr><td>1</td>"));
		// The 50px spacer falls inside Year 3, so Year 3's label is repeated and the table goes on
		// at month 4.
		assertEquals(1, count(html, "<div style=\"height: 50px;\"> </div>" + header + "<tr class=\"year\"><td colspan=\"5\">Year 3</td></tr><tr><td>4</td>"));
		assertEquals(2, count(html, "<div"));
		// Four year rows: the three years plus Year 3 repeated after the second break.
		assertEquals(4, count(html, "<tr class=\"year\">"));

		String print = file(share(s, DialogInterface.BUTTON_POSITIVE).getData());
		assertEquals(0, count(print, "<div"));
		assertEquals(1, count(print, "<table"));
		assertEquals(3, count(print, "<tr class=\"year\">"));
		// The printed page has one table, no spacers, one label per year and one row per month.
		assertEquals(30, count(print, "<tr><td>"));
	}

	private static int count(String text, String part) {
		// Counts non-overlapping matches of the literal text. With limit −1 the split keeps
		// trailing empty pieces, so a match at the very end still counts; count("abab", "ab") is
		// 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
