/*
 * Bound service that hands out the cached user ticket over a Messenger. A client binds, sends a
 * message with what 1001, and gets back a 1002 message whose bundle holds the ticket under
 * "ticket". Requests are handled one at a time on a HandlerThread that is started in onCreate and
 * quit in onDestroy.
 */
package com.teltario.robot.avatar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SendTicketBackService extends Service {
	private final int MSG_REQUEST_TICKET = 1001;
	private final int MSG_REPLY_TICKET = 1002;
	private Messenger replyMessenger;
	private Messenger clientMessenger;
	private final String TICKET_KEY = "ticket";
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("serviceCalculate");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_REQUEST_TICKET) {
					if (msg.replyTo != null) {
						// The last non-null replyTo is kept, so a request without replyTo is
						// answered to the messenger of an earlier request.
						clientMessenger = msg.replyTo;
					}
					Message message = obtainMessage();
					message.what = MSG_REPLY_TICKET;
					Bundle msgBundle = new Bundle();
					msgBundle.putString(TICKET_KEY, getUserTicket());
					message.setData(msgBundle);
					try {
						clientMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		replyMessenger = new Messenger(handler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return replyMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Quitting the looper lets the HandlerThread created in onCreate end.
		handler.getLooper().quit();
		super.onDestroy();
	}

	/**
	 * peekAuthToken only returns a token already cached for the first account of the type and
	 * never prompts. The result is null when there is no such account or no cached token.
	 */
	private String getUserTicket() {
		String ticket = null;
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager
				.getAccountsByType("com.teltario.account.robot.asusservice");
		if (accounts.length > 0) {
			ticket = manager.peekAuthToken(accounts[0], "userticket");
		}
		return ticket;
	}
}
