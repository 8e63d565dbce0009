/*
 * EditText that drops focus on the back key and shows its error text in its own popup instead of
 * the platform's error bubble. setError stores the text and icon, schedules a five-second timeout
 * on the shared timer, and shows the popup only while the field is focused. Focus changes show or
 * hide the popup, and attaching to or detaching from a window replays or dismisses it. The timeout
 * runs on the main thread and either hides just the popup (sticky mode, set by configureTimeout)
 * or clears the error and icon through setError(null). The popup is built once, sized to the
 * wrapped text, and placed left of the field, centred on its height.
 */
package com.zenrino.vinny.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrino.vinny.R;

import java.util.Timer;
import java.util.TimerTask;

public class EditTextBackSafe
  extends EditText {

  /**
   * Current error text, held as a String or SpannedString; null means no error is set, and the
   * focus and detach handlers then do nothing.
   */
  private CharSequence _customError = null;
  private boolean _errorWasChanged = false;
  /**
   * Built on the first show and reused for every later error.
   */
  private CustomErrorPopup _popup = null;
  /**
   * Set when a show is asked for before the view has a window token; onAttachedToWindow consumes
   * it.
   */
  private boolean _showErrorAfterAttach = false;
  // One daemon thread runs the timeouts of every instance; each instance cancels only its own task.
  private static final Timer _timer = new Timer(true);
  /**
   * The pending timeout of this instance, replaced by each startTimer; after it fires or is
   * cancelled the reference stays but does nothing.
   */
  private TimerTask _task = null;
  /**
   * When true, a negative horizontal offset is replaced by 10, so the popup starts inside the
   * field instead of left of it.
   */
  private boolean _adjustErrorPos = false;
  /**
   * Chooses what the timeout does: true hides only the popup and keeps the text and icon, false
   * clears the whole error.
   */
  private boolean _stickyDrawable = false;

  public EditTextBackSafe(Context cxt) {
    super(cxt);
  }

  public EditTextBackSafe(Context cxt, AttributeSet attr) {
    super(cxt, attr);
  }

  public EditTextBackSafe(Context cxt, AttributeSet attr, int style)  {
    super(cxt, attr, style);
  }

  /**
   * Read when the timeout fires, not when it is scheduled, so a change also affects a countdown
   * already running.
   */
  public void configureTimeout(boolean stickyDrawable) {
    _stickyDrawable = stickyDrawable;
  }

  /**
   * Runs before the input method sees the key; after dropping focus it still returns super's
   * result, so the key is not consumed here.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Drop focus when the back key is pressed
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      clearFocus();
    }
    return super.onKeyPreIme(keyCode, event);
  }

  /**
   * A null error cancels the timeout and dismisses the popup; any other error restarts the
   * five-second countdown, even when the field is unfocused.
   */
  @Override
  public void setError(CharSequence error, Drawable icon) {

    _customError = TextUtils.stringOrSpannedString(error);
    _errorWasChanged = true;

    // setCompoundDrawables draws the icon only if its bounds are already set, and it clears the
    // left, top and bottom drawables each time.
    setCompoundDrawables(null, null, icon, null);

    if (_customError == null) {
      stopTimer();
      hideCustomError();
    } else {
      startTimer();

      // If we're focused, show the new message now.
      if(isFocused()) {
        showCustomError();
      }
    }
  }

  /**
   * Calling stopTimer first keeps at most one pending timeout per instance, so each setError
   * restarts the full 5000 ms.
   */
  private void startTimer() {
    stopTimer();
    _task = new TimerTask() {
      @Override
      public void run() {
        // The TimerTask runs on the timer thread, so the work is posted through a Handler on the
        // main looper, where view calls are allowed.
        new Handler(Looper.getMainLooper()) {
          @Override
          public void handleMessage(Message msg) {
            if(_stickyDrawable)
              hideCustomError();
            else
              EditTextBackSafe.this.setError(null);
          }
        }.sendEmptyMessage(0);
      }
    };
    _timer.schedule(_task, 5000);
  }

  /**
   * cancel only stops a task that has not run yet; the reference is left in place, and cancelling
   * it again has no effect.
   */
  private void stopTimer() {
    if(_task != null)
      _task.cancel();
  }

  private void showCustomError() {
    // Without a window yet, defer showing until attached.
    if (getWindowToken() == null) {
      _showErrorAfterAttach = true;
    } else {

      // The 200 by 50 size is only a starting value, since chooseSize resets the width and height
      // before every show.
      if (_popup == null) {

        TextView err = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.edittext_error_text, null);

        _popup = new CustomErrorPopup(err, 200, 50);
        // Not focusable, so the field keeps focus and the keyboard stays attached to it.
        _popup.setFocusable(false);
        _popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
      }

      TextView tv = (TextView)_popup.getContentView();
      // Sizing must run before getErrorX and getErrorY, which read the popup's new width and
      // height.
      chooseSize(_popup, _customError, tv);
      tv.setText(_customError);

      _popup.fixDirection();
      _popup.setOutsideTouchable(true);
      _popup.setTouchable(true);
      _popup.setBackgroundDrawable(new BitmapDrawable());
      _popup.setFocusable(false);

      int posX = getErrorX();
      int posY = getErrorY();

      // Whenever the popup is wider than the left padding minus 8, posX is negative, so in adjust
      // mode the popup moves to 10 pixels inside the field.
      if(_adjustErrorPos) {
        if(posX < 0)
          posX = 10;
      }

      _popup.showAsDropDown(this, posX, posY);
      // Any touch on the popup dismisses it and is consumed; the listener is set again on each
      // show.
      _popup.setTouchInterceptor(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          EditTextBackSafe.this.hideCustomError();
          return true;
        }
      });
    }
  }

  /**
   * The error text stays set, so the next focus gain shows the popup again.
   */
  public void hideCustomError() {
    if (_popup != null) {
      if (_popup.isShowing()) {
        _popup.dismiss();
      }
    }
    _showErrorAfterAttach = false;
    // Without sticky mode the pending timeout stays, so it still clears the error.
    if(_stickyDrawable)
      stopTimer();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Clearing the flag here is needed because showCustomError, once a window exists, does not
    // clear it itself.
    if (_showErrorAfterAttach) {
      showCustomError();
      _showErrorAfterAttach = false;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // The popup is dismissed, but the error text stays until the timeout (in sticky mode, for good),
    // so regaining focus shows it again.
    if (_customError != null) {
      hideCustomError();
    }
  }

  /**
   * Shows on focus gain and hides on loss, so only the focused field has a visible popup; with no
   * error both branches are skipped.
   */
  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused && _customError != null)  {
          showCustomError();
      } else if (!focused && _customError != null)  {
          hideCustomError();
      }
  }

  /**
   * With left padding 12 and popup width 200, the offset is 12 - 200 - 8 = -196, so the popup's
   * right edge sits 8 pixels before the text start.
   */
  private int getErrorX() {
    return getPaddingLeft()-_popup.getWidth()-8;
  }

  /**
   * With a popup 50 high on a field 100 high, the offset is -25 - 50 = -75 from the field's
   * bottom, so the popup spans 25 to 75 and is centred on the field.
   */
  private int getErrorY() {
    // Raise the popup by half its own height plus half the widget height
    return (int)(-0.5f*_popup.getHeight() - 0.5f*getHeight());
  }

  /**
   * Lays out the text in a StaticLayout wrapped at the space right of the field, then sets the
   * popup width to the widest line plus horizontal padding and its height to the layout height
   * plus vertical padding.
   */
  private void chooseSize(PopupWindow pop, CharSequence text, TextView tv) {

    int wid = tv.getPaddingLeft() + tv.getPaddingRight();
    int ht = tv.getPaddingTop() + tv.getPaddingBottom();

    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    // Space to the right of the widget, falling back to 200
    int cap = display.getWidth() - getLeft();

    if(cap < 0)
      cap = 200;

    Layout l = new StaticLayout(text, tv.getPaint(), cap, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
    float max = 0;
    for(int i = 0; i < l.getLineCount(); i++) {
      max = Math.max(max, l.getLineWidth(i));
    }

    pop.setWidth((int)Math.ceil(max) + wid);
    pop.setHeight(l.getHeight() + ht);
  }

  /**
   * Popup that keeps the error TextView and reapplies its background drawable on creation and
   * before each show.
   */
  private static class CustomErrorPopup
    extends PopupWindow {

    private TextView mView;

    CustomErrorPopup(TextView v, int width, int height) {
        super(v, width, height);
        mView = v;
        fixDirection();
    }

    void fixDirection() {
      mView.setBackgroundResource(R.drawable.edittext_error_bkg);
    }

    @Override
    public void update(int x, int y, int w, int h, boolean force) {
      isAboveAnchor();
      super.update(x, y, w, h, force);
    }
  }

  public void setAdjustErrorPosition(boolean adjust) {
      _adjustErrorPos = adjust;
  }
}
