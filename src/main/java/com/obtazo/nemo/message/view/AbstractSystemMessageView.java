/*
 * Message row whose body is a single centred notice line. It inflates either the default system
 * layout or a layout given by a subclass. On each update it passes that notice TextView to the
 * subclass's updateSystemText, so subclasses only format text.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;

public abstract class AbstractSystemMessageView extends AbstractMessageView {

    private final int layoutResourceId;

    TextView systemText;

    public AbstractSystemMessageView(Context context) {
        this(context, R.layout.item_message_system);
    }

    /**
     * The given layout must contain a TextView with id systemMessageTextView, because
     * initMessageBody looks it up by that id.
     */
    public AbstractSystemMessageView(Context context, int layoutResourceId) {
        super(context);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public void initMessageBody(ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(layoutResourceId, root);

        // findViewById searches the whole row, not only root, so the id must not also appear in
        // the shared frame.
        systemText = (TextView) findViewById(R.id.systemMessageTextView);
        // Sized 2 sp below the preferred text size.
        systemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - FONT_DIZE_DIFF_BETWEEN_SYSTEM_TEXT_AND_TEXT);
    }

    void updateMessageBody(DomainMessage message) {
        updateSystemText(systemText, message);
    }

    public abstract void updateSystemText(TextView systemText, DomainMessage message);

}
