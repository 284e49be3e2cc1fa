/*
 * Renders each MessageData in a list as one chat row built from list_item_chat, with bubble pieces
 * drawn above and below the text. getView reuses recycled rows through a ViewHolder stored as the
 * view tag and resets their leftover state. It then shows a send-status icon and applies one of
 * three styles: own messages (sender equal to the sender_me string), INFO_MESSAGE notice rows, or
 * messages from anyone else. Which arrow pieces appear depends on the cell type, the row position,
 * the neighbouring rows and lastIndex. Only failed sends get a clickable status area wired to the
 * listener passed to the constructor.
 */
package com.melsalia.free.sms;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;

import java.util.ArrayList;

public class ChatMessageAdapter extends ArrayAdapter {

	TextView arrowTop;

	TextView chatMessage;

	TextView extraInfoChat;

	LinearLayout notificationLayout;

	TextView notificationMessage;

	LinearLayout paint;

	TextView rellenoTop;

	TextView rellenoTopBlack;

	TextView timeField;

	/**
	 * Codes compared against MessageData.getTypeCell() to choose the layout of each row; a value
	 * matching none of them takes the head-of-message path.
	 */
	public final int HEAD_MESSAGE = 1;

	public final int PART_OFF_MESSAGE = 2;

	public final int TYPE_UNDEFINED = 3;

	public final int INFO_MESSAGE = 4;

	/**
	 * Row that gets a closing arrow below it. With the default of -1 no row ever matches, because
	 * list positions start at 0.
	 */
	private int lastIndex = -1;

	ArrayList<MessageData> datos;

	Context contexto;

