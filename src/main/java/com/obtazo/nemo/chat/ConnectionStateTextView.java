/*
 * Turns each connection state of the keep-connection service into a status message on a text view
 * styled white on dark gray. Callers pass the current state to show, which picks a string resource
 * and hands it to the inherited show or hide.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService;
import com.obtazo.nemo.widget.ExpandableTextView;

/*
 * show hide connection state
 */

public class ConnectionStateTextView extends ExpandableTextView {

    public ConnectionStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the colors on every call before choosing the message, so the styling holds whatever
     * the state.
     */
    public void show(KeepConnectionAndroidService.ConnectionState connectionState) {
        setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        setTextColor(Color.WHITE);

        switch (connectionState) {
            case CONNECTED:
                show(R.string.connection_state_connected);
                break;
            // CONNECTING and SERVER_SELECTED share one message by falling into the same case.
            case CONNECTING:
            case SERVER_SELECTED:
                show(R.string.connection_state_connectting);
                break;
            case DISCONNECTED:
                show(R.string.connection_state_disconnected);
                break;
            case LOGINNING:
                show(R.string.connection_state_loginning);
                break;
            // LOGINED is the only state that calls hide instead of show, still passing its own
            // string.
            case LOGINED:
                hide(R.string.connection_state_logined);
                break;
            case WAITING_NETWORK_STATE:
                show(R.string.connection_state_waiting_for_hardware_network);
                break;
            case PREPARE:
                show(R.string.connection_state_prepare);
                break;
            case SCHEDULE_RECONNECT:
                show(R.string.connection_state_schedule_reconnect_later);
            // Any state not listed leaves the text as it was; only the colors set above change.
            default:
                break;
        }
    }

}
