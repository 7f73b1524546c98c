/*
 * Shows a two-row dialog that lets the user choose how to pay for a sticker item, and starts the
 * matching purchase flow in PurchasePhase when a row is tapped. The adapter draws the rows, and
 * the click listener reads the same positions, so both switch statements must stay in step:
 * position 0 is the Google Play store row and position 1 the Fortumo carrier-billing row.
 */
package com.obtazo.nemo.sticker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.shop.PurchasePhase;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class SelectPaymentMenu implements DialogInterface.OnClickListener {

	private final AlertDialog dialog;
	private final Context context;
	private final StickerItemDto stickerItemDto;

	public SelectPaymentMenu(Context context, StickerItemDto stickerItemDto) {
		this.context = context;
		this.stickerItemDto = stickerItemDto;

		// The dialog is built once here with this object as the row-click listener; popup only
		// shows it.
		dialog = CustomAlertDialogBuilder.create(context).setAdapter(new PaymentMenuAdapter(context), this).create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's position in PaymentMenuAdapter, so 0 calls startGogolePlay and
		// 1 calls startFortumo; any other value does nothing.
		switch (which) {
		case 0:
			PurchasePhase.startGogolePlay(context, stickerItemDto);
			break;
		case 1:
			PurchasePhase.startFortumo(context, stickerItemDto);
			break;
		default:
			break;
		}
	}

	public void popup() {
		dialog.show();
	}
	
	private static class PaymentMenuAdapter extends BaseAdapter {
		private final Context context;

		public PaymentMenuAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Fixed at two rows; adding a payment option needs a new case both in getView and in
			// onClick.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			// Reuses a recycled row view when the list supplies one, otherwise inflates the row
			// layout.
			if (convertView == null) {
				itemView = LayoutInflater.from(context).inflate(R.layout.item_select_payment_menu, null);
			} else {
				itemView = convertView;
			}
			
			TextView menuTextView = (TextView) itemView.findViewById(R.id.menuTextView);
			ImageView menuImageView = (ImageView) itemView.findViewById(R.id.menuImageView);
			
			switch (position) {


			case 0:
				menuTextView.setText(R.string.google_play_store);
				menuImageView.setImageResource(R.drawable.google_play_billing_icon);
				break;
				
			case 1:
				menuTextView.setText(R.string.fortumo_carrier_billing);
				menuImageView.setImageResource(R.drawable.fortumo_carrier_billing_icon);				
				break;
			}

			return itemView;
		}
		
	}
	

}
