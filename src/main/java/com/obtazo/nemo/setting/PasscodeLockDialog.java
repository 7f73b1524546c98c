/*
 * Shows a modal four-box passcode dialog in one of two flows fixed at construction: create, which
 * asks for a passcode and then a confirmation, or verify, which checks the entry against the
 * passcode stored in NemoManagers.pref. The class listens to its own boxes: afterTextChanged keeps
 * focus on the first empty box and, once all four hold a character, passes the joined code to
 * enteredAllDigits. That method advances the state field and calls the matching listener. reset
 * restores the boxes and title for a state, and showDialog resets to the constructor's mode before
 * showing.
 */
package com.obtazo.nemo.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

public class PasscodeLockDialog implements TextWatcher, View.OnKeyListener {

  public static interface IPasscodeCreateListener {
    public void onCreatePasscode(String passcode);

    public void onFailToCreatePasscode();
  }

  public static interface IPasscodeVerifyListener {
    public void onEnterCorrectPasscode();

    public void onFailEnteringCorrectPasscode();
  }

  public static final String TAG = "PasscodeLockDialog";

  /**
   * The values are distinct so state can tell them apart; the shown code enters CONFIRM only from
   * enteredAllDigits after a first create entry.
   */
  public static final int MODE_CONFIRM  = 16;
  public static final int MODE_CREATE   = 1;
  public static final int MODE_VERIFY   = 2;

  private final Activity activity;
  private final Dialog dialog;
  private final EditText passcodeEditText1;
  private final EditText passcodeEditText2;
  private final EditText passcodeEditText3;
  private final EditText passcodeEditText4;

  private final TextView dialogTitle;

  /**
   * First create entry, kept for comparison in the confirm step and emptied whenever reset moves
   * the state to CREATE.
   */
  private String passcodeEnteredFirst;

  private final int mode;

  /**
   * Current step, starting as mode and moving from CREATE to CONFIRM and back; it picks the title
   * and what enteredAllDigits does.
   */
  private int state;

  /**
   * Both listeners are called without null checks, so the one matching the mode must be set before
   * the user finishes an entry.
   */
  private IPasscodeCreateListener createListener;

  private IPasscodeVerifyListener verifyListener;

