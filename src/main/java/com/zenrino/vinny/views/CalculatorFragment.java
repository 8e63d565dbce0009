/*
 * Edits the loan amount, interest rate, term and monthly payment of one Vehicle, looked up in
 * Garage by the VIN argument, through four slider and text-field pairs plus a row of
 * 36/48/60/custom term toggles. onCreate must run before onCreateView, because onCreateView reads
 * _vehicle to size the sliders and seed their starting values. Each control writes its value into
 * _vehicle and then calls calculate. calculate recomputes the payment, or the term when the
 * payment was the value edited, writes the results back, and refreshes every label and slider.
 * onResume and onPause bracket a timed analytics event, and onPause also commits the vehicle.
 */
package com.zenrino.vinny.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrino.vinny.R;
import com.zenrino.vinny.VehicleListActivity;
import com.zenrino.vinny.model.Garage;
import com.zenrino.vinny.model.Vehicle;
import com.zenrino.vinny.util.FlurryUtil;
import com.zenrino.vinny.util.SliderUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment that displays and allows editing of a default vehicle (VIN) for the purpose of calculating
 * payments.
 */
public class CalculatorFragment extends Fragment {
    /**
     * Bundle key for the VIN, used for this fragment's arguments and for the extras passed on to
     * the payment calendar.
     */
    public static final String ARG_VIN = "arg_vin";

    private String _vin = null;
    /**
     * Shared model that every listener reads and writes. calculate treats it as the single source
     * for all four values.
     */
    private Vehicle _vehicle = null;

    SeekBar _amountBar = null;
    SeekBar _interestBar = null;
    SeekBar _termBar = null;
    SeekBar _paymentBar = null;

    EditText _amountLabel = null;
    EditText _interestLabel = null;
    EditText _termLabel = null;
    EditText _paymentLabel = null;

    TextView _description = null;
    TextView _descriptionTitle = null;

    ToggleButton _term36 = null;
    ToggleButton _term48 = null;
    ToggleButton _term60 = null;
    ToggleButton _termCustom = null;

    ViewGroup _termButtonContainer = null;
    ViewGroup _termSliderContainer = null;

    /**
     * Each field's offset is both its smallest allowed value and the value at slider progress 0,
     * so progress p means offset + p * step.
     */
    float _offsetAmount = 1000.00f;
    float _offsetInterest = 0.05f;
    float _offsetTerm = 1f;
    float _offsetPayment = 50f;

    /**
     * Set in onCreateView from the vehicle's calculated price, or 20000 when that price is not
     * positive.
     */
    float _maxAmount = 0;
    float _maxInterest = 20;
    float _maxTerm = 120;
    float _maxPayment = 2500;

    /**
     * Step sizes turn slider progress into values. For the term, (120 - 1) / 1 gives a slider max
     * of 119, and progress 35 is 36 months.
     */
    float _stepAmount = 10.0f;
    float _stepInterest = .05f;
    float _stepTerm = 1f;
    float _stepPayment = 1f;

