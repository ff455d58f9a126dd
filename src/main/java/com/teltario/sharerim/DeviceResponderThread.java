/*
 * Runs a UDP discovery loop on port 13001 that handles datagrams prefixed "QM" (queries) and "RE"
 * (responses). When enabled, it answers a query from another address with "RE" followed by JSON
 * holding this device's session id, name and port. Each response from another IPv4 address becomes
 * a PeerDevice, wrapped in a SESSION_START SendingSessionEvt and posted on the default EventBus.
 * The loop ends when kill() clears the running flag and interrupt() closes the receive socket;
 * run() then closes both sockets.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.util.Log;

import com.teltario.sharerim.DataStructure.PeerDevice;
import com.teltario.sharerim.DataStructure.SendingSessionEvt;
import com.teltario.sharerim.Utils.ShareUtils2;

import de.greenrobot.event.EventBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceResponderThread extends Thread
{
	/**
	 * This is volatile because kill() writes it from another thread while run() reads it on every
	 * pass.
	 */
	private volatile boolean running;
	private String lastMessage;
	private DatagramSocket sendSocket;
	private DatagramSocket receiveSocket;
	private String sessionId;
	private String deviceName;
	private String port;

	private boolean respondToQueries;
	private Context mContext;
	/**
	 * Queries are received on this port and replies are sent to it, so every device must use the
	 * same fixed port.
	 */
	static final int BROADCAST_RESPONSE_PORT = 13001;

	/**
	 * Null arguments are replaced by empty strings, so a reply always carries all three JSON keys.
	 */
	public DeviceResponderThread(Context context, String sessionId, String deviceName, String port, boolean respondToQueries)
	{
		running = true;
		lastMessage = "";
		sendSocket = null;
		receiveSocket = null;
		this.sessionId = "";
		this.deviceName = "";
		this.port = "";
		mContext = context;
		if(sessionId != null)
		{
			this.sessionId = new String(sessionId);
		}
		if(deviceName != null)
		{
			this.deviceName = new String(deviceName);
		}
		if(port != null)
		{
			this.port = new String(port);
		}
		this.respondToQueries = respondToQueries;
	}

	/**
	 * Closing the receive socket is what wakes a thread blocked in receive(), because a plain
	 * DatagramSocket does not return on a thread interrupt. Any error from closing is swallowed,
	 * for example when run() has not yet created the socket and the field is still null.
	 */
	@Override
	public final void interrupt()
	{
		super.interrupt();
		try
		{
			Log.d("DeviceResponderThread", "close socket");
			receiveSocket.close();
			receiveSocket = null;
		}
		catch(Throwable ignored)
		{
			return;
		}
	}

	/**
	 * running is cleared before interrupt(), so the loop stops even if it reaches its flag check
	 * before the socket close takes effect.
	 */
	public final void kill()
	{
		Log.d("DeviceResponderThread", (new StringBuilder()).append("Closing responder Thread").toString());
		running = false;
		mContext = null;
		interrupt();
	}

	@Override
	public final void run()
	{
		// A datagram longer than 1500 bytes is cut to that size, because the packet keeps only
		// what fits in the buffer.
		byte rbuffer[] = new byte[1500];
		DatagramPacket rpacket = new DatagramPacket(rbuffer, 1500);

		try
		{
			if(receiveSocket == null || receiveSocket.isClosed())
			{
				// The socket is created unbound so that address reuse can be set before bind. It
				// is then bound to the wildcard address on the shared port.
				receiveSocket = new DatagramSocket(null);
				receiveSocket.setReuseAddress(true);
				receiveSocket.setBroadcast(true);
				receiveSocket.bind(new InetSocketAddress(BROADCAST_RESPONSE_PORT));
			}
			if(sendSocket == null || sendSocket.isClosed())
			{
				sendSocket = new DatagramSocket();
				sendSocket.setReuseAddress(true);
			}
			do
			{
				// The flag is checked only once per datagram. A thread blocked in receive() sees
				// it only after the next datagram arrives or the socket is closed.
				if(currentThread().isInterrupted() || !running)
					break;
				receiveSocket.receive(rpacket);
				// Only the first getLength() bytes belong to this datagram, and they are decoded
				// with the platform default charset.
				String message = new String(rbuffer, 0, rpacket.getLength());
				if(message.startsWith("QM"))
				{
					// When replies are disabled, queries are still read and then dropped.
					if(respondToQueries)
					{
						int localIp = ShareUtils2.getWifiIpAddress(mContext);
						JSONObject response = new JSONObject();
						response.put("SessionID", sessionId);
						response.put("Name", deviceName);
						response.put("Port", port);
						String responseJson = response.toString();
						InetAddress senderAddress = rpacket.getAddress();
						if(senderAddress instanceof Inet4Address)
						{
							byte addressBytes[] = senderAddress.getAddress();
							// Answer only queries that did not come from this device's own address
							if(addressBytes.length == 4 && localIp != ((addressBytes[3] & 0xff) << 24 | (addressBytes[2] & 0xff) << 16
									| (addressBytes[1] & 0xff) << 8 | addressBytes[0] & 0xff))
							{
								Log.d("DeviceResponderThread", (new StringBuilder()).append("Got failover query message : ").append(message).append(" from ip : ").append(addressBytes).append(" we should send the following response ").append(responseJson).toString());
								// The reply is "RE" directly followed by the JSON text, with the
								// same prefix this loop parses in the response branch.
								String responseMessage = (new StringBuilder()).append("RE").append(response.toString()).toString();
								byte payload[] = responseMessage.getBytes();
								// The reply goes unicast to the sender's address on port 13001,
								// not to the port the query came from.
								DatagramPacket datagrampacket = new DatagramPacket(payload, payload.length, InetAddress.getByAddress(addressBytes), BROADCAST_RESPONSE_PORT);
								// A failed send is only logged, and the loop keeps listening.
								try
								{
									sendSocket.send(datagrampacket);
								}
								catch(Throwable ignored)
								{
									Log.d("DeviceResponderThread", (new StringBuilder()).append("failed to Sending to ").append(addressBytes).toString());
								}
							}
						}
					}
				} else
				if(message.startsWith("RE"))
				{
					// The local address is compared with the sender below, so the device's own
					// responses are not listed as peers.
					int localIp = ShareUtils2.getWifiIpAddress(mContext);
					// Malformed JSON or a missing key skips the datagram and the loop carries on.
					String remoteSessionId;
					String remoteName;
					String remotePort;
					try
					{
						// substring(2) removes the "RE" prefix before parsing.
						JSONObject json = new JSONObject(message.substring(2));
						remoteSessionId = json.getString("SessionID");
						remoteName = json.getString("Name");
						remotePort = json.getString("Port");
					}
					catch(JSONException e)
					{
						continue;
					}
					// The event carries exactly one peer. It is posted only for a four-byte IPv4
					// sender that differs from the local address; the log line after the branch
					// runs in every case.
					SendingSessionEvt sendingsessionevt = new SendingSessionEvt();
					sendingsessionevt.state = SendingSessionEvt.SendingSessionState.SESSION_START;
					InetAddress senderAddress = rpacket.getAddress();
					if(senderAddress instanceof Inet4Address)
					{
						byte addressBytes[] = senderAddress.getAddress();
						if(addressBytes.length == 4)
						{
							int remoteIp = (addressBytes[3] & 0xff) << 24 | (addressBytes[2] & 0xff) << 16 | (addressBytes[1] & 0xff) << 8
									| addressBytes[0] & 0xff;
							if(localIp != remoteIp)
							{
								// The peer's address is passed in the same packed form as localIp.
								PeerDevice peerdevice = new PeerDevice(remoteSessionId, remoteName, remoteIp, remotePort);
								sendingsessionevt.deviceList.addPeer(peerdevice);
								EventBus.getDefault().post(sendingsessionevt);
							} else
							{
								Log.d("DeviceResponderThread", (new StringBuilder()).append("skip local ip = ").append(senderAddress.toString()).toString());
							}
						}
					}
					Log.d("DeviceResponderThread", (new StringBuilder()).append("Got failover response message = ").append(message).append(" from ip = ").append(senderAddress.toString()).toString());
				}
				// This is reached for every datagram, including unknown prefixes, except malformed
				// responses: their continue jumps to the loop test and skips it.
				lastMessage = message;
			} while(true);
		}
		catch(Throwable e)
		{
			// This is reached on any failure, including the exception receive() throws when
			// interrupt() closes the socket. The cleanup below runs after it.
			e.printStackTrace();
		}

		// The field is read into a local because interrupt() on another thread may set it to null
		// at the same time.
		DatagramSocket socket = receiveSocket;
		if(socket != null)
		{
			Log.d("DeviceResponderThread", "close socket");
			socket.close();
			receiveSocket = null;
		}
		if(sendSocket != null)
		{
			sendSocket.close();
		}
		sendSocket = null;
		return;
	}

}
