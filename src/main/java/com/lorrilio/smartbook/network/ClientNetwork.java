/*
 * Connects to an update server over TCP, reports the stored project code, version and checksum,
 * and learns whether an update is available. The constructor reads those project values from
 * TProject once. startClient then tries each configured host in turn, and the first connection the
 * server accepts becomes the client that the getters and checks use. The same connection carries a
 * registered update service. That service writes a stream of named files into the update folder
 * and broadcasts first the total size and then progress to UpdateActivity listeners.
 */
package com.lorrilio.smartbook.network;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.PipeReader;
import com.lorrilio.gamedev.engine.network.service.Pipe;
import com.lorrilio.gamedev.engine.network.tcp.TCPClient;
import com.lorrilio.packet.ClientService;
import com.lorrilio.packet.NetworkResponse;
import com.lorrilio.packet.ServerService;
import com.lorrilio.packet.SmartBookPacket;
import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.activity.UpdateActivity;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public class ClientNetwork {
	private static final String server = "smartbook.example";

	/**
	 * Used for any host entry that has no port or whose port does not parse as an integer.
	 */
	private static final int portAndroid = 7788;
	
	/**
	 * Replaced only when a connection passes the version check; null until the first success.
	 */
	private TCPClient client;
	private Context context;

	private String kodeProject;
	private int versiProject;
	private String checksumProject;
	private String updateAvailable;
	private boolean betaVersion;
	
	private ArrayList<String> listUrlDownload, listChecksumDownload, listDeletedNames;
	private long lengthDownload;
	public ClientNetwork(Context context) {
		this.context = context;
		Cursor c = null;
		try {
			c = Main.getCurrentDB().rawQuery("SELECT kode_project, versi_project, checksum FROM TProject ", null);
			// Only the first row is read; with no rows or a failed query the project fields stay
			// null or 0 and are sent that way.
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				kodeProject = c.getString(0);
				versiProject = c.getInt(1);
				checksumProject = c.getString(2);	
			}
			
		} catch (Exception e) {
			Logger.e(e,"Failed run SQL");
		} finally {
			if (c != null) c.close();
		}
		
	
	
	}
	
	public String startClient() {
		stopClient();
		
		// the system property smartbook.update.server points the client at another host:port
		String[] servers = System.getProperty("smartbook.update.server", server).split(";");
		String result = null;
		// For "a:9000;b" it tries a on port 9000, and tries b on 7788 only if a fails.
		for (int i=0; i < servers.length; i++) {
			String[] parts = servers[i].trim().split(":");
			String host = parts[0].trim();
			int port = portAndroid;
			if (parts.length > 1) {
				try {
					port = Integer.parseInt(parts[1].trim());
				} catch (Exception e) {}
			}
			
			// Returns null on the first success, otherwise the message from the last host tried.
			result = startClient(host, port);
			if (result == null) break;
		}
		return result;
	}
	
	/**
	 * Returns null when connected and accepted, the server's message when it refuses, or the
	 * connection error text on any exception.
	 */
	private String startClient(String server, int port) {
		TCPClient localClient = null;
		try {
			Logger.d("Connecting to: "+server+":"+port);
			localClient = new TCPClient<ServerService>(server, port);
			// Handles a stream of repeated blocks: a more-files boolean, a file name, a byte
			// length, then that many bytes, ending when the boolean is false.
			localClient.registerService(new ClientService() {
				@Override
				public void update(BaseClient client, Pipe pipe,
						long maxLengthDownload) throws IOException {
					boolean download_resources_in_file = Main.isResourcesFromFile();

					File path_dir_update = null;
					DocumentFile doc_dir_update = null;
					// Main.isResourcesFromFile() decides whether files go to a plain file-system
					// folder or to a folder in the document tree.
					if(download_resources_in_file)
					{
						path_dir_update = new File(Main.getPathDirSmartBook(), SmartData.FOLDER_UPDATE);
						path_dir_update.mkdirs();
						Logger.d("===> PATH DIR UPDATE "+ path_dir_update.exists()+" : "+path_dir_update.getAbsolutePath());
					}
					else
					{
						DocumentFile doc_root = Main.getDocDirSmartBook();
						// With no document root the handler returns without reading any of the
						// stream.
						if(doc_root == null)
							return;
						
						doc_dir_update = doc_root.findFile(SmartData.FOLDER_UPDATE);
						// An entry of that name that is not a folder leads to a new folder being
						// created.
						if(doc_dir_update == null || !doc_dir_update.isDirectory())
							doc_dir_update = doc_root.createDirectory(SmartData.FOLDER_UPDATE);
						Logger.d("===> PATH URI DIR UPDATE: "+doc_dir_update.getUri());
					}

					
					String filename;
					long length;

					
					Logger.d("================ MAX LENGTH DOWNLOAD: "+maxLengthDownload); 
					PipeReader reader = pipe.getReader();
					// This 100 KiB buffer serves every read and write below, and bytes not yet
					// written stay in it between steps.
					ByteBuffer bb = ByteBuffer.allocate(100*1024);
					
					// The first broadcast announces the total size; later ones report progress.
					Intent intent = new Intent(UpdateActivity.EVENT_DOWNLOAD_RESOURCES);
					intent.putExtra("tipe_download", UpdateActivity.BROADCAST_SET_LENGTH_DOWNLOAD);
					intent.putExtra("max_length_download", maxLengthDownload);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
					
					long startOfBlock = System.currentTimeMillis();
					// Counts bytes across all files, so progress is measured against
					// maxLengthDownload.
					long currentLengthDownload = 0;
				     
					WritableByteChannel fc = null;
					OutputStream os = null;
					DocumentFile doc = null;
					while (reader.readBoolean(bb)) {
						filename = reader.readString(bb);
						length = reader.readLong(bb);
						Logger.d("!!!!!!!!!!!!!!!!! filename: "+filename+" SIZE "+length);
						try {
							
							if(download_resources_in_file)
							{
								File file_update = new File(path_dir_update, filename);
								String dirUpdate = path_dir_update.getCanonicalPath() + File.separator;
								// Rejects a name whose canonical path leaves the update folder,
								// such as one beginning with "../".
								if (!file_update.getCanonicalPath().startsWith(dirUpdate))
									throw new IOException("Invalid file name: " + filename);
								fc = new FileOutputStream(file_update).getChannel();
							}
							else
							{
								doc = doc_dir_update.findFile(filename);
								if(doc != null && doc.exists())
									doc.delete();
								doc = doc_dir_update.createFile(null, filename);
								Logger.d("=== AAA "+doc.getUri());
								os = context.getContentResolver().openOutputStream(doc.getUri());
								fc = Channels.newChannel(os);
							}
							
							// Each step reads at most the remaining length into bb and writes it
							// out before the next read.
							while (length > 0) {
								long rcv = reader.read(bb, length, false);
								length -= rcv;
								currentLengthDownload += rcv;
								long curr = System.currentTimeMillis();
								// Progress broadcasts go out at most about once a second, only
								// after more than 1000 ms since the last one.
								if(curr -  startOfBlock > 1000)
								{
									intent = new Intent(UpdateActivity.EVENT_DOWNLOAD_RESOURCES);
									intent.putExtra("tipe_download", UpdateActivity.BROADCAST_UPDATE_LENGTH_DOWNLOAD);
									intent.putExtra("current_length_download", currentLengthDownload);
									LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
									
									startOfBlock = curr;
								}
								
								// flip exposes the read bytes for writing, and compact moves any
								// bytes the channel did not take to the front, so none are
								// dropped.
								bb.flip();
								fc.write(bb);
								bb.compact();
							}
							
							// Drains what is still buffered for this file before its channel is
							// closed.
							bb.flip();
							while (bb.hasRemaining()) {
								fc.write(bb);
							}
							bb.compact();
						} catch (Exception e) {
							Logger.e(e,"Error receive file");
							// Rethrowing ends the whole transfer, while the finally block still
							// closes this file's streams.
							throw e;
						} finally {
							if (os != null) try {os.close();} catch (Exception e) {}
							if (fc != null) try {fc.close();} catch (Exception e) {}
						}
					}
					Logger.d("============== FINISH DOWNLOAD FILE");
				}
			});
			Logger.d("TCP Connected");
			localClient.startNetwork();
			localClient.pullService(ServerService.class);
			SmartBookPacket.PConnectClient cc = new SmartBookPacket.PConnectClient();
			cc.ANDROID_MAJOR_VERSION = Main.MAJOR_VERSION;
			cc.ANDROID_MINOR_VERSION = Main.MINOR_VERSION;
			cc.ANDROID_BUILD_VERSION = Main.BUILD_VERSION;
			cc.ANDROID_PATCH_VERSION = Main.PATCH_VERSION;
			
			cc.KODE_PROJECT = kodeProject;
			cc.VERSION_PROJECT = versiProject;
			cc.CHECKSUM_PROJECT = checksumProject;
			
			NetworkResponse nr = ((ServerService)localClient.getService()).checkVersion(null, cc);
			// A non-null message means the server refuses this client; it is returned as the error
			// text.
			String msg = nr.getString("message");
			
			// ternyata ada pesan pemberhentian text
			if (msg != null) {
				localClient.silentDisconnect();
				return msg;
			}
			
			// If the reply lacks a key, update_available defaults to null and beta_version to
			// false.
			updateAvailable = nr.getString("update_available", null);
			betaVersion = nr.getBoolean("beta_version", false);

			
			
			Logger.d("Connection OK");
			
			// Only here does the new client replace the stored one; every earlier exit leaves
			// client unchanged.
			client = localClient;
			
			// sukses connect
			return null;
		} catch (Exception e) {
			if (localClient != null) localClient.silentDisconnect();
			
			Logger.e(e,"Connection failed: ");
			return context.getString(R.string.error_connection);
		} finally {
			// a client that did not become the active one is always disconnected
			if (localClient != null && localClient != client) localClient.silentDisconnect();
		}
	}

	/**
	 * Disconnects but keeps the reference, so getClient still returns it; errors are only logged.
	 */
	public void stopClient() {
		if (client == null) return;
		try {
			client.disconnect();
		} catch (Exception e) {
			Logger.e(e,"Stop Network Error: ");
		}
	}
	
	public boolean isConnected() {
		return client != null && client.isConnected();
	}
	
	/**
	 * Unlike isConnected, it also sends a ping, and any failure of that ping counts as not alive.
	 */
	public boolean isAlive() {
		if (client == null || !client.isConnected()) {
			return false;
		}
		try {
			client.ping();
			return true;
		} catch (Exception e) {
			Logger.e(e, "PING FAILED. isAlive()=false: ");
			return false;
		}
	}
	
	public TCPClient<ServerService> getClient() {
		return client;
	}
	
	public String isUpdateAvailable()
	{
		return updateAvailable;
	}
	
	public boolean isBetaVersion()
	{
		return betaVersion;
	}
	
	public long getLengthDownload()
	{
		return lengthDownload;
	}
	
	
	
}
