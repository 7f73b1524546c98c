/*
 * Renders a VoIP session report as a small monospace HTML panel, marking in red the values that
 * look unhealthy. Each updateReport compares the packet counts with those saved by the previous
 * call, so a red count means it has not changed since the last update.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obtazo.nemo.voip.session.VoipSessionReport;

import org.apache.commons.lang3.StringUtils;

public class VoipDebugView extends TextView {
	
	/**
	 * Start at -1 so the first report is not flagged as unchanged, unless its count is itself -1.
	 */
	private int lastVoicePacketReadCount = -1;
	private int lastVoicePacketWriteCount = -1;

	public VoipDebugView(Context context) {
		super(context);
		setViewProperties();
	}

	public VoipDebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setViewProperties();
	}

	public VoipDebugView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setViewProperties();
	}
	
	private void decorateRedIf(boolean condition, StringBuilder format, String target) {
		if (condition) {
			format.append("<font color =\"#FF0000\">");
			format.append(target);
			format.append("</font>");
		} else {
			format.append(target);
		}
	}
	
	private void setViewProperties() {
		setTextSize(12);
		setTypeface(Typeface.MONOSPACE);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.argb(0xAA, 0x44, 0x44, 0x44));
	}
	
	public void updateReport(VoipSessionReport report) {
		StringBuilder format = new StringBuilder();
		format.append("host name...... ");
		format.append(StringUtils.abbreviate(report.getHostName(), 25));
		format.append("<br/>");
		format.append("ping pong...... ");
		// The format string is built first and filled later by String.format, so the red font tags
		// wrap the placeholders; %% yields a literal percent sign.
		decorateRedIf(report.getPingPongDuration() > 1000, format, "%4d");
		format.append(" ms<br/>");
		format.append("packet drop.... ");
		// The drop ratio is flagged above 0.01 and shown times 100, so 0.02 appears as 2.0 %.
		decorateRedIf(report.getPacketDropPercent() > 0.01d, format, "%4.1f");
		format.append(" %%<br/>");
		format.append("packet read.... ");
		decorateRedIf(lastVoicePacketReadCount == report.getReadVoicePacketCount(), format, "%4d");
		format.append(" count<br/>");
		format.append("packet write... ");
		decorateRedIf(lastVoicePacketWriteCount == report.getWriteVoicePacketCount(), format, "%4d");
		format.append(" count");
		// Counts are shown modulo 10000 to fit four columns, so 123456 shows as 3456; the red
		// comparison uses the full counts.
		String debug = String.format(format.toString(), report.getPingPongDuration(), report.getPacketDropPercent() * 100, 
				report.getReadVoicePacketCount() % 10000, report.getWriteVoicePacketCount() % 10000);
		setText(Html.fromHtml(debug));
		this.lastVoicePacketReadCount = report.getReadVoicePacketCount();
		this.lastVoicePacketWriteCount = report.getWriteVoicePacketCount();
	}
	
}
