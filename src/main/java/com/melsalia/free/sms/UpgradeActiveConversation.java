/*
 * Background task that reads the ids of active conversations from the message database, looks up
 * those contacts in the contact database, and writes the contact details back into the
 * conversation list. Both database helpers are opened lazily inside doInBackground, so the work
 * runs off the main thread.
 */
package com.melsalia.free.sms;

import android.content.Context;
import android.os.AsyncTask;

import com.melsalia.free.agenda.ContactData;
import com.melsalia.free.db.bbdd_beeztel;

import java.util.ArrayList;

/**
 * Actualiza las conversaciones que ya están activas con la información de los contactos de la agenda.
 */
public class UpgradeActiveConversation extends AsyncTask<Void, Void, Void>
{
	private bbdd_beeztel contactAgendaBeeztel;
	private DataBaseMessage dataBaseMsg;
	private Context contexto;

	public UpgradeActiveConversation(Context c)
	{
		contexto = c;
	}

	@Override
	protected Void doInBackground(Void... params)
	{

		if(this.contactAgendaBeeztel == null)				
			this.contactAgendaBeeztel = new bbdd_beeztel(contexto, "com.melsalia.free.db.propio", null, 32);


		if(this.dataBaseMsg == null)
		{
			this.dataBaseMsg 	= new DataBaseMessage(contexto, "xmppDataBaseBeeztel", null, 2);
		}

		String idActive = this.dataBaseMsg.getActiveConversationIds();

		// An id string that is null or at most one character long marks the task cancelled.
		if(idActive == null || idActive.length() <= 1)
			cancel(true);

		ArrayList<ContactData> aux =this.contactAgendaBeeztel.getInfoUserFromList(idActive);
		// Nothing is written when no contacts match.
		if(aux != null && aux.size() > 0)
		{
			this.dataBaseMsg.upgradeConversationList(aux);
		}

		return null;
	}
}
