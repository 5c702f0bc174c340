/*
 * Keeps one ClientNetwork connected in the background and reconnects it when the link drops. A
 * connecting thread retries startClient until it succeeds and then starts a watcher thread. The
 * watcher polls the connection and starts a new connecting thread when the link is lost or
 * reconnect is set. Each thread keeps running only while its own field still points at it.
 * Dismissing a thread therefore means clearing its field and interrupting its sleep.
 */
package com.lorrilio.smartbook.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorrilio.gamedev.engine.network.tcp.TCPClient;
import com.lorrilio.packet.ServerService;
import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.Logger;

public class ClientNetworkService extends Service {
	/**
	 * The running service, or null; the static helpers return null or do nothing while it is
	 * unset.
	 */
	private static ClientNetworkService instance;
	private ClientNetwork clientNetwork;
	private volatile Thread tNetworkOperation;
	private volatile Thread tConnecting;
	
	/**
	 * Setting this forces a reconnect cycle, and the watcher clears it when it acts on it.
	 */
	public static volatile boolean reconnect;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only one instance is kept; a newer start stops the previous one, and a repeated start of
		// this one keeps it.
		if (instance != null && instance != this) {
			instance.stopSelf();
			instance = null;
		}
		instance = this;
		
		// START_STICKY asks the system to recreate the service after the process is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		stopClientNetwork();
		// Cleared only if no newer instance has taken its place.
		if (instance == this) instance = null;
		stopForeground(true);
		
		super.onDestroy();
	}
	
	public void setClientNetwork(ClientNetwork cn) {
		if (cn == null) throw new NullPointerException("Use stopClientNetwork() to remove client network");
		
		// set client network dan terhub
		stopClientNetwork();
		clientNetwork = cn;
		// A network that is not connected yet is stored, but no thread is started for it.
		if (cn.isConnected()) {
			beginNetworkOperation(cn);
		}
	}
	
	private void stopClientNetwork() {
		if (clientNetwork == null) return;
		clientNetwork.stopClient();
		// Clearing clientNetwork before dismissing the threads means a connecting thread that
		// still succeeds fails the check in beginNetworkOperation and starts no watcher.
		clientNetwork = null;
		dismissThreadConnecting();
		dismissThreadNetworkOperation();
		updateNetworkStatusNotif(this, getString(R.string.notif_not_connect));
	}
	
	private void startClientNetwork() {
		if (clientNetwork == null) return;
		dismissThreadConnecting();
		
		// The thread retries this captured network even if clientNetwork is changed later.
		final ClientNetwork cn = clientNetwork;
		updateNetworkStatusNotif(this, getString(R.string.notif_reconnect));
		
		tConnecting = new Thread() {
			@Override
			public void run() {
				int tries = 0;
				int normalTries, maxTries;
				long sleep;
				if(Main.DEBUG)
				{
					normalTries = 10000;
					maxTries = 10000;
				}
				else
				{
					normalTries = 100;
					maxTries = 100;
				}
				
				
				// Retries until startClient returns null. It waits 10 s between tries while tries is
				// below normalTries, then 50 s. With both limits at 100, the first 99 waits are 10 s;
				// in debug it is 9999.
				while (cn.startClient() != null) {
					if (tries < maxTries) tries++;
					
					sleep = (tries < normalTries ? 10000 : 50000);
					try { Thread.sleep( sleep ); } catch (Exception e) {}
					
					// A dismissed thread stops retrying after its sleep, and the interrupt cuts
					// that sleep short.
					if (tConnecting != this) break;
				}
				
				if (tConnecting == this) tConnecting = null;
				
				// begin
				if (cn.isConnected()) {
					beginNetworkOperation(cn);
				}
			}
		};
		tConnecting.start();
	}
	
	private void beginNetworkOperation(ClientNetwork cn) {
		// Ignores a network that has since been replaced or removed.
		if (clientNetwork != cn) return;
		dismissThreadConnecting();
		dismissThreadNetworkOperation();
		
		final TCPClient client = cn.getClient();

		
		tNetworkOperation = new Thread() {
			@Override
			public void run() {
				
				// Polls every 100 ms. It ends when the connection drops, reconnect is set or this
				// thread is no longer current; only a current one then hands over to
				// startClientNetwork.
				while (this == tNetworkOperation) {
					if (!client.isConnected() || reconnect) {
						if(reconnect)
							Logger.d("RECONNECT TIMEOUT");
						
						reconnect = false;
						break;
					}
					try { Thread.sleep(100); } catch (Exception e) {}
				}
				
				// A dismissed watcher leaves the reconnecting to whoever dismissed it.
				if (tNetworkOperation != this) return;
				tNetworkOperation = null;
				startClientNetwork();
			}
		};
		tNetworkOperation.start();
		updateNetworkStatusNotif(this, getString(R.string.notif_connect));
	}
	
	public static void checkConnection() {
		if (instance == null) return;
		ClientNetwork cn = instance.clientNetwork;
		if (cn == null) return;
		TCPClient client = cn.getClient();
		if (client == null) return;
	}
	
	
	private void dismissThreadConnecting() {
		if (tConnecting == null) return;
		Thread thread = tConnecting;
		// The field is cleared before the interrupt, so the thread finds it is no longer current
		// when it wakes.
		tConnecting = null;
		try { thread.interrupt(); } catch (Exception e) {}
	}
	
	private void dismissThreadNetworkOperation() {
		if (tNetworkOperation == null) return;
		Thread thread = tNetworkOperation;
		tNetworkOperation = null;
		try { thread.interrupt(); } catch (Exception e) {}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static void startClientNetworkService(Context context) {
		// instance is set only in onStartCommand, so a second call before that runs can still send
		// another start.
		if (instance == null) {
			context.startService(new Intent(context, ClientNetworkService.class));
		}
	}

	public static void stopClientNetworkService() {
		if (instance != null) {
			// Shuts down the client and both threads before the service itself stops.
			instance.stopClientNetwork();
			instance.stopSelf();
		}
	}
	
	public static ClientNetwork getCurrentClientNetwork() {
		if (instance == null) return null;
		return instance.clientNetwork;
	}
	
	public static ServerService getCurrentClientService() {
		if (instance == null || instance.clientNetwork == null) return null;
		return (ServerService)instance.clientNetwork.getClient().getService();
	}

	public static ClientNetworkService getInstance() {
		return instance;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// STATUS NOTIFICATION
	private static void updateNetworkStatusNotif(Context context, String status) {
	}
}
