/*
 * Lets the logged-in user edit their profile description with emoji support and send it to the
 * user manager. The current text arrives through the "description" extra that createIntent writes,
 * is shown with emoji spans, and the keyboard is opened once this create pass is done. Every edit
 * is checked against the newline limit, which shows a toast but does not trim the text; the same
 * check blocks sending. A successful update returns RESULT_OK and closes the activity.
 */
package com.obtazo.nemo.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.widget.EmojiPicker;
import com.obtazo.nemo.forum.widget.EmojiToolBar;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class EditUserDescriptionActivity extends BaseActivity {
    /**
     * Limits newline characters, not lines: 10 newlines (11 lines) pass, and an 11th newline
     * fails.
     */
    public static final int MAX_LINES = 10;
    
    private EmojiToolBar toolBar;
    private EditText descriptionEditText;
    
    public static Intent createIntent(Context context, String userDescription) {
        Intent intent = new Intent(context, EditUserDescriptionActivity.class);
        // This key must match the one read back in onLoggedInCreate.
        intent.putExtra("description", userDescription);
        return intent;
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_user_description);
        super.setTitle(R.string.modify_user_description);
        
        toolBar = (EmojiToolBar)findViewById(R.id.toolBar);
        
        descriptionEditText =  (EditText)findViewById(R.id.userDescriptionEditText);
        String description = getIntent().getStringExtra("description");
        // A null extra leaves the field empty; when text is present, its emoji codes are turned
        // into spans before display.
        if (description != null) {
            Spannable spannable = new SpannableString(description);
            EmojiUtil.setEmojiSpan(EditUserDescriptionActivity.this, spannable);
            descriptionEditText.setText(spannable);
        }
        
        toolBar.setOnEmojiSelectListener(new EmojiPicker.OnEmojiSelectListener() {
            @Override
            public void onEmojiSelected(String emojiCode) {
                // Replacing the selection range inserts the emoji at the cursor when nothing is
                // selected (start equals end) and overwrites the selected text otherwise.
                int start = descriptionEditText.getSelectionStart();
                int end = descriptionEditText.getSelectionEnd();
                descriptionEditText.getText().replace(start, end, EmojiUtil.createEmojiSpanned(EditUserDescriptionActivity.this, emojiCode));
            }
        });
        
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkIfReachLineLimit(s.toString());
            }
        });
        
        descriptionEditText.requestFocus();
        // Posted so that the keyboard toggle runs after onLoggedInCreate returns rather than
        // during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NemoUIs.toggleKeyboard(EditUserDescriptionActivity.this, descriptionEditText.getWindowToken());
            }
        });
        
        descriptionEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the emoji picker is open, a touch on the field only closes it and is
                // consumed, so the field does not react; otherwise the touch passes through.
                boolean result = false;
                if (toolBar.isPickerOpened()) {
                    toolBar.clearAdnCollapseAll();
                    result = true;
                }
                return result;
            }
        });
    }

    protected boolean checkIfReachLineLimit(String text) {
        boolean result = false;
        // Counts newlines: text with 11 newlines gives 11 > 10, so the toast names the limit and
        // true is returned.
        if (StringUtils.countMatches(text, "\n") > MAX_LINES) {
            NemoUIs.showToast(this, getResources().getString(R.string.user_description_exceed_max_line_count, MAX_LINES));
            result = true;
        }
        return result;
    }

    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_user_description, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The send item is consumed here; every other item goes to the base activity.
        if (item.getItemId() == R.id.sendItem) {
            updateDescription();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void updateDescription() {
        String description = descriptionEditText.getText().toString();
        // Over the limit nothing is sent and the user stays on this screen, with the toast from
        // the check as the only feedback.
        if (!checkIfReachLineLimit(description)) {
            NemoManagers.userManager.updateUserDescription(description).consume(new Consumer<Void>() {
                @Override
                public void run(Void input) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }
}