  public PasscodeLockDialog(
    final Activity activity, final int _mode) {

    this.activity = activity;
    mode = _mode;

    state = _mode;

    LayoutInflater inflater = 
      LayoutInflater.from(activity);

    final View contentView = inflater.inflate(
      R.layout.dialog_passcode_lock, null, false);

    passcodeEditText1 = (EditText) contentView.findViewById(android.R.id.text1);
    passcodeEditText2 = (EditText) contentView.findViewById(android.R.id.text2);
    passcodeEditText3 = (EditText)contentView.findViewById(android.R.id.button1);
    passcodeEditText4 = (EditText)contentView.findViewById(android.R.id.button2);

    passcodeEditText1.addTextChangedListener(this);
    passcodeEditText2.addTextChangedListener(this);
    passcodeEditText3.addTextChangedListener(this);
    passcodeEditText4.addTextChangedListener(this);

    passcodeEditText1.setOnKeyListener(this);
    passcodeEditText2.setOnKeyListener(this);
    passcodeEditText3.setOnKeyListener(this);
    passcodeEditText4.setOnKeyListener(this);

    dialogTitle = (TextView) contentView.findViewById(android.R.id.hint);

    dialog = new Dialog(activity, R.style.NemoDialogDimStyle);
    dialog.setContentView(contentView);
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    // A dim amount of 1.0 fully darkens the screen behind the dialog.
    lp.dimAmount=1.0f;
    dialog.getWindow().setAttributes(lp);
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    passcodeEditText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
           if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
           }
        }
    });
    reset();

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

          // In verify mode cancelling does not unlock: the activity's task is sent to the
          // background instead, so back cannot skip the check.
          if (mode == MODE_VERIFY) {
            activity.moveTaskToBack(true);
          }
          else {
            // if the entry dialog isn't the one launched to verify
            // the password
            // then cancel is the same as reset
            reset();
          }
        }
      });
  }

  public void afterTextChanged(Editable s) {
    // check how many has been changed
    if (passcodeEditText1.getText().length() == 0) {
      // Focus goes to the first empty box, so digits fill left to right. Clearing the boxes after
      // an entry re-enters this method, but box 1 is cleared first, so it only refocuses box 1 and
      // never fires a second entry.
      passcodeEditText1.requestFocus();
    } else if (passcodeEditText2.getText().length() == 0) {
      passcodeEditText2.requestFocus();
    } else if (passcodeEditText3.getText().length() == 0) {
      passcodeEditText3.requestFocus();
    } else if (passcodeEditText4.getText().length() == 0) {
      passcodeEditText4.requestFocus();
    } else {
      // fire the event only when each text has got 1 length
      String passcodeEntered = 
        String.format(
          "%c%c%c%c",
          passcodeEditText1.getText().charAt(0),
          passcodeEditText2.getText().charAt(0),
          passcodeEditText3.getText().charAt(0),
          passcodeEditText4.getText().charAt(0)
          );
      enteredAllDigits(passcodeEntered);
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // do nothing
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // do nothing
  }

  public void dismissDialog() {

    dialog.dismiss();
  }

  private void enteredAllDigits(String passcodeEntered) {

    if (state == PasscodeLockDialog.MODE_CREATE) {
      // entered first time
      passcodeEnteredFirst = passcodeEntered;

      reset(PasscodeLockDialog.MODE_CONFIRM);
    } else {
      if (state == PasscodeLockDialog.MODE_CONFIRM) {
        // second time, matched or not
        if (passcodeEnteredFirst.equalsIgnoreCase(passcodeEntered)) {
          // matched
          createListener.onCreatePasscode(passcodeEntered);
          dialog.dismiss();
        } else {
          // not match
          dialog.dismiss();
          createListener.onFailToCreatePasscode();
        }

        // Whatever the outcome, the next full entry starts a new create round.
        state = PasscodeLockDialog.MODE_CREATE;
      } else if (state == PasscodeLockDialog.MODE_VERIFY) {

        // A wrong code leaves the dialog open with the boxes cleared below, so the user can retry;
        // only a match dismisses it.
        if (NemoManagers.pref.getPasscode().equalsIgnoreCase(passcodeEntered)) {
          verifyListener.onEnterCorrectPasscode();
          dialog.dismiss();
        } else {

          // not correct

          verifyListener.onFailEnteringCorrectPasscode();
        }
      }
    }

    passcodeEditText1.setText("");
    passcodeEditText2.setText("");
    passcodeEditText3.setText("");
    passcodeEditText4.setText("");
  }

  public Dialog getEntryDialog() {
    return this.dialog;
  }

  protected int getTitleForMode() {
    // Stays 0 when state holds none of the three modes.
    int title = 0;

    switch (state) {
      case MODE_VERIFY :
        title =  R.string.passcode_lock_dialog_title_verify;
        break;
      case MODE_CONFIRM :
        title =  R.string.passcode_lock_dialog_title_confirm;
        break;
      case MODE_CREATE :
        title =  R.string.passcode_lock_dialog_title_create;
        break;
    }

    return title;
  }

  public boolean isDialogShowing() {
    return dialog.isShowing();
  }

  /**
   * A delete key press clears the last filled box before the first empty one: with boxes 1 and 2
   * filled and 3 empty, box 2 is emptied and afterTextChanged moves focus there. Returning true
   * for every delete press stops the focused box from applying its own delete.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean handled = false;
    if ((event.getAction() == KeyEvent.ACTION_DOWN)
      && (keyCode == KeyEvent.KEYCODE_DEL)) {
      if (passcodeEditText2.getText().length() == 0) {
        passcodeEditText1.setText("");
      } else if (passcodeEditText3.getText().length() == 0) {
        passcodeEditText2.setText("");
      } else if (passcodeEditText4.getText().length() == 0) {
        passcodeEditText3.setText("");
      }
      handled=true;
    }

    return handled;
  }

  public void reset() {
    reset(mode);
  }

  private void reset(int state) {

    // The parameter shadows the field; only a move to CREATE discards the first entry, so CONFIRM
    // keeps it for comparison.
    if (state == MODE_CREATE) {
      passcodeEnteredFirst = "";
    }

    this.state = state;

    passcodeEditText1.setText("");
    passcodeEditText2.setText("");
    passcodeEditText3.setText("");
    passcodeEditText4.setText("");

    dialogTitle.setText(getTitleForMode());
  }

  public final void setCreateListener(IPasscodeCreateListener createListener) {
    this.createListener = createListener;
  }

  public final void setVerifyListener(IPasscodeVerifyListener verifyListener) {
    this.verifyListener = verifyListener;
  }

  /**
   * Resetting to the constructor's mode first means a dialog reshown after a confirm mismatch
   * starts again at create.
   */
  public void showDialog() {
    reset();
    dialog.show();
  }
}
