/*
 * Fills one list row per ActiveConversationData entry, showing name, last message, time, unread
 * count, contact photo and an icon for the status of the last message. Inflated rows are reused
 * through a ViewHolder kept in the row's tag. Each row's call button carries its position as an
 * Integer tag and shares the click listener passed in by the fragment, which reads the tag to find
 * the entry. The list passed in is held and handed to ArrayAdapter by reference, so row positions
 * index the caller's list.
 */
package com.melsalia.free.sms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;

import java.text.DateFormat;
import java.util.ArrayList;

public class ActiveConversationAdapter extends ArrayAdapter {
	ArrayList<ActiveConversationData> datos;
	Context contexto;
	TextView chatName, userAddress, dateTime, smsCount;
	ImageView contactImage;
	ContentResolver cr;
	View.OnClickListener secondaryEventClick;

	/**
	 * contexto must be an Activity, because getView casts it to get a LayoutInflater.
	 */
	ActiveConversationAdapter(Context contexto,
			ArrayList<ActiveConversationData> datos, View.OnClickListener eventClick) {
		super(contexto, R.layout.list_item_opened_conversation, datos);

		this.datos = datos;
		this.contexto = contexto;
		this.secondaryEventClick =  eventClick;

		cr = this.getContext().getContentResolver();

	}

	/**
	 * Set to false after the first OutOfMemoryError while loading a photo; from then on every row
	 * of this adapter shows the placeholder image.
	 */
	private boolean chargueImages =true;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View item = convertView;
		ViewHolder holder;
		// A row is inflated and its views looked up only when no recycled view is supplied;
		// otherwise the holder comes from the recycled row's tag.
		if (item == null) {

			LayoutInflater inflater = ((Activity) contexto).getLayoutInflater();
			item = inflater.inflate(R.layout.list_item_opened_conversation,null);

			holder = new ViewHolder();
			holder.chatName = (TextView) item.findViewById(R.id.openNameConversation);
			holder.lastMsg = (TextView) item.findViewById(R.id.lastMessageConversation);
			holder.dateTime = (TextView) item.findViewById(R.id.OpenTimeConversation);
			holder.smsCount = (TextView) item.findViewById(R.id.smsCountViewOpen);
			holder.contactImage = (ImageView)item.findViewById(R.id.contactImageConv);
			holder.triangleMsg = (ImageView) item.findViewById(R.id.sms_msg_indicator);
			holder.backgroundItem = (LinearLayout)item.findViewById(R.id.centerVerticalOpen);
			holder.callButton = (ImageView) item.findViewById(R.id.call_button_item_list);
			holder.lastInfoText = (LinearLayout) item.findViewById(R.id.last_info_text);
			item.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) item.getTag();
		}
		// Even positions get a faint translucent black background and odd positions a fully
		// transparent one, giving alternating shading.
		if(position%2==0)
			holder.backgroundItem.setBackgroundColor(0x11000000);
		else
			holder.backgroundItem.setBackgroundColor(0x00000000);
		
		// Only the last row shows lastInfoText; both branches set the visibility because a
		// recycled row may still hold the value from another position.
		if(datos.size() == position+1)
			holder.lastInfoText.setVisibility(View.VISIBLE);
		else
			holder.lastInfoText.setVisibility(View.GONE);
		
		holder.callButton.setOnClickListener(secondaryEventClick);
		holder.chatName.setText(datos.get(position).getUserName());
		holder.lastMsg.setText(datos.get(position).getLastMsg());
		// This position tag is what the shared call-button listener in the fragment reads to pick
		// the entry.
		holder.callButton.setTag(Integer.valueOf(position));
		long dateTime = datos.get(position).getTimeDate();
		// Messages from earlier days show a short date through formatSameDayTime, today's messages
		// show the entry's own time string, and a timestamp of 0 or less leaves the field blank.
		if (dateTime > 0) {
			if (!DateUtils.isToday(dateTime)) {
				CharSequence date_messages = DateUtils.formatSameDayTime(
						datos.get(position).getTimeDate(),
						System.currentTimeMillis(), DateFormat.SHORT,
						DateFormat.SHORT);
				holder.dateTime.setText(date_messages);
			} else {
				holder.dateTime.setText(datos.get(position).geTime());
			}
		} else {
			holder.dateTime.setText("");
		}
		if (chargueImages && datos.get(position).hasPhoto()) {
			try
			{
			// The placeholder is set first so that a recycled row does not keep another contact's
			// photo when the bitmap comes back null.
			holder.contactImage.setImageResource(R.drawable.picture_unknown_active);
			Bitmap bitmap = loadContactPhoto(cr, datos.get(position).getIdContact());
			if (bitmap != null) {
				holder.contactImage.setImageBitmap(bitmap);
			}
			}
			catch(OutOfMemoryError e)
			{
				chargueImages=false;
			}
		} else {
			holder.contactImage.setImageResource(R.drawable.picture_unknown_active);
		}
		// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
		// between read and unread conversations.
		if (datos.get(position).getSmsNoLeidos() == 0) {
			holder.smsCount.setText("");
			holder.smsCount.setVisibility(View.INVISIBLE);
		} else {
			holder.smsCount.setText(Integer.toString(datos.get(position).getSmsNoLeidos()));
			holder.smsCount.setVisibility(View.VISIBLE);
		}
		// Received messages (shown or not) use the triangle icon, and the sent, not-sent and
		// sending states each have their own icon; any other status hides the icon.
		int estatusMsg = datos.get(position).getLastTypeSms();

		if (estatusMsg == MessageData.RECEIVED_MSG_NO_SHOWED
				|| estatusMsg == MessageData.RECEIVED_MSG_SHOWED) {
			holder.triangleMsg.setVisibility(View.VISIBLE);
			holder.triangleMsg.setBackgroundResource(R.drawable.triangle_msg);
		} else if (estatusMsg == MessageData.SENT_MSG) {
			holder.triangleMsg.setVisibility(View.VISIBLE);
			holder.triangleMsg.setBackgroundResource(R.drawable.msg_sent);
		} else if (estatusMsg == MessageData.NO_SENT_MSG) {
			holder.triangleMsg.setVisibility(View.VISIBLE);
			holder.triangleMsg.setBackgroundResource(R.drawable.no_sended);
		} else if (estatusMsg == MessageData.SENDING_MSG) {
			holder.triangleMsg.setVisibility(View.VISIBLE);
			holder.triangleMsg.setBackgroundResource(R.drawable.sending);
		} else {
			holder.triangleMsg.setVisibility(View.GONE);
		}

		return (item);
	}

	private Bitmap loadContactPhoto(ContentResolver cr, long id) {
		return BuildContactPhone.loadContactPhoto(cr, id);
	}

	class ViewHolder {
		TextView chatName,lastMsg, dateTime, smsCount;
		ImageView triangleMsg, contactImage, callButton;
		LinearLayout backgroundItem, lastInfoText;
		
	}

}