	/**
	 * The context must be an Activity, because getView casts it to one to get its LayoutInflater.
	 * datos refers to the list passed in, so getView reads whatever that list holds when it runs.
	 */
	ChatMessageAdapter(Context context, ArrayList<MessageData> items, View.OnClickListener secondaryEventClick,
			int lastRead) {
		super(context, R.layout.list_item_chat, items);

		this.datos = items;
		this.secondaryEventClick = secondaryEventClick;
		this.contexto = context;
		lastIndex = lastRead;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder;

		// A new row is inflated only when there is no recycled one; the ViewHolder caches every
		// findViewById lookup so that reused rows skip them.
		if (item == null) {
			LayoutInflater inflater = ((Activity) contexto).getLayoutInflater();
			item = inflater.inflate(R.layout.list_item_chat, null);

			holder = new ViewHolder();
			holder.message = (TextView) item.findViewById(R.id.chatField);
			holder.time = (TextView) item.findViewById(R.id.dateField);
			holder.sender = (TextView) item.findViewById(R.id.senderChatField);
			holder.paint = (LinearLayout) item.findViewById(R.id.centerPaintLayout);
			holder.arrowTop = (TextView) item.findViewById(R.id.chat_one_arrow);
			holder.rellenoTop = (TextView) item.findViewById(R.id.chat_one_relleno);
			holder.rellenoTopBlackArrow = (TextView) item.findViewById(R.id.chat_one_arrow_black);
			holder.arrowBellow = (TextView) item.findViewById(R.id.chat_one_arrow_bellow);
			holder.rellenoBellow = (TextView) item.findViewById(R.id.chat_one_relleno_bellow);
			holder.blackArrowBellow = (TextView) item.findViewById(R.id.chat_one_arrow_black_bellow);
			holder.extraInfoChat = (TextView) item.findViewById(R.id.extraInfoChat);
			holder.notificationMessage = (TextView) item.findViewById(R.id.separatorChatInfo);
			holder.notificationLayout = (LinearLayout) item.findViewById(R.id.layoutSeparatorInfo);
			holder.infoNoSendedIcon = (ImageView) item.findViewById(R.id.LY_no_send_info);
			holder.infoStatusMsgButton = (LinearLayout) item.findViewById(R.id.info_status_msg_LY);
			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}

		// Recycled rows keep the visibility and listeners of whatever they showed before, so the
		// lower arrow and the status click handler are cleared before any branch may turn them
		// back on.
		holder.blackArrowBellow.setVisibility(View.GONE);
		holder.arrowBellow.setVisibility(View.GONE);
		holder.rellenoBellow.setVisibility(View.GONE);
		holder.infoStatusMsgButton.setOnClickListener(null);
		holder.infoStatusMsgButton.setClickable(false);

		holder.message.setText(datos.get(position).getMessage());
		holder.time.setText(datos.get(position).getTime());
		holder.sender.setText(datos.get(position).getSender());

		// Own messages are recognised by comparing the trimmed sender with this string, so every
		// message needs a non-null sender.
		String aux = item.getContext().getString(R.string.sender_me);
		holder.notificationLayout.setVisibility(View.GONE);
		holder.notificationMessage.setVisibility(View.GONE);
		holder.message.setVisibility(View.VISIBLE);
		holder.time.setVisibility(View.VISIBLE);

		// estado 5: fallido, 4: enviado, 3: enviando
		if (datos.get(position).getMessageStatus() == MessageData.NO_SENT_MSG) {

			// A failed message makes the status area clickable and tags it with the row position,
			// so secondaryEventClick can tell which message was pressed.
			holder.infoNoSendedIcon.setImageResource(R.drawable.no_sended);
			holder.infoStatusMsgButton.setOnClickListener(secondaryEventClick);
			holder.infoStatusMsgButton.setTag(position);
			holder.infoNoSendedIcon.setVisibility(View.VISIBLE);

		} else if (datos.get(position).getMessageStatus() == MessageData.SENT_MSG) {

			holder.infoNoSendedIcon.setImageResource(R.drawable.msg_sent);
			holder.infoNoSendedIcon.setVisibility(View.VISIBLE);

		} else if (datos.get(position).getMessageStatus() == MessageData.SENDING_MSG) {

			holder.infoNoSendedIcon.setImageResource(R.drawable.sending);
			holder.infoNoSendedIcon.setVisibility(View.VISIBLE);
		} else {
			// Any other status value hides the icon, so a reused row never keeps a stale one.
			holder.infoNoSendedIcon.setVisibility(View.GONE);
		}

		if (datos.get(position).getSender().trim().equals(aux) && datos.get(position).getTypeCell() != INFO_MESSAGE) {// mensaje

			// The position >= 0 test is always true for a real row; what matters is lastIndex,
			// e.g. lastIndex 5 closes row 5 with the dark arrow and the filler below.
			if (position == lastIndex && position >= 0) {
				holder.blackArrowBellow.setBackgroundResource(R.drawable.bg_chat_arrowbk);
				holder.arrowBellow.setBackgroundResource(0);
				holder.rellenoBellow.setBackgroundResource(0);
				holder.blackArrowBellow.setVisibility(View.VISIBLE);
				holder.rellenoBellow.setVisibility(View.VISIBLE);
			}

			holder.message.setBackgroundResource(0);
			holder.rellenoTopBlackArrow.setBackgroundResource(R.drawable.bg_chat_sup);
			holder.arrowTop.setBackgroundResource(R.drawable.bg_chat_arrowtransp);
			holder.rellenoTop.setBackgroundResource(R.drawable.bg_chat_sup);
			holder.paint.setBackgroundColor(getContext().getResources().getColor(R.color.background_chat));
			holder.sender.setTextColor(getContext().getResources().getColor(R.color.fluor_verde));
			holder.message.setTextColor(getContext().getResources().getColor(R.color.white));
			holder.time.setTextColor(getContext().getResources().getColor(R.color.white));

			// A continuation part drops the top arrow and the sender name and shows extraInfoChat
			// in the light style instead.
			if (datos.get(position).getTypeCell() == PART_OFF_MESSAGE) {
				holder.rellenoTopBlackArrow.setVisibility(View.GONE);
				holder.arrowTop.setVisibility(View.GONE);
				holder.rellenoTop.setVisibility(View.GONE);
				holder.sender.setVisibility(View.GONE);
				holder.extraInfoChat.setVisibility(View.VISIBLE);
				holder.extraInfoChat.setBackgroundResource(R.drawable.chat_light);

				if (position == lastIndex && position > 0) {
					holder.blackArrowBellow.setBackgroundResource(R.drawable.bg_chat_arrowbk);
					holder.arrowBellow.setBackgroundResource(0);
					holder.rellenoBellow.setBackgroundResource(0);
					holder.blackArrowBellow.setVisibility(View.VISIBLE);
				}

			} else {
				// The first row and TYPE_UNDEFINED rows have no top arrow. Both branches set all
				// three pieces explicitly so recycled rows get reset.
				if (position == 0 || datos.get(position).getTypeCell() == TYPE_UNDEFINED) {
					holder.rellenoTopBlackArrow.setVisibility(View.GONE);
					holder.arrowTop.setVisibility(View.GONE);
					holder.rellenoTop.setVisibility(View.GONE);
				} else {
					holder.rellenoTopBlackArrow.setVisibility(View.VISIBLE);
					holder.arrowTop.setVisibility(View.VISIBLE);
					holder.rellenoTop.setVisibility(View.VISIBLE);
				}

				holder.sender.setVisibility(View.VISIBLE);
				holder.extraInfoChat.setVisibility(View.INVISIBLE);
			}

			// If the next row is a notice, this bubble is closed with the dark arrow below it. The
			// size check keeps the last row from reading past the end of the list.
			if (position + 1 < datos.size() && datos.get(position + 1).getTypeCell() == INFO_MESSAGE) {
				holder.blackArrowBellow.setBackgroundResource(R.drawable.bg_chat_arrowbk);
				holder.arrowBellow.setBackgroundResource(0);
				holder.rellenoBellow.setBackgroundResource(0);
				holder.blackArrowBellow.setVisibility(View.VISIBLE);
				holder.rellenoBellow.setVisibility(View.VISIBLE);
			}

		} else if (datos.get(position).getTypeCell() == INFO_MESSAGE) {
			holder.extraInfoChat.setVisibility(View.GONE);
			holder.rellenoTopBlackArrow.setVisibility(View.GONE);
			holder.arrowTop.setVisibility(View.GONE);
			holder.rellenoTop.setVisibility(View.VISIBLE);
			holder.rellenoTop.setBackgroundResource(0);
			holder.paint.setBackgroundColor(0);
			holder.notificationLayout.setPadding(0, 1, 0, 0);
			holder.notificationLayout.setVisibility(View.VISIBLE);
			holder.notificationMessage.setVisibility(View.VISIBLE);
			holder.notificationMessage.setText(datos.get(position).getMessage());
			holder.sender.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
			holder.message.setVisibility(View.GONE);

		} else { // This is from a different user

			// For other senders the lower pieces use the transparent-arrow drawables, the reverse
			// of the own-message style.
			if (position == lastIndex && position >= 0) {
				holder.blackArrowBellow.setBackgroundResource(R.drawable.bg_chat_sup);
				holder.arrowBellow.setBackgroundResource(R.drawable.bg_chat_arrowtransp);
				holder.rellenoBellow.setBackgroundResource(R.drawable.bg_chat_sup);
				holder.rellenoBellow.setVisibility(View.VISIBLE);
				holder.arrowBellow.setVisibility(View.VISIBLE);
				holder.blackArrowBellow.setVisibility(View.VISIBLE);
			}

			holder.message.setBackgroundResource(0);
			holder.rellenoTopBlackArrow.setBackgroundResource(R.drawable.bg_chat_arrowbk);
			holder.arrowTop.setBackgroundResource(0);
			holder.rellenoTop.setBackgroundResource(0);
			holder.paint.setBackgroundColor(0);
			holder.sender.setTextColor(getContext().getResources().getColor(R.color.blue_light));
			holder.message.setTextColor(getContext().getResources().getColor(R.color.grey));
			holder.time.setTextColor(getContext().getResources().getColor(R.color.grey));

			// A continuation part from another sender uses the dark extraInfoChat background.
			if (datos.get(position).getTypeCell() == PART_OFF_MESSAGE) {
				holder.rellenoTopBlackArrow.setVisibility(View.GONE);
				holder.arrowTop.setVisibility(View.GONE);
				holder.rellenoTop.setVisibility(View.GONE);
				holder.sender.setVisibility(View.GONE);
				holder.extraInfoChat.setVisibility(View.VISIBLE);
				holder.extraInfoChat.setBackgroundResource(R.drawable.chat_dark);
			} else {

				// && binds tighter than ||, so the position > 0 guard covers only the previous-row
				// test and prevents reading index -1. For example, at position 3 with row 2 a
				// notice, the top arrow is hidden.
				if (position == 0 || datos.get(position).getTypeCell() == TYPE_UNDEFINED
						|| position > 0 && datos.get(position - 1).getTypeCell() == INFO_MESSAGE) {
					holder.rellenoTopBlackArrow.setVisibility(View.GONE);
					holder.arrowTop.setVisibility(View.GONE);
					holder.rellenoTop.setVisibility(View.GONE);
				} else {
					holder.rellenoTopBlackArrow.setVisibility(View.VISIBLE);
					holder.arrowTop.setVisibility(View.VISIBLE);
					holder.rellenoTop.setVisibility(View.VISIBLE);
				}

				holder.sender.setVisibility(View.VISIBLE);
				holder.extraInfoChat.setVisibility(View.INVISIBLE);
			}
		}

		return (item);
	}

	/**
	 * Listener attached only to the status area of failed messages; the view it receives carries
	 * the row position as an Integer tag.
	 */
	View.OnClickListener secondaryEventClick;

	/**
	 * One instance per inflated row, stored as the row's tag, holding the child views that getView
	 * restyles on every bind.
	 */
	class ViewHolder {
		TextView message;
		TextView time;
		TextView sender;
		LinearLayout paint;

		TextView arrowTop;
		TextView rellenoTop;
		TextView rellenoTopBlackArrow;

		TextView arrowBellow;
		TextView rellenoBellow;
		TextView blackArrowBellow;

		TextView extraInfoChat;
		TextView notificationMessage;
		LinearLayout notificationLayout;
		ImageView infoNoSendedIcon;
		LinearLayout infoStatusMsgButton;
	}
}
