/*
 * Bound service that answers secure-ID requests arriving through a Messenger. Incoming messages
 * are handled on a background HandlerThread. Each request message spawns a worker thread that
 * calls SPSecIDController.request and then posts the same task back to the handler thread, which
 * sends the result to the sender's replyTo. onCreate creates the looper and onDestroy quits it.
 */
package com.garvira.sportal.secid;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

public class SPSecIDService extends Service {
	public static final int			MSG_WHAT_SECID_REQUEST	= 0x00008CBE;
	public static final int			MSG_WHAT_SECID_REPONSE	= 0x00008CBF;

	private SecIDServiceHandler		mServiceHandler			= null;
	private Looper					mServiceLooper			= null;
	private Messenger				mMessenger				= null;

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		mServiceLooper = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		// The thread, handler and messenger are created only once per service instance.
		if (mServiceLooper == null) {
			HandlerThread mServiceThread = new HandlerThread("SPSecIDService",
					Process.THREAD_PRIORITY_BACKGROUND);
			mServiceThread.start();

			mServiceLooper = mServiceThread.getLooper();
			mServiceHandler = new SecIDServiceHandler(mServiceLooper);
			mMessenger = new Messenger(mServiceHandler);
		}

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SPSecID.mLog.v("SPSecIDService recv start " + intent + ", startId=" + startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients exchange messages with the handler through this binder.
		return mMessenger.getBinder();
	}

	/**
	 * Two-phase task: a null rspMsg.obj marks the request phase on the worker thread, and a filled
	 * obj marks the delivery phase on the handler thread.
	 */
	private class SecIDRequestTask implements Runnable {
		private Bundle		reqData	= null;
		private Message		rspMsg	= null;
		private Messenger	replyTo	= null;

		public SecIDRequestTask(Message committedMsg) {
			reqData = (Bundle) committedMsg.obj;
			replyTo = committedMsg.replyTo;

			// Message.obtain(committedMsg) copies the original fields, including replyTo. The code
			// and payload are then overwritten so that the first run sees a null obj.
			rspMsg = Message.obtain(committedMsg);
			rspMsg.what = MSG_WHAT_SECID_REPONSE;
			rspMsg.arg1 = committedMsg.arg1;
			rspMsg.arg2 = committedMsg.arg2;
			rspMsg.obj = null;
		}

		@Override
		public void run() {
			if (rspMsg.obj == null) {
				rspMsg.obj = SPSecIDController.request(SPSecIDService.this, reqData);
				// Posting this task back makes the reply go out from the service's looper thread
				// rather than from the worker.
				mServiceHandler.post(this);

			} else {
				try {
					replyTo.send(rspMsg);
				} catch (Exception e) {
					// A failed send is only logged; the client gets no reply.
					SPSecID.mLog.i(e);
				}
			}
		}
	}

	private final class SecIDServiceHandler extends Handler {
		public SecIDServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WHAT_SECID_REQUEST) {
				// Running each request on its own thread keeps the handler looper free to accept
				// further messages.
				new Thread(new SecIDRequestTask(msg)).start();
			}

			super.handleMessage(msg);
		}
	}
}
