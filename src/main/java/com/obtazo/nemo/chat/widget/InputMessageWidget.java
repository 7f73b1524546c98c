/*
 * Chat input bar that combines a mention-aware text field, a send button and a lock checkbox for
 * secret mode, and hands the typed text to a host-supplied send listener. An inner text watcher
 * runs on every edit. It enables or disables sending, refreshes emoji and nickname spans, and
 * limits typing notifications to one per 8 seconds. When the enter-to-send preference is on, it
 * also treats a newline as a send. Both send paths go through sendMessage, which picks the secret
 * or plain callback from the lock state and then empties the field. The send listener is called
 * without a null check, so setOnSendButtonClickedListener has to run before the user can send.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.view.MentionTargetAdapter;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.forum.widget.SocialCompleteTextView;
import com.obtazo.nemo.message.view.MessageViews;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InputMessageWidget extends ChattingWidget {

    /**
     * Receives the lock checkbox state whenever it changes, whether the user taps it or
     * setIsSecret sets it.
     */
    public static interface OnSecretModeListener {
        void onSecretModeChanged(boolean on);
    }

    /**
     * isValid gates both the button click and the enter-to-send path; each accepted message goes
     * to exactly one of the two send methods, chosen by the lock state.
     */
    public static interface OnSendButtonClickedListener {
        boolean isValid(String text, EditText editText);

        void sendWithSecretText(String text);

        void sendWithText(String text);
    }

    private final class InputTextWatcher implements TextWatcher {

        /**
         * Time of the last typing notification in epoch milliseconds; zero means none since the
         * last send, so the next keystroke notifies at once.
         */
        private long lastTypingStatusTime = 0;

        private final Context context;

        private InputTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable spannable) {
            if (NemoManagers.pref.isPressEnterToSend()) {
                // Any newline counts as Enter, whether typed or pasted, and all newlines are
                // stripped before validation, so "hi\nthere" is sent as "hithere".
                if (spannable.toString().contains("\n")) {
                    String content = spannable.toString().replaceAll("\n", "");
                    // Whitespace-only or not valid input is not sent. The text is rewritten without
                    // its newlines, which runs this watcher again but no longer matches this branch.
                    if (StringLean.isBlank(content) || !onSendButtonClickedListener.isValid(content, inputEditText)) {
                        inputEditText.setText(content);
                    } else {
                        sendMessage(content);
                        // sendMessage empties the field, which runs this watcher again and updates
                        // the send button, so nothing more is done here.
                        return;
                    }
                }
            }

            // In image mode the send button stays enabled even for blank text; otherwise
            // whitespace-only text disables it.
            if (StringLean.isBlank(spannable.toString()) && !isImageMode) {
                InputMessageWidget.this.setSendEnabled(false);
            } else {
                InputMessageWidget.this.setSendEnabled(true);
                // Spans are refreshed on the live editable after each non-blank change; nickname
                // highlighting uses topic, which stays null until setTopic is called.
                EmojiUtil.setEmojiSpan(context, spannable, inputEditText.getTextSize());
                MessageViews.setNicknameHighlight(spannable, topic, NemoManagers.friendManager);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        public void clearStatus() {
            lastTypingStatusTime = 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count > 0 means characters were inserted; pure deletions do not count as typing.
            if (count > 0) {
                // With keystrokes at 0 s, 3 s and 9 s after a reset, the listener runs at 0 s and
                // 9 s only, because 3000 is not over 8000 but 9000 is.
                if (System.currentTimeMillis() - lastTypingStatusTime > 8000) {
                    lastTypingStatusTime = System.currentTimeMillis();
                    onTypeListener.run();
                }
            }
        }
    }

    /**
     * Widget kinds treated as conflicting with this input bar (voice recorder and the paint
     * tools), filled once by the static block below.
     */
    public static List<ChattingWidget.Widget> conflictingWidgets = new ArrayList<ChattingWidget.Widget>();

    static {
        conflictingWidgets.add(ChattingWidget.Widget.VOICE_RECORDER);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_TEXT);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_STICKER);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_EMOJI);
    }

    /**
     * When true, blank text still enables sending and sendMessage skips the TextKeyListener.clear
     * step; it also picks the lock's background drawable.
     */
    private boolean isImageMode;
    protected View rootView;
    private final RelativeLayout inputMessageLayout;
    private final ImageButton sendMessageBtn;
    private final InputTextWatcher inputTextWatcher;
    private final CheckBox lock;
    private final View inputEditTextHolder;
    private final SocialCompleteTextView inputEditText;
    /**
     * Character limit from styleable index 1 (default 5000); a LengthFilter enforces it for typing
     * and inputEmoji checks it itself.
     */
    private final int editTextMaxLength;
    /**
     * No-op defaults let the checkbox and the text watcher call these listeners before the host
     * sets any.
     */
    private OnSecretModeListener onSecretModeListener = new OnSecretModeListener() {
        @Override
        public void onSecretModeChanged(boolean isSecret) {
            // empty
        }
    };
    private OnSendButtonClickedListener onSendButtonClickedListener;
    private Runnable onTypeListener = new Runnable() {
        @Override
        public void run() {
            // empty
        }
    };
    private View paintBtn;
    private String topic;

    public InputMessageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray customTypes = getContext().obtainStyledAttributes(attrs,
                R.styleable.InputMessageWidget);

        // Styled attributes are read by index: 0 says whether the lock is shown (default true), 1
        // gives the length limit.
        boolean hasSecret = customTypes.getBoolean(0, true);
        editTextMaxLength = customTypes.getInteger(1, 5000);
        customTypes.recycle();

        visible = true;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_input_message_widget, this);

        inputMessageLayout = (RelativeLayout) rootView.findViewById(R.id.inputMessageLayout);

        sendMessageBtn = (ImageButton) rootView.findViewById(R.id.sendMessageBtn);
        // Sending starts disabled; the watcher enables it once non-blank text appears or image
        // mode is on.
        setSendEnabled(false);

        inputTextWatcher = new InputTextWatcher(context);

        inputEditTextHolder = rootView.findViewById(R.id.inputEditTextHolder);

        inputEditText = (SocialCompleteTextView) rootView.findViewById(R.id.messageInputEditText);
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(editTextMaxLength)};
        inputEditText.setFilters(inputFilters);
        // Applied only when the shorter screen side, as NemoUIs reports it, is over 320.
        if (Math.min(NemoUIs.getScreenHeight(getContext()), NemoUIs.getScreenWidth(getContext())) > 320) {
            // EditorInfo.IME_FLAG_NO_EXTRACT_UI
            inputEditText.setImeOptions(0x10000000);
        }
        inputEditText.addTextChangedListener(inputTextWatcher);

        sendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If isValid rejects the text, nothing is sent and the field keeps the text for
                // editing.
                if (onSendButtonClickedListener.isValid(inputEditText.getText().toString(), inputEditText)) {
                    sendMessage(inputEditText.getText().toString());
                }
            }
        });
        lock = (CheckBox) rootView.findViewById(R.id.lock);
        lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSecretModeListener.onSecretModeChanged(isChecked);
            }
        });
        // When the styleable hides the lock, isSecret stays false unless setIsSecret checks it.
        lock.setVisibility(hasSecret ? View.VISIBLE : View.GONE);
    }

    public String getText() {
        return inputEditText.getText().toString();
    }

    public void hideKeyboard() {
        NemoUIs.hideKeyboard(getContext(), inputEditText.getWindowToken());
    }

    /**
     * Inserts the emoji's input text at the caret or replaces the selection, and shows a toast
     * instead if the result would pass editTextMaxLength. With a limit of 5000, 4995 chars and a
     * 6-char code, an insert gives 4995+6=5001 and is refused; replacing a 2-char selection gives
     * 4995-2+6=4999 and is allowed.
     */
    public void inputEmoji(String emojiCode) {
        // Edits go straight into the field's Editable, which the default editable factory creates
        // as a SpannableStringBuilder, so the text watcher runs for this change too.
        SpannableStringBuilder chatStringBuilder = (SpannableStringBuilder) inputEditText.getText();
        // Without a caret the emoji goes at the end of the text.
        if (inputEditText.getSelectionStart() == -1) {
            inputEditText.setSelection(inputEditText.length());
        }
        // Captured before the edit so setEmojiSpan gets the offset where the inserted text begins.
        int selectionStart = inputEditText.getSelectionStart();
        int selectedLength = inputEditText.getSelectionEnd() - inputEditText.getSelectionStart();
        String emojiWithInputBrace = EmojiUtil.toInputText(emojiCode);
        if (inputEditText.getSelectionStart() == inputEditText.getSelectionEnd() && inputEditText.getSelectionStart() != -1) {
            if (emojiWithInputBrace.length() + inputEditText.getText().length() > editTextMaxLength) {
                Toast.makeText(getContext(), R.string.chatting_text_over_max_length, Toast.LENGTH_SHORT).show();
                return;
            }
            chatStringBuilder.insert(inputEditText.getSelectionStart(), emojiWithInputBrace);
        } else {
            if (inputEditText.getText().length() - selectedLength + emojiWithInputBrace.length() > editTextMaxLength) {
                Toast.makeText(getContext(), R.string.chatting_text_over_max_length, Toast.LENGTH_SHORT).show();
                return;
            }
            chatStringBuilder.replace(inputEditText.getSelectionStart(),
                    inputEditText.getSelectionEnd(), emojiWithInputBrace);
        }
        EmojiUtil.setEmojiSpan(getContext(), chatStringBuilder, emojiCode,
                inputEditText.getTextSize(), selectionStart);
    }

    public boolean isSecret() {
        return lock.isChecked();
    }

    @Override
    public boolean isTogglable() {
        return false;
    }

    @Override
    protected void onClose() {
        setVisibility(GONE);
        hideKeyboard();
    }

    @Override
    protected void onOpen(boolean isSecret) {
        super.onOpen(isSecret);
        setVisibility(View.VISIBLE);
    }

    /**
     * Inserts the name padded with one space on each side at the caret, and only when the field is
     * enabled; with "hey", the caret at 3 and the name "ann", the result is "hey ann ".
     */
    public void reply(String friendName) {
        if (inputEditText.isEnabled()) {
            SpannableStringBuilder chatStringBuilder = (SpannableStringBuilder) inputEditText.getText();
            chatStringBuilder.insert(inputEditText.getSelectionStart(), " " + friendName + " ");
        }

    }

    /**
     * Resets the typing throttle so the next keystroke notifies at once, dispatches by lock state,
     * and then empties the field; that empty text runs the watcher again, which disables sending
     * unless image mode is on.
     */
    private void sendMessage(String msg) {
        inputTextWatcher.clearStatus();
        if (isSecret()) {
            onSendButtonClickedListener.sendWithSecretText(msg);
        } else {
            onSendButtonClickedListener.sendWithText(msg);
        }

        if (!isImageMode) {
            // TextKeyListener.clear removes pending meta-key state (shift, alt) held in the
            // editable before the text is replaced.
            TextKeyListener.clear(inputEditText.getText());
        }
        inputEditText.setText("");
    }

    public void setIsImageMode(boolean isImageMode) {
        this.isImageMode = isImageMode;
        lock.setBackgroundResource(isImageMode ? R.drawable.checkbox_lock_5s : R.drawable.checkbox_lock_10s);
    }

    public void setIsSecret(boolean isSecret) {
        lock.setChecked(isSecret);
    }

    public void setMaxLines(int maxLines) {
        inputEditText.setMaxLines(maxLines);
    }

    public void setOnEmojiButtonClickListener(View.OnClickListener listener) {
        View selectEmojiBtn = rootView.findViewById(R.id.selectEmojiBtn);
        selectEmojiBtn.setVisibility(View.VISIBLE);
        selectEmojiBtn.setOnClickListener(listener);
    }

    public void setOnEnterChatGroupButtonClickListener(OnClickListener listener) {
        View enterChatGroupBtn = rootView.findViewById(R.id.enterChatGroupBtn);
        enterChatGroupBtn.setVisibility(View.VISIBLE);
        enterChatGroupBtn.setOnClickListener(listener);
    }

    public void setOnPaintButtonClickListener(View.OnClickListener listener) {
        paintBtn = rootView.findViewById(R.id.paintBtn);
        paintBtn.setVisibility(View.VISIBLE);
        paintBtn.setOnClickListener(listener);
    }

    public void setOnSecretModeListener(OnSecretModeListener onSecretModeListener) {
        this.onSecretModeListener = onSecretModeListener;
    }

    public void setOnSendButtonClickedListener(OnSendButtonClickedListener onSendButtonClickedListener) {
        this.onSendButtonClickedListener = onSendButtonClickedListener;
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    public void setOnTypeListener(Runnable listener) {
        if (listener != null) {
            onTypeListener = listener;
        }
    }

    /**
     * paintBtn is assigned only in setOnPaintButtonClickListener, so that has to be called first.
     */
    public void setPaintEnabled(boolean enabled) {
        paintBtn.setEnabled(enabled);
    }

    public void setSendEnabled(boolean enabled) {
        sendMessageBtn.setEnabled(enabled);
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Restores a draft trimmed of outer whitespace and puts the caret at its end; a null or blank
     * draft just empties the field.
     */
    public void setUnfinishedMessage(String unfinishedMessage) {
        inputEditText.setText(StringUtils.trimToEmpty(unfinishedMessage));
        if (!StringUtils.isBlank(unfinishedMessage)) {
            inputEditText.setSelection(inputEditText.length());
        }
    }

    /**
     * Only the selected state of the field holder and the outer layout changes, so drawables with
     * selected-state variants show the secret look.
     */
    @Override
    public void updateSecretMode(boolean isSecret) {
        inputEditTextHolder.setSelected(isSecret);
        inputMessageLayout.setSelected(isSecret);
    }

    /**
     * Each call builds a new adapter from the given list and replaces the earlier mention
     * suggestions.
     */
    public void updateMentionables(List<Mentionable> mentionables) {
        MentionTargetAdapter mentionableAdapter = new MentionTargetAdapter(inputEditText);
        mentionableAdapter.addMentionablePals(mentionables);
        inputEditText.setAdapter(mentionableAdapter);
    }

    public List<Mention> getAllMentions() {
        return inputEditText.getAllMentions();
    }
}
