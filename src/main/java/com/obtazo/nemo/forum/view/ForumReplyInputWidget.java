/*
 * Runs the reply box of a forum screen: an input field with @-mention suggestions, emoji insertion
 * and a send button. Text enters by typing or through insertMention, inputEmoji, reply or
 * setUnfinishedMessage. The inner watcher then enables send only for non-blank text, restyles
 * emoji and, with enter-to-send on, turns a newline into a send. Each send path first asks the
 * registered OnSendButtonClickedListener whether the text is valid, then hands it the text and the
 * field's mentions and empties the field. Mention candidates come from article replies and, on
 * each attach to a window, from the friend list, all merged into one MentionTargetAdapter.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.widget.MentionSpan;
import com.obtazo.nemo.forum.widget.SocialCompleteTextView;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ForumReplyInputWidget extends ChattingWidget {

  /**
   * Widget kinds listed as conflicting with this one; the list is static and mutable, so every
   * instance and caller shares the same entries.
   */
  public static List<Widget> conflictingWidgets = new ArrayList<Widget>();
  static {
    conflictingWidgets.add(ChattingWidget.Widget.VOICE_RECORDER);
    conflictingWidgets.add(ChattingWidget.Widget.PAINT);
    conflictingWidgets.add(ChattingWidget.Widget.PAINT_TEXT);
    conflictingWidgets.add(ChattingWidget.Widget.PAINT_STICKER);
    conflictingWidgets.add(ChattingWidget.Widget.PAINT_EMOJI);
  }

  private final InputTextWatcher inputTextWatcher;
  private final SocialCompleteTextView inputEditText;
  private final MentionTargetAdapter mentionTargetAdapter;

  private Runnable onTypeListener = new Runnable() {
    @Override
    public void run() {}
  };

  private final View inputEditTextHolder;

  private final RelativeLayout inputMessageLayout;

  protected View rootView;
  private final ImageButton sendMessageBtn;
  /**
   * One limit serves both the length filter on the field and the pre-checks in inputEmoji, so the
   * two always agree; it is 5000 when the attribute is unset.
   */
  private final int editTextMaxLength;

  private OnSendButtonClickedListener onSendButtonClickedListener;

  /**
   * Kept so onDetachedFromWindow can call skipAll on the request started at attach.
   */
  private IFuture<List<Mentionable>> listFriendMentionablesFuture;

  /**
   * Must be registered before the button or the enter key can send, since both paths call it
   * without a fallback.
   */
  public static interface OnSendButtonClickedListener {
    boolean isValid(String text, EditText editText);
    void sendWithText(String text, List<Mention> mentions);
  }

  public ForumReplyInputWidget(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.InputMessageWidget);
    // attribute index 1 holds the maximum input length
    editTextMaxLength = typedArray.getInteger(1, 5000);
    // All values are read before the TypedArray is recycled; it must not be touched afterwards.
    typedArray.recycle();

    this.visible = true;

    final ForumReplyInputWidget self = this;

    // With a non-null root, inflate attaches the layout to this widget and returns that root, so
    // rootView is the widget itself.
    rootView = LayoutInflater.from(context).inflate(R.layout.view_forum_reply_input_widget, self);
    inputMessageLayout = (RelativeLayout) rootView.findViewById(R.id.inputMessageLayout);

    sendMessageBtn = (ImageButton) rootView.findViewById(R.id.sendMessageBtn);
    // The field starts empty, so send starts disabled; the watcher re-enables it once the text is
    // non-blank.
    setSendEnabled(false);

    inputTextWatcher = new InputTextWatcher(context);
    inputEditTextHolder = rootView.findViewById(R.id.inputEditTextHolder);
    inputEditText = (SocialCompleteTextView) rootView.findViewById(R.id.messageInputEditText);
    // The adapter keeps the field so its filter can read the caret position and the text before
    // it.
    mentionTargetAdapter = new MentionTargetAdapter(inputEditText);
    inputEditText.setAdapter(mentionTargetAdapter);
    // Typed or pasted text beyond the limit is cut by this filter, whereas inputEmoji checks the
    // limit itself so that it can show a toast instead.
    InputFilter[] fArray = new InputFilter[1];
    fArray[0] = new InputFilter.LengthFilter(editTextMaxLength);
    inputEditText.setFilters(fArray);
    // Turns off the full-screen extract editor only when the smaller screen dimension exceeds 320.
    if (Math.min(NemoUIs.getScreenHeight(getContext()), NemoUIs.getScreenWidth(getContext())) > 320) {
      inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
    inputEditText.addTextChangedListener(inputTextWatcher);

    // The same string is checked and then sent, so the listener validates exactly what it
    // receives.
    sendMessageBtn.setOnClickListener(v -> {
      if(onSendButtonClickedListener.isValid(inputEditText.getText().toString(), inputEditText)) {
        sendMessage(inputEditText.getText().toString());
      }
    });

  }

  /**
   * Reply authors become candidates; the adapter drops the current user and duplicates.
   */
  public void addMentionablePals(List<ArticleReply> articleReplies) {
    mentionTargetAdapter.addMentionablePals(Mentionable.extractMentionables(articleReplies));
  }

  public void insertMention(String uid, String name) {
    Editable editable = inputEditText.getEditableText();

    Spannable spannable = new SpannableString("@" + name);
    spannable.setSpan(new MentionSpan(uid, name), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    editable.append(spannable);
  }

  public String getText() {
    return inputEditText.getText().toString();
  }

  public void hideKeyboard() {
    NemoUIs.hideKeyboard(getContext(), inputEditText.getWindowToken());
  }

  public void inputEmoji(String emojiCode) {
    SpannableStringBuilder chatStringBuilder = (SpannableStringBuilder) inputEditText.getText();
    // Without a caret the emoji goes at the end of the text.
    if (inputEditText.getSelectionStart() == -1) {
      inputEditText.setSelection(inputEditText.length());
    }
    // Taken before the edit so setEmojiSpan gets the position where the emoji text starts.
    int prevSelectionStart = inputEditText.getSelectionStart();
    int selectedLength = inputEditText.getSelectionEnd() - inputEditText.getSelectionStart();

    String emojiWithInputBrace = EmojiUtil.toInputText(emojiCode);

    // A selected range is replaced, so its length is subtracted in the limit check; otherwise the
    // emoji text is inserted at the caret.
    if(inputEditText.getSelectionStart() != inputEditText.getSelectionEnd() || inputEditText.getSelectionStart() == -1) {
      // For example 4998 chars with 3 selected and a 6-char emoji text gives 4998 - 3 + 6 = 5001,
      // over 5000, so only the toast appears and nothing changes.
      if(inputEditText.getText().length() - selectedLength + emojiWithInputBrace.length() > this.editTextMaxLength) {
        Toast.makeText(this.getContext(), R.string.chatting_text_over_max_length, Toast.LENGTH_SHORT).show();
        return;
      }
      chatStringBuilder.replace(inputEditText.getSelectionStart(), inputEditText.getSelectionEnd(), emojiWithInputBrace);
    } else {
      if(emojiWithInputBrace.length() + inputEditText.getText().length() > this.editTextMaxLength) {
        Toast.makeText(this.getContext(), R.string.chatting_text_over_max_length, Toast.LENGTH_SHORT).show();
        return;
      }
      chatStringBuilder.insert(inputEditText.getSelectionStart(), emojiWithInputBrace);
    }

    EmojiUtil.setEmojiSpan(this.getContext(), chatStringBuilder, emojiCode, inputEditText.getTextSize(), prevSelectionStart);
  }

  /**
   * Returning false keeps this widget out of open/close toggling by the shared chatting widget
   * logic.
   */
  @Override
  public boolean isTogglable() {
    return false;
  }

  @Override
  protected void onClose() {
    this.setVisibility(View.GONE);
    this.hideKeyboard();
  }

  @Override
  protected void onOpen(boolean isSecret) {
    super.onOpen(isSecret);
    this.setVisibility(View.VISIBLE);
  }

  /**
   * Inserts the name padded with one space on each side at the caret, and does nothing while the
   * field is disabled.
   */
  public void reply(String friendName) {
    if (inputEditText.isEnabled()) {
      SpannableStringBuilder chatStringBuilder = (SpannableStringBuilder) inputEditText.getText();
      chatStringBuilder.insert(inputEditText.getSelectionStart(), " " + friendName + " ");
    }
  }

  private void sendMessage(final String msg) {
    // Resetting the typing timestamp lets the very next insertion fire onTypeListener at once.
    inputTextWatcher.clearStatus();

    onSendButtonClickedListener.sendWithText(msg, inputEditText.getAllMentions());

    // Clearing the editable fires the watcher again, which sees blank text and disables send.
    TextKeyListener.clear(inputEditText.getText());
  }

  /**
   * The emoji button stays hidden until a listener is given.
   */
  public void setOnEmojiButtonClickListener(OnClickListener onEmojiBtnClickListener) {
    View selectEmojiBtn = rootView.findViewById(R.id.selectEmojiBtn);
    selectEmojiBtn.setVisibility(View.VISIBLE);
    selectEmojiBtn.setOnClickListener(onEmojiBtnClickListener);
  }

  /**
   * A null listener is ignored, so the previous one (at first a no-op) stays.
   */
  public void setOnTypeListener(final Runnable input) {
      if (input != null) {
          this.onTypeListener = input;
      }
  }

  public void setSendEnabled(boolean enable) {
    sendMessageBtn.setEnabled(enable);
  }

  /**
   * Null and whitespace-only input both become an empty field; the caret moves to the end only
   * when text remains.
   */
  public void setUnfinishedMessage(String unfinishedMessage) {
    inputEditText.setText(StringUtils.trimToEmpty(unfinishedMessage));
    if (!StringUtils.isBlank(unfinishedMessage)) {
      inputEditText.setSelection(inputEditText.length());
    }
  }

  /**
   * Both holders get the selected state in secret mode and lose it otherwise.
   */
  @Override
  public void updateSecretMode(boolean isSecret) {
    this.inputEditTextHolder.setSelected(isSecret);
    this.inputMessageLayout.setSelected(isSecret);
  }

  public void setOnSendButtonClickedListener(OnSendButtonClickedListener listener) {
    this.onSendButtonClickedListener = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Runs on every attach; candidates already in the adapter's set are not added twice.
    listFriendMentionablesFuture = NemoManagers.friendDaemon.listMentionableFriends();
    listFriendMentionablesFuture.consume((Consumer<List<Mentionable>>) mentionTargetAdapter::addMentionablePals);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the friend-list future from attach before the superclass detaches.
    listFriendMentionablesFuture.skipAll();
    super.onDetachedFromWindow();
  }

  /**
   * Watches the field for three jobs: enter-to-send, enabling send, and throttled typing notices.
   */
  private final class InputTextWatcher implements TextWatcher {
    /**
     * Time of the last typing notice; 0 means none since creation or the last send.
     */
    private long lastTypingStatusTime = 0;
    private final Context context;

    private InputTextWatcher(Context context) {
      this.context = context;
    }

    @Override
    public void afterTextChanged(Editable spannable) {
      // With enter-to-send on, any newline strips all newlines and either sends the rest or, if it
      // is blank or not valid, resets the text. That reset holds no newline, so re-entering this
      // watcher does not loop.
      if (NemoManagers.pref.isPressEnterToSend() && spannable.toString().contains("\n")) {
        String content = spannable.toString().replaceAll("\n", "");
        if (StringLean.isBlank(content) || !onSendButtonClickedListener.isValid(content, inputEditText)) {
          inputEditText.setText(content);
        } else {
          sendMessage(content);
        }
      }

      // Blank text, including whitespace only, keeps send disabled; otherwise emoji spans are
      // reapplied over the whole text.
      if (StringLean.isBlank(spannable.toString())) {
        setSendEnabled(false);
      } else {
        setSendEnabled(true);
        EmojiUtil.setEmojiSpan(context, spannable, inputEditText.getTextSize());
      }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public void clearStatus() {
      lastTypingStatusTime = 0;
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
      // Fires only on insertions (count > 0) and at most once per 8000 ms; keys pressed at 0 s, 5
      // s and 9 s after a notice give a second notice only at 9 s.
      if (count > 0 && (System.currentTimeMillis() - lastTypingStatusTime > 8000)) {
        lastTypingStatusTime = System.currentTimeMillis();

        onTypeListener.run();
      }
    }
  }

}