    /**
     * Returns false so the touch isn't consumed, and the button's own click handling still runs
     * after the tint is applied.
     */
    private View.OnTouchListener onTouchDarken = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Darkens the background with a translucent black tint on press, and clears it on
                // release or cancel.
                v.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                v.getBackground().invalidateSelf();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.getBackground().setColorFilter(null);
                v.getBackground().invalidateSelf();
            }
            return false;
        }
    };

    private View.OnTouchListener onTouchDarkenAdv = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only Buttons are handled, because the text colour is switched along with the
            // background tint.
            if (v instanceof Button) {
                Button btn = (Button) v;

                Drawable dr = v.getBackground();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dr.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                    dr.invalidateSelf();
                    btn.setTextColor(0xffffffff);
                } else {
                    dr.setColorFilter(null);
                    dr.invalidateSelf();
                    btn.setTextColor(0xff444444);
                }
            }
            return false;
        }
    };

    /**
     * The four watchers share one pattern: record the text and edit position before each change,
     * then pass them to SliderUtil.testEnteredString with the field's maximum, offset and name
     * resource. These watchers also fire for the programmatic setText calls made by the label
     * updaters and focus handlers.
     */
    private TextWatcher onAmountTextChange = new TextWatcher() {
        private int _preChangeIndex = -1;
        private String _preChangeString = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot taken before the edit is applied. afterTextChanged only receives the edited
            // text.
            _preChangeString = s.toString();
            _preChangeIndex = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            SliderUtil.testEnteredString(getActivity(), s, _preChangeString, _preChangeIndex, _amountLabel, _maxAmount, _offsetAmount, R.string.loan_amount);
        }
    };

    private TextWatcher onInterestTextChange = new TextWatcher() {
        private int _preChangeIndex = -1;
        private String _preChangeString = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            _preChangeString = s.toString();
            _preChangeIndex = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            SliderUtil.testEnteredString(getActivity(), s, _preChangeString, _preChangeIndex, _interestLabel, _maxInterest, _offsetInterest, R.string.interest_rate);
        }

    };

    private TextWatcher onTermTextChange = new TextWatcher() {
        private int _preChangeIndex = -1;
        private String _preChangeString = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            _preChangeString = s.toString();
            _preChangeIndex = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            SliderUtil.testEnteredString(getActivity(), s, _preChangeString, _preChangeIndex, _termLabel, _maxTerm, _offsetTerm, R.string.loan_term);
        }

    };

    private TextWatcher onPaymentTextChange = new TextWatcher() {
        private int _preChangeIndex = -1;
        private String _preChangeString = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            _preChangeString = s.toString();
            _preChangeIndex = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            SliderUtil.testEnteredString(getActivity(), s, _preChangeString, _preChangeIndex, _paymentLabel, _maxPayment, _offsetPayment, R.string.monthly_payment);
        }

    };


    /**
     * On focus gain, the formatted label (for example "$20,000") is replaced with a bare number so
     * that it can be edited and parsed. On focus loss, the text is parsed and clamped to [offset,
     * max], then stored, mirrored onto the slider, and run through calculate.
     */
    private View.OnFocusChangeListener onAmountFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            try {
                if (hasFocus) {
                    String str = String.format("%d", _vehicle.getLoanAmount());
                    _amountLabel.setText(str);
                    // Places the cursor after the last digit.
                    _amountLabel.setSelection(str.length());
                }
                else {
                    String str = _amountLabel.getText().toString();
                    // Throws on empty text or leftover formatting such as "$". The catch block
                    // then restores the label from the value already stored, discarding the edit.
                    float val = Float.parseFloat(str);
                    if (val < _offsetAmount) {
                        val = _offsetAmount;
                    } else if (val > _maxAmount) {
                        val = _maxAmount;
                    }
                    // The cast truncates, so "15000.7" is stored as 15000.
                    _vehicle.setLoanAmount((int) val);
                    _amountBar.setProgress(getSeekValue(val, _offsetAmount, _stepAmount, _maxAmount));
                    calculate(false);
                }

            } catch (Exception x) {
                updateAmountLabel();
            }
        }
    };

    private View.OnFocusChangeListener onInterestFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            try {
                if (hasFocus) {
                    // Locale.US keeps "." as the decimal separator, so Float.parseFloat can read
                    // the text back on focus loss.
                    String str = String.format(Locale.US, "%.2f", _vehicle.getInterest());
                    _interestLabel.setText(str);
                    _interestLabel.setSelection(str.length());
                }
                else {
                    String str = _interestLabel.getText().toString();
                    float val = Float.parseFloat(str);
                    if (val < _offsetInterest) {
                        val = _offsetInterest;
                    } else if (val > _maxInterest) {
                        val = _maxInterest;
                    }
                    _vehicle.setInterest(val);
                    _interestBar.setProgress(getSeekValue(val, _offsetInterest, _stepInterest, _maxInterest));
                    calculate(false);
                }
            } catch (Exception x) {
                updateInterestLabel();
            }
        }
    };

    /**
     * Same edit-then-commit cycle as the amount field, but it also clears any error shown on the
     * field first.
     */
    private View.OnFocusChangeListener onTermFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            try {
                _termLabel.setError(null);
                if (hasFocus) {
                    String str = String.format("%d", _vehicle.getTerm());
                    _termLabel.setText(str);
                    _termLabel.setSelection(str.length());
                }
                else {
                    String str = _termLabel.getText().toString();
                    float val = Float.parseFloat(str);
                    if (val < _offsetTerm) {
                        val = _offsetTerm;
                    } else if (val > _maxTerm) {
                        val = _maxTerm;
                    }
                    _vehicle.setTerm((int)val);
                    _termBar.setProgress(getSeekValue(val, _offsetTerm, _stepTerm, _maxTerm));
                    calculate(false);
                }
            } catch (Exception x) {
                updateTermLabel();
            }
        }
    };

    private View.OnFocusChangeListener onPaymentFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            try {
                _paymentLabel.setError(null);
                if (hasFocus) {
                    // The payment is a float but is shown as whole dollars while editing, so
                    // 599.42 becomes "599".
                    String str = String.format("%d", (int) _vehicle.getPayment());
                    _paymentLabel.setText(str);
                    _paymentLabel.setSelection(str.length());
                }
                else {
                    String str = _paymentLabel.getText().toString();
                    float val = Float.parseFloat(str);
                    if (val < _offsetPayment) {
                        val = _offsetPayment;
                    } else if (val > _maxPayment) {
                        val = _maxPayment;
                    }
                    _vehicle.setPayment(val);
                    _paymentBar.setProgress(getSeekValue(val, _offsetPayment, _stepPayment, _maxPayment));
                    // calculate(true) treats the entered payment as fixed and derives the term
                    // from it instead of the payment.
                    calculate(true);
                }
            } catch (Exception x) {
                updatePaymentLabel();
            }
        }
    };

    /**
     * Done clears focus, which runs the focus-loss commit path above, then hides the keyboard.
     * Returning true consumes only the Done action, and other actions fall through to default
     * handling.
     */
    private TextView.OnEditorActionListener onAmountEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bReturn = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                bReturn = true;
            }

            return bReturn;
        }
    };

    private TextView.OnEditorActionListener onInterestEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bReturn = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                bReturn = true;
            }

            return bReturn;
        }
    };

    private TextView.OnEditorActionListener onTermEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bReturn = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                bReturn = true;
            }

            return bReturn;
        }
    };

    private TextView.OnEditorActionListener onPaymentEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean bReturn = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                bReturn = true;
            }

            return bReturn;
        }
    };

    /**
     * The fromUser guard matters because calculate and the focus handlers call setProgress
     * themselves. Without it, those programmatic moves would write back into the vehicle and call
     * calculate again.
     */
    private SeekBar.OnSeekBarChangeListener OnAmountChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The progress is re-read from the bar and mapped with no decimals, for example
                // 1900 * 10 + 1000 = 20000.
                float val = getValue(_amountBar.getProgress(), _offsetAmount, _stepAmount, _maxAmount, 0);
                _vehicle.setLoanAmount((int ) val);
                calculate(false);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    private SeekBar.OnSeekBarChangeListener OnInterestChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Rounded to two decimals, so progress 99 gives 99 * 0.05 + 0.05 = 5.00 despite
                // float drift.
                float val = getValue(_interestBar.getProgress(), _offsetInterest, _stepInterest, _maxInterest, 2);
                _vehicle.setInterest(val);
                calculate(false);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    private SeekBar.OnSeekBarChangeListener OnTermChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                float val = getValue(_termBar.getProgress(), _offsetTerm, _stepTerm, _maxTerm, 0);
                _vehicle.setTerm((int) val);
                calculate(false);
            }
            // Runs for programmatic changes too, so the toggles follow the slider even when
            // calculate or a term button moves it. Progress 47 maps to 48 and checks the 48
            // toggle.
            setTermButtons((int) (progress + _offsetTerm));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    private SeekBar.OnSeekBarChangeListener OnPaymentChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                float val = getValue(_paymentBar.getProgress(), _offsetPayment, _stepPayment, _maxPayment, 0);
                _vehicle.setPayment(val);

                calculate(true);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * A preset button moves the slider (programmatically, so OnTermChange leaves the vehicle
     * alone), stores the term and updates the toggles. The custom button only swaps the toggle row
     * for the term slider. calculate then recomputes the payment for whatever term is stored.
     */
    private View.OnClickListener onTermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (v == _term36) {
                _termBar.setProgress((int)(36 - _offsetTerm));
                _vehicle.setTerm(36);
                setTermButtons(36);
            } else if (v == _term48) {
                _termBar.setProgress((int)(48 - _offsetTerm));
                _vehicle.setTerm(48);
                setTermButtons(48);
            } else if (v == _term60) {
                _termBar.setProgress((int)(60 - _offsetTerm));
                _vehicle.setTerm(60);
                setTermButtons(60);
            } else if (v == _termCustom) {
                _termButtonContainer.setVisibility(View.INVISIBLE);
                _termSliderContainer.setVisibility(View.VISIBLE);
                // Zero matches no preset, so setTermButtons checks only the custom toggle.
                setTermButtons(0);
            }

            calculate(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. When the key is absent, _vin stays null and that
        // null is what Garage is asked for.
        if (getArguments().containsKey(ARG_VIN)) {

            _vin = getArguments().getString(ARG_VIN);

        }
        _vehicle = Garage.getInstance().getVehicle(_vin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calculator, container, false);

        _term36 = (ToggleButton) rootView.findViewById(R.id.calc_term_36);
        _term48 = (ToggleButton) rootView.findViewById(R.id.calc_term_48);
        _term60 = (ToggleButton) rootView.findViewById(R.id.calc_term_60);
        _termCustom = (ToggleButton) rootView.findViewById(R.id.calc_term_custom);

        _termButtonContainer = (ViewGroup) rootView.findViewById(R.id.term_button_container);
        _termSliderContainer = (ViewGroup) rootView.findViewById(R.id.term_seek_container);

        _term36.setOnClickListener(onTermClickListener);
        _term48.setOnClickListener(onTermClickListener);
        _term60.setOnClickListener(onTermClickListener);
        _termCustom.setOnClickListener(onTermClickListener);

        _amountBar= (SeekBar) rootView.findViewById(R.id.calculator_amount);
        _interestBar= (SeekBar) rootView.findViewById(R.id.calculator_interest);
        _termBar= (SeekBar) rootView.findViewById(R.id.calculator_term);
        _paymentBar= (SeekBar) rootView.findViewById(R.id.calculator_payment);

        _amountLabel= (EditText) rootView.findViewById(R.id.calculator_amount_label);
        _interestLabel= (EditText) rootView.findViewById(R.id.calculator_interest_label);
        _termLabel= (EditText) rootView.findViewById(R.id.calculator_term_label);
        _paymentLabel= (EditText) rootView.findViewById(R.id.calculator_payment_label);

        _description = (TextView) rootView.findViewById(R.id.calculator_description);
        _descriptionTitle = (TextView) rootView.findViewById(R.id.calculator_price);

        // The slider range depends on the vehicle. With a price of 25,000, the amount bar max is
        // (25000 - 1000) / 10 = 2400.
        _maxAmount = _vehicle.getCalculatedPrice();
        if (_maxAmount <= 0) {
            _maxAmount = 20000;
        }

        _amountBar.setMax((int) ((_maxAmount- _offsetAmount) / _stepAmount));
        _interestBar.setMax((int) ((_maxInterest- _offsetInterest) / _stepInterest));
        _termBar.setMax((int) ((_maxTerm- _offsetTerm) / _stepTerm));
        _paymentBar.setMax((int) ((_maxPayment - _offsetPayment) / _stepPayment));

        _amountBar.setOnSeekBarChangeListener(OnAmountChange);
        _interestBar.setOnSeekBarChangeListener(OnInterestChange);
        _termBar.setOnSeekBarChangeListener(OnTermChange);
        _paymentBar.setOnSeekBarChangeListener(OnPaymentChange);

        Button backButton = (Button) rootView.findViewById(R.id.calc_hide_seek);
        // Swaps back from the term slider to the preset toggle row, the reverse of the custom
        // button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                _termButtonContainer.setVisibility(View.VISIBLE);
                _termSliderContainer.setVisibility(View.INVISIBLE);
            }
        });
        backButton.setOnTouchListener(onTouchDarken);

        Button calendarButton = (Button) rootView.findViewById(R.id.payment_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                int nAmount = 0;
                float fInterest = 0;
                int nTerm = 0;
                float fPayment = 0;

                if (_vehicle != null) {
                    nAmount = _vehicle.getLoanAmount();
                    fInterest = _vehicle.getInterest();
                    nTerm = _vehicle.getTerm();
                    fPayment = _vehicle.getPayment();
                }

                // The calendar opens as a new activity when the host is CalculatorActivity, or as
                // a frameless dialog fragment when the host is VehicleListActivity. Either way
                // only the VIN is passed on. Any other host gets no action.
                if (getActivity() instanceof CalculatorActivity) {
                    // Pass in the VIN Code to calendar and push it onto stack.
                    Intent intent = new Intent(CalculatorFragment.this.getActivity(), PaymentCalendarActivity.class);
                    intent.putExtra(ARG_VIN, _vin);
                    startActivity(intent);
                }else if (getActivity() instanceof VehicleListActivity) {

                    Bundle params = new Bundle();
                    params.putString(ARG_VIN, _vin);
                    PaymentCalendarFragment fragment = new PaymentCalendarFragment();
                    fragment.setArguments(params);
                    fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.calander_dialog);
                    fragment.show(getFragmentManager(), "payment_calendar");
                }
            }
        });
        calendarButton.setOnTouchListener(onTouchDarkenAdv);

        float fPrice;
        float fInterest;
        float fPayment = 50;
        int nTerm;

        // Seeds the starting values in three ways: a saved loan amount is reused as is; otherwise
        // the loan is 80% of the calculated price at 5% over 36 months; otherwise it is 20000 at
        // 5% over 36 months.
        if (_vehicle != null) {
            if (_vehicle.getLoanAmount() > 0) {
                fPrice = _vehicle.getLoanAmount();
                fInterest = _vehicle.getInterest();
                nTerm = _vehicle.getTerm();
                fPayment = _vehicle.getPayment();

            } else if (_vehicle.getCalculatedPrice() > 0) {
                // For example, a calculated price of 25,000 gives a 20,000 loan.
                fPrice = _vehicle.getCalculatedPrice() * .8f;
                fInterest = 5f;
                nTerm = 36;

                _vehicle.setLoanAmount((int)fPrice);
                _vehicle.setInterest(fInterest);
                _vehicle.setTerm(nTerm);
                // A payment of zero is only a placeholder. calculate(false) below recomputes it
                // from the amount, rate and term.
                _vehicle.setPayment(0);

            } else {
                _vehicle.setLoanAmount(20000);
                _vehicle.setInterest(5f);
                _vehicle.setTerm(36);
                _vehicle.setPayment(0);

                fPrice = _vehicle.getLoanAmount();
                fInterest = _vehicle.getInterest();
                nTerm = _vehicle.getTerm();
                fPayment = _vehicle.getPayment();
            }

            _amountBar.setProgress(getSeekValue(fPrice, _offsetAmount, _stepAmount, _maxAmount));
            _interestBar.setProgress(getSeekValue(fInterest, _offsetInterest, _stepInterest, _maxInterest));
            _termBar.setProgress(getSeekValue(nTerm, _offsetTerm, _stepTerm, _maxTerm));
            _paymentBar.setProgress(getSeekValue(fPayment, _offsetPayment, _stepPayment, _maxPayment));

            calculate(false);
            setTermButtons(nTerm);

        } else {
            // Defaults for no pushed in VIN
            fPrice = 20000;
            fInterest = 5f;
            nTerm = 36;
            fPayment = 0;

            _amountBar.setProgress(getSeekValue(fPrice, _offsetAmount, _stepAmount, _maxAmount));
            _interestBar.setProgress(getSeekValue(fInterest, _offsetInterest, _stepInterest,_maxInterest));
            _termBar.setProgress(getSeekValue(nTerm, _offsetTerm, _stepTerm, _maxTerm));
            _paymentBar.setProgress(getSeekValue(fPayment, _offsetPayment, _stepPayment, _maxPayment));

            calculate(false);
            setTermButtons(nTerm);
        }

        // Editor, focus and text listeners are attached only after the initial values are written,
        // so the setup's own setText calls never reach them.
        _amountLabel.setOnEditorActionListener(onAmountEditorListener);
        _interestLabel.setOnEditorActionListener(onInterestEditorListener);
        _termLabel.setOnEditorActionListener(onTermEditorListener);
        _paymentLabel.setOnEditorActionListener(onPaymentEditorListener);

        _amountLabel.setOnFocusChangeListener(onAmountFocusChanged);
        _interestLabel.setOnFocusChangeListener(onInterestFocusChanged);
        _termLabel.setOnFocusChangeListener(onTermFocusChanged);
        _paymentLabel.setOnFocusChangeListener(onPaymentFocusChanged);

        _amountLabel.addTextChangedListener(onAmountTextChange);
        _interestLabel.addTextChangedListener(onInterestTextChange);
        _termLabel.addTextChangedListener(onTermTextChange);
        _paymentLabel.addTextChangedListener(onPaymentTextChange);

        return rootView;
    }

    @Override
    public void onResume()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("vin", _vin);
        // Starts a timed event under the same name that onPause ends, so the two strings must stay
        // identical.
        FlurryUtil.onEventStart("Loaded Payment Calculator View", params);
        FlurryUtil.logPageView();
        super.onResume();

    }

    @Override
    public void onPause()
    {
        // Saves the edited values before reading them for the analytics event that closes the
        // timed session.
        _vehicle.commit();

        Map<String, String> params = new HashMap<String, String>();
        params.put("vin", _vin);

        params.put("payment_amount", Integer.toString(_vehicle.getLoanAmount()));
        params.put("interest_rate", Float.toString(_vehicle.getInterest()));
        params.put("payment_term", Integer.toString(_vehicle.getTerm()));
        params.put("monthly_payment", Float.toString(_vehicle.getPayment()));

        FlurryUtil.onEventEnd("Loaded Payment Calculator View", params);
        super.onPause();

    }

    /**
     * Removes any error shown on the four fields and reports whether at least one was present.
     */
    private boolean clearErrors()
    {
        boolean bReturn = false;

        if (_amountLabel.getError() != null) { _amountLabel.setError(null); bReturn = true; }
        if (_interestLabel.getError() != null) { _interestLabel.setError(null); bReturn = true; }
        if (_termLabel.getError() != null) { _termLabel.setError(null); bReturn = true; }
        if (_paymentLabel.getError() != null) {
            _paymentLabel.setError(null); bReturn = true;
        }

        return bReturn;
    }

    /**
     * Reads all four values from _vehicle and finds the payment, first deriving the term from the
     * stored payment when auto is true. It then writes everything back and refreshes every label,
     * the payment slider and the summary texts. Callers must store their edited value in _vehicle
     * before calling.
     */
    private void calculate(boolean auto) {
        System.currentTimeMillis();

        float fAmount = _vehicle.getLoanAmount();
        float fInterest = _vehicle.getInterest();
        int nTerm = _vehicle.getTerm();
        float fMonthly = _vehicle.getPayment();
        float fPayment = fMonthly;

        // Uses n = ln(P / (P - A*r)) / ln(1 + r), with r = rate / 1200 as the monthly fraction.
        // For example, 20000 at 5% with P = 600 gives ln(600 / 516.67) / ln(1.0041667) ≈ 35.96, so
        // 36 months.
        if (auto) {
            // Derive the term from the entered monthly payment
            int nCalculatedTerm = (int) Math.round((Math.log(fMonthly) - Math.log(fMonthly - ((fAmount * fInterest) / 1200))) / Math.log(1 + (fInterest / 1200.0)));
            // If the payment doesn't exceed one month's interest, the logarithm is NaN and
            // Math.round returns 0. The method then falls back to keeping the stored term and
            // recomputing the payment from it, which overrides the entered payment.
            if (nCalculatedTerm <= 0) {
                calculate(false);
                return;
            }

            // A term beyond the longest allowed is cut to it, and the payment recomputed for it.
            nTerm = (int) Math.min(nCalculatedTerm, _maxTerm);
            // Shifts the derived term into slider progress, for example 36 months to progress 35.
            _termBar.setProgress((int)Math.max(_offsetTerm, nTerm - _offsetTerm));

            setTermButtons(nTerm);
        }

        // Calculate Payment
        fPayment = (float) ((fInterest/1200)*fAmount / (1-Math.pow(1 + (fInterest / 1200.0), -nTerm)));
        _paymentBar.setProgress(getSeekValue(fPayment, _offsetPayment, _stepPayment, _maxPayment));

        // Now we've done all of the calculations, write back
        _vehicle.setLoanAmount((int) fAmount);
        _vehicle.setInterest(fInterest);
        _vehicle.setTerm(nTerm);
        _vehicle.setPayment(fPayment);

        updateAmountLabel();
        updateInterestLabel();
        updatePaymentLabel();
        updateTermLabel();

        String str = String.format(Locale.US, getString(R.string.calculator_description), (int)fAmount, fInterest, nTerm);
        _description.setText(str);

        // Whole-dollar summary with grouping, for example "$599" or "$1,250".
        str = String.format(Locale.US,"$%,.0f", fPayment);
        _descriptionTitle.setText(str);
    }


    /**
     * Keeps exactly one toggle checked. Any term other than 36, 48 or 60, including the 0 sent by
     * the custom button, checks the custom toggle.
     */
    private void setTermButtons(int nVal) {

        switch (nVal) {
            case 36:
                _term36.setChecked(true);
                _term48.setChecked(false);
                _term60.setChecked(false);
                _termCustom.setChecked(false);
                break;
            case 48:
                _term36.setChecked(false);
                _term48.setChecked(true);
                _term60.setChecked(false);
                _termCustom.setChecked(false);
                break;
            case 60:
                _term36.setChecked(false);
                _term48.setChecked(false);
                _term60.setChecked(true);
                _termCustom.setChecked(false);
                break;
            default:
                _term36.setChecked(false);
                _term48.setChecked(false);
                _term60.setChecked(false);
                _termCustom.setChecked(true);
                break;
        }
    }

    /**
     * Display formats such as "$599", "36 Months", "5.00%" and "$20,000" are not parseable
     * numbers. This is why the focus handlers swap in bare values before editing.
     */
    protected void updatePaymentLabel() {
        String str = String.format("$%,.0f", _vehicle.getPayment());
        _paymentLabel.setText(str);
    }

    protected void updateTermLabel() {
        String str = String.format("%d Months", _vehicle.getTerm());
        _termLabel.setText(str);
    }

    protected void updateInterestLabel() {
        String str = String.format("%.2f", _vehicle.getInterest()) + "%";
        _interestLabel.setText(str);
    }

    protected void updateAmountLabel() {
        String str = String.format("$%,d", _vehicle.getLoanAmount());
        _amountLabel.setText(str);
    }

    /**
     * Maps progress to a value through getValue and formats it with grouping separators if
     * requested. For example, amount progress 1900 with commas gives "20,000".
     */
    private String getValueString(int progress, float offset, float step, float max, int decimals, boolean addCommas) {
        DecimalFormat fmt = null;
        if (addCommas) {
            if (decimals == 0) {
                fmt = new DecimalFormat("#,###,###");
            } else if (decimals == 1) {
                fmt = new DecimalFormat("#,###,###.0");
            } else if (decimals == 2) {
                fmt = new DecimalFormat("#,###,###.00");
            }

        } else {
            if (decimals == 0) {
                fmt = new DecimalFormat("#");
            } else if (decimals == 1) {
                fmt = new DecimalFormat("#.0");
            } else if (decimals == 2) {
                fmt = new DecimalFormat("#.00");
            }
        }

        return fmt.format(getValue(progress, offset, step, max, decimals));
    }

    /**
     * Computes offset + progress * step, then rounds to the given number of decimal places by
     * scaling by 10^decimals. For example, 398 * 0.05 + 0.05 becomes 1995 hundredths, which is
     * 19.95.
     */
    private float getValue(int progress, float offset, float step, float max, int decimals) {
        float val = progress * step;
        val += offset;

        float mp = 1;
        for (int idx = 0; idx < decimals; idx++) {
            mp *=10;
        }
        val = Math.round(val * mp) / mp;
        return val;
    }

    /**
     * Inverse of getValue, truncated toward zero. A payment of 599.42 gives (599.42 - 50) / 1,
     * which is progress 549.
     */
    private int getSeekValue(float val, float offset, float step, float max)
    {
        return (int)((val - offset) / step);
    }

}
