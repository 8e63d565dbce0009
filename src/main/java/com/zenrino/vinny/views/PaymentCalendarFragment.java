/*
 * Shows a month-by-month loan amortization table for one vehicle and lets the user e-mail or print
 * it as HTML. onCreate looks up the vehicle by the VIN argument and copies its loan figures into
 * fields. onCreateView builds the on-screen table from those figures and, in the same pass, stores
 * each month in _rows. The share button opens a dialog whose Send and Print choices both call
 * generateHtml, which turns _rows into an HTML file on external storage and returns its Uri for
 * the outgoing intent.
 */
package com.zenrino.vinny.views;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.services.MigrationAssistant;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.SocialUtil;

import google.com.android.cloudprint.PrintDialogActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class PaymentCalendarFragment extends DialogFragment {
	
	/**
	 * Key for both the fragment argument and the intent extra, which PaymentCalendarActivity uses
	 * to pass the VIN through.
	 */
	public static final String ARG_VIN = "arg_vin";
	private String _vin = null;
	private Vehicle _vehicle = null;
	/**
	 * _amount, _term (months), _interest (annual percent) and _payment (monthly) are copied from
	 * the vehicle in onCreate and drive the whole schedule.
	 */
	private int _amount = 0;
	private int _term = 0;
	private float _interest = 0f;
	private float _payment = 0f;
	/**
	 * Set in onPause so that onResume can tell a return from the first resume after creation.
	 */
	private boolean _wasPaused = false;
	
	/**
	 * One entry per month, appended by onCreateView and later read by generateHtml, so the export
	 * follows the rows built for the screen.
	 */
	private ArrayList<CalculatedRow> _rows = new ArrayList<CalculatedRow>();
    /**
     * Returns false so the touch is not consumed and the button's click listener still fires.
     */
    private OnTouchListener onTouchDarken = new OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN){
	            // Shades the pressed button with a translucent black overlay. ACTION_UP or
	            // ACTION_CANCEL removes it.
	            v.getBackground().setColorFilter(0x40000000, Mode.SRC_ATOP);
	            v.getBackground().invalidateSelf();
	        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
	            v.getBackground().setColorFilter(null);
	            v.getBackground().invalidateSelf();
	        }
	        return false;
	    }
	};		
	
	public PaymentCalendarFragment(){
		// Default Constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments().containsKey(ARG_VIN)){
			_vin = getArguments().getString(ARG_VIN);
		}
		// The Garage singleton resolves the VIN to a Vehicle; its loan values are copied here so
		// the view code works from fixed numbers.
		_vehicle = Garage.getInstance().getVehicle(_vin);
		_amount = _vehicle.getLoanAmount();
		_term = _vehicle.getTerm();
		_interest = _vehicle.getInterest();
		_payment = _vehicle.getPayment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment_calendar, container, false);
		
		TableLayout table = (TableLayout) rootView.findViewById(R.id.payment_calendar_table);
		
		// A term of zero or less leaves both the table and _rows empty, so an export then holds
		// only the header row.
		if(_term > 0){
			// Converts the annual percent to a monthly fraction: 6% gives 6/1200 = 0.005 per
			// month.
			float montlyInterest = _interest/1200;
			float remainingBalance = _amount;
			TableRow rowHeader = null;
			TextView tvCount = null;
			TextView tvAmount = null;
			TextView tvPrincipal = null;
			TextView tvInterest = null;
			TextView tvBalance = null;
			float payedPayment = 0.0f;
			for(int i = 0; i < _term; ++i){
				// A year header goes before months 1, 13, 25 and so on, labelled through the
				// calendar_year_label format with (i/12)+1; for example, i = 12 gives year 2.
				if(i % 12 == 0){
					rowHeader =  (TableRow) inflater.inflate(R.layout.calendar_row_header, container, false);
					TextView label = (TextView) rowHeader.findViewById(R.id.calendar_header_label);
					String str = getString(R.string.calendar_year_label);
					str = String.format(str, (i/12)+1);
					label.setText(str);
					table.addView(rowHeader);
				}
				// Each month is an amortization step: the balance earns interest, and the rest of
				// the fixed payment goes to principal. With a 10000 balance, a rate of 0.005 and a
				// 300 payment, interest is 50, principal is 250 and the new balance is 9750.
				float payedInterest = remainingBalance*montlyInterest;
				float payedPrincipal = _payment - payedInterest;
				payedPayment = _payment;
				remainingBalance -= payedPrincipal;
				
				// Once the balance would drop to zero or below, it is clamped to zero and the
				// principal cut to what was left. The shown amount then becomes principal plus
				// interest, truncated to whole dollars.
				if(remainingBalance<=0){
					// Example: a balance of 200, interest of 1 and a payment of 300 give principal
					// 299 and a balance of -99. Adding -99 makes the principal 200 and the shown
					// amount 201. Any months left in the term after that show $0 in every column.
					payedPrincipal += remainingBalance;
					remainingBalance = 0;
					payedPayment = (int) (payedPrincipal + payedInterest);
				}

				TableRow row = (TableRow) inflater.inflate(R.layout.calendar_row_item, container, false);
				tvCount = (TextView) row.findViewById(R.id.calendar_item_count);
				tvAmount = (TextView) row.findViewById(R.id.calendar_header_amount);
				tvPrincipal = (TextView) row.findViewById(R.id.calendar_header_principal);
				tvInterest = (TextView) row.findViewById(R.id.calendar_header_interest);
				tvBalance = (TextView) row.findViewById(R.id.calendar_header_balance);
				
				// The int casts truncate the displayed values to whole dollars rather than
				// rounding them.
				tvCount.setText(Integer.toString(i+1));
				tvAmount.setText("$"+Integer.toString((int)payedPayment));
				tvPrincipal.setText("$"+Integer.toString((int)payedPrincipal));
				tvInterest.setText("$"+Integer.toString((int)payedInterest));
				tvBalance.setText("$"+Integer.toString((int) remainingBalance));
				
				// The same float values go into CalculatedRow, which truncates them the same way,
				// so the HTML figures match the screen.
				_rows.add(new CalculatedRow(i+1, payedPayment, payedPrincipal, payedInterest, remainingBalance));
				table.addView(row);
			}
		}
		
		ImageButton btn = (ImageButton) rootView.findViewById(R.id.share_button);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				showShareDialog();
			}
		});
		// The touch listener only shades the button, while the click listener above opens the
		// share dialog.
		btn.setOnTouchListener(onTouchDarken);

		return rootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	
	/**
	 * Cancel only dismisses the dialog. Send (neutral) and Print (positive) each build the HTML
	 * file through their own method before dismissing.
	 */
	private void showShareDialog(){
		Builder builder = new Builder(getActivity());
		builder.setTitle("Share");
		builder.setMessage("Choose share method");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); // haptic feedback for button click
				dialog.dismiss();
			}
		}).setNeutralButton("Send", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				sendIntent();
				getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); // haptic feedback for button click
				dialog.dismiss();
			}})
		.setPositiveButton("Print", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				printIntent();
				getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); // haptic feedback for button click
				dialog.dismiss();
			}}
        );
		builder.show();
	}
	
	/**
	 * Attaches the paginated HTML (page breaks on) as EXTRA_STREAM with a wildcard MIME type. It
	 * then starts the send through the chooser built by SocialUtil.getEmailOnlyChooserIntent.
	 */
	private void sendIntent(){
		Context context = getActivity();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("*/*");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, ""); // don't set recipient, let user choose
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Payment Schedule for: " + _vehicle.getTitle());
		Uri scheduleUri = generateHtml(true);
		// If the file could not be written, the user is told and no e-mail is started.
		if (scheduleUri == null) {
			Toast.makeText(context, "Unable to save the payment schedule", Toast.LENGTH_LONG).show();
			return;
		}
		emailIntent.putExtra(Intent.EXTRA_STREAM, scheduleUri);
		context.startActivity(SocialUtil.getEmailOnlyChooserIntent(context, emailIntent, "Send via email"));
	}
	
	/**
	 * Passes the unpaginated HTML to PrintDialogActivity as data of type text/html, with a title
	 * extra. If the file could not be written, nothing starts and no message is shown.
	 */
	private void printIntent(){
		Intent i = new Intent(getActivity(), PrintDialogActivity.class);
		Uri scheduleUri = generateHtml(false);
		if (scheduleUri != null) {
            i.setDataAndType(scheduleUri, "text/html");
            i.putExtra("title", "Example Payment Schedule for: " + _vehicle.getTitle());
            startActivity(i);
		}
	}

	@Override
	public void onResume(){
		// Migration sync and triggers run only when resuming after a pause, not on the first
		// resume after creation.
		if(_wasPaused){
			MigrationAssistant migrationAssistant = MigrationAssistant.getInstance();
			migrationAssistant.sync();
			migrationAssistant.triggerVehicleMigrationIfAppropriate();
			migrationAssistant.triggerImageMigrationIfAppropriate();
		}
		_wasPaused = false;
		// This event start is matched by onEventEnd with the same name in onPause.
		FlurryUtil.onEventStart("Loaded Payment Schedule View");
		FlurryUtil.logPageView();
		super.onResume();
	}

	@Override
	public void onPause(){
		_wasPaused = true;
		FlurryUtil.onEventEnd("Loaded Payment Schedule View");
		super.onPause();
	}
	
    /**
     * Fills the three placeholders of the page_html_raw template and writes the result to a file
     * named after the vehicle title in the external storage root. Returns that file's Uri, or null
     * if any exception occurs while building or writing it.
     */
    private Uri generateHtml(boolean usePageBreaks) {
        Uri outputFileUri = null; 
        try {
            String html = getString(R.string.page_html_raw);                                
            
            //build out the strings
            String vehicleInfo = String.format("<h2>%1$s</h2><p>%2$s</p>", _vehicle.getTitle(), _vehicle.getStyle());
            // Interest is shown with two decimals and a percent sign; for example, 5.5 becomes
            // 5.50%.
            String interest = String.format("%.2f", _vehicle.getInterest());
			interest +="%";
			String paymentInfo = String.format("for amount of $%1$d with %2$s<br/> interest rate, over a period of %3$d months.", 
					_vehicle.getLoanAmount(),
					interest,
					_vehicle.getTerm());
        	
			// create payment schedule HTML table
        	String paymentSchedule = "";	        	
        	paymentSchedule += "<table id=\"scheduleTable\" cellspacing=\"0\" cellpadding=\"0\">";
        	paymentSchedule += "<tr class=\"header\"><td>Mon.</td><td>Amount</td><td>Principal</td><td>Interest</td><td>Balance</td></tr>";
        	
        	// row counts all months written, page counts the breaks made, and rowOnPageCount
        	// counts months since the last break.
        	int row = 0, page = 0, rowOnPageCount = 0;
        	int currRowNum;
        	for(CalculatedRow calculatedRow : _rows){
        		// The first column shows the month within the year (1 to 12), not the overall
        		// month number.
        		currRowNum = ((row % 12) + 1);
        		boolean outputNewYearHeader = false;

        		// With page breaks, the first page gets 12 months and each later page 15, so a
        		// 60-month loan breaks before months 13, 28 and 43. Each break closes the table,
        		// adds a spacer, reopens a table with its header row and forces a year label.
        		if (usePageBreaks) {        		
	        		// If we're on the first page, output at most 12 records per page
	        		if (page == 0 && row > 0 && (rowOnPageCount % 12) == 0) {
	        			paymentSchedule += "</table>"; //close previous payment schedule table
	        			paymentSchedule += "<div style=\"height: 80px;\"> </div>";
	        			paymentSchedule += "<table cellspacing=\"0\" cellpadding=\"0\">";
	        			paymentSchedule += "<tr class=\"header\"><td>Mon.</td><td>Amount</td><td>Principal</td><td>Interest</td><td>Balance</td></tr>";
	        			outputNewYearHeader = true;
	        			page++;
	        			rowOnPageCount = 0;
	        		} else if (rowOnPageCount > 0 && (rowOnPageCount % 15) == 0) {	// rest of the pages have 15 records per page
	        			paymentSchedule += "</table>"; //close previous payment schedule table
	        			paymentSchedule += "<div style=\"height: 50px;\"> </div>";
	        			paymentSchedule += "<table cellspacing=\"0\" cellpadding=\"0\">";
	        			paymentSchedule += "<tr class=\"header\"><td>Mon.</td><td>Amount</td><td>Principal</td><td>Interest</td><td>Balance</td></tr>";
	        			outputNewYearHeader = true;
	        			page++;
	        			rowOnPageCount = 0;
	        		}
        		}
        		
        		// After a mid-year break the year label is repeated. For example, month 28 (row
        		// 27) starts a page and is labelled year 3 from 27/12+1.
        		if (currRowNum == 1 || outputNewYearHeader) {
        			paymentSchedule += String.format("<tr class=\"year\"><td colspan=\"5\">Year %d</td></tr>", (row/12)+1);
        		}
        		
        		paymentSchedule += String.format("<tr><td>%1$d</td><td>$%2$d</td><td>$%3$d</td><td>$%4$d</td><td>$%5$d</td></tr>",
        				currRowNum,
        				calculatedRow.getPayment(),
        				calculatedRow.getPrincipal(),
        				calculatedRow.getInterest(),
        				calculatedRow.getBalance());
        		
        		row++;
        		rowOnPageCount++;
        	}
        	paymentSchedule += "</table>"; // close payment schedule table
            
            // perform find-replace on the HTML template that was loaded from the string resources
            html = html.replace("%vehicle_info%", vehicleInfo);
            html = html.replace("%payment_info%", paymentInfo);
            html = html.replace("%payment_table%", paymentSchedule);            
            
            // Save HTML to a file and return the Uri of that file so that our intent can 
            // attach it to our email as an attachment
            try {                                      
                String filename = "Example Payment Schedule for " 
                        + _vehicle.getTitle() 
                        + ".html";
                File outputFile = new File(Environment.getExternalStorageDirectory(), filename);               
                // try-with-resources closes the writer before the Uri is created, so the file is
                // fully written by the time it is returned.
                try (FileWriter outputWriter = new FileWriter(outputFile)) {
                    outputWriter.write(html);
                }
                outputFileUri = Uri.fromFile(outputFile);
            } catch(IOException e) { }
            
        } catch (Exception e) { }
        
        return outputFileUri;
    }
	
	/**
	 * Integer snapshot of one schedule month; the constructor truncates each float toward zero,
	 * and generateHtml formats these values with %d.
	 */
	private class CalculatedRow {
		private int _count = 0;
        private int _payment = 0;
        private int _principal = 0;
        private int _interest = 0;
        private int _balance = 0;
        
        public CalculatedRow(int count, float payment, float principal, float interest, float balance){
        	_count = count;
        	_payment = (int)payment;
        	_principal = (int)principal;
        	_interest = (int)interest;
        	_balance = (int)balance;
        }
        
        public int getCount() { return _count; }
        public int getPayment() { return _payment; }
        public int getPrincipal() { return _principal; }
        public int getInterest() { return _interest; }
        public int getBalance() { return _balance; }
	}
}
