/*
 * Owns one TCP socket to the reader. It opens and closes that socket, and announces each status
 * change to Observable observers such as SocketManage. sendAsync, receive2 and receiveWithTimeout
 * do their I/O on a 20-thread pool while the caller sleeps 1 ms at a time, polling a per-call
 * flag, which caps how long the caller waits. receiveOnce and writeBytes run on the caller's
 * thread instead. All the read paths share readBuffer, and an IOException on any read or write
 * calls close2, which always announces DISCONNECTED and nulls the socket.
 */
package app.socket;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.UHFProtocolParseFromJava;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class SocketTcpIp extends Observable
{
	private ExecutorService executor = Executors.newFixedThreadPool(20);
	private Socket socket = null;
	private String ip;
	private int port = 0;
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * All reads land here first; a single read returns at most 4096 bytes.
	 */
	private byte[] readBuffer = new byte[4096];
	private boolean debugEnabled = LogUtility.isDebug();

	String tag = StringUtility.TAG + "SocketTcpIp";

	private void notifyStatus(ConnectionStatus con)
	{
		// Observable sends nothing unless the changed flag is set, so the two calls must stay
		// together.
		setChanged();
		notifyObservers(con);
	}

	private boolean isSocketConnected()
	{
		// Socket.isConnected stays true after a socket is closed, so in practice this turns false
		// only when close2 nulls socket.
		if (socket != null && socket.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reconnects using the ip and port last passed to connectTo.
	 */
	public boolean connect2()
	{
		if (debugEnabled)
		{
			Log.d(tag, "connect()");
		}
		if (ip != null && !ip.isEmpty())
		{
			return connectTo(ip, port);
		}
		else
		{
			if (debugEnabled)
			{
				Log.d(tag, "connect()  ipString==null ");
			}
			return false;
		}
	}

	public boolean connectTo(String ipString, int port)
	{
		if (debugEnabled)
		{
			Log.d(tag, "connect( " + ipString + "," + port + ")");
		}
		// The address is stored before any attempt, so connect2 can retry it even after a failure.
		ip = ipString;
		this.port = port;
		notifyStatus(ConnectionStatus.DISCONNECTED);

		if (socket == null)
		{
			try
			{
				socket = new Socket();
				// A new socket gets a 2000 ms connect timeout and a 500 ms read timeout; on
				// failure socket goes back to null.
				socket.connect(new InetSocketAddress(ipString, port), 2000);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				socket.setSoTimeout(500);
			}
			catch (UnknownHostException e)
			{
				Log.e(tag, "connect() ex: UnknownHostException");
				socket = null;
				return false;
			}
			catch (IOException e)
			{
				Log.e(tag, "connect() ex: IOException");
				socket = null;
				return false;
			}

		}
		else
		{
			InetSocketAddress.createUnresolved(ipString, port);
			try
			{
				if (!socket.isConnected())
				{
					if (debugEnabled)
					{
						Log.d(tag, "connect() .....");
					}
					socket.connect(new InetSocketAddress(ipString, port), 2000);
					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();
				}
				else if (!new InetSocketAddress(ipString, port).equals(socket.getRemoteSocketAddress()))
				{
					close2();
					return connectTo(ipString, port);
				}
				else
				{
					// The same address that is already connected falls through and is still
					// reported as CONNECTED.
					Log.e(tag, "connect() already connected");
				}
			}
			catch (IOException e)
			{
				Log.e(tag, "connect()2 ex: IOException");
				return false;
			}

		}
		notifyStatus(ConnectionStatus.CONNECTED);
		Log.e(tag, "connect() true");
		return true;
	}

	public boolean close2()
	{
		if (socket != null)
		{
			if (socket.isConnected())
			{
				if (debugEnabled)
				{
					Log.d(tag, "close() already connected");
				}
			}
			// Input and output are shut down in separate try blocks, so a failure in one still
			// lets the other, and the close, run.
			try
			{
				if (socket.isConnected())
				{
					if (debugEnabled)
					{
						Log.d(tag, "close()  socket.shutdownInput()");
					}
					socket.shutdownInput();
				}
			}
			catch (IOException e)
			{
				Log.e(tag, "close()  socket.shutdownInput() ex=" + e.toString());
			}
			try
			{
				if (socket.isConnected())
				{
					if (debugEnabled)
					{
						Log.d(tag,"close()  socket.shutdownOutput()");
					}
					socket.shutdownOutput();
				}
			}
			catch (IOException e)
			{
				Log.e(tag, "close()  socket.shutdownOutput() ex=" + e.toString());
			}
			try
			{
				if (debugEnabled)
				{
					Log.d(tag, "close()");
				}
				socket.close();
			}
			catch (IOException e)
			{
				Log.e(tag, "close() IOException ex=" + e.toString());
			}
		}

		// The notification and the nulling happen even when socket was already null.
		notifyStatus(ConnectionStatus.DISCONNECTED);
		socket = null;
		return true;
	}

	/**
	 * Returns false when the hex string gives no bytes; otherwise the result of writeBytes.
	 */
	private boolean sendHex(String hexString)
	{
		byte[] data = StringUtility.hexStringToBytes(hexString);
		if (data != null && data.length > 0)
		{
			return writeBytes(data);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes synchronously on the caller's thread; an empty array returns false, and an
	 * IOException closes the socket.
	 */
	private boolean writeBytes(byte[] data)
	{
		if (!isSocketConnected() || outputStream == null || data == null)
		{
			return false;
		}
		else
		{
			try
			{
				if (data.length > 0)
				{
					if (debugEnabled)
					{
						Log.d(tag, "send() data=" + StringUtility.bytesHexString(data, data.length));
					}
					outputStream.write(data);
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (IOException e)
			{
				Log.e(tag, "send() IOException = " + e.getMessage() + ",  " + e.toString());
				close2();
				return false;
			}
		}

	}

	/**
	 * The write runs on the executor while the caller polls this call's own flag every 1 ms for up to 100
	 * tries, about 100 ms. A null or empty array, or a write still pending then, returns false.
	 */
	public boolean sendAsync(final byte[] send)
	{
		if (!isSocketConnected() || inputStream == null)
		{
			Log.e(tag, "receiveOnThread disConnect");
			return false;
		}
		// Each call has its own flag, so a write from an earlier call cannot satisfy this one.
		final AtomicBoolean sent = new AtomicBoolean(false);
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (isSocketConnected() && outputStream != null)
				{
					try
					{
						if (debugEnabled)
						{
							Log.d(tag, "send() data=" + StringUtility.bytesHexString(send, send.length));
						}
						if (send != null && send.length > 0)
						{
							outputStream.write(send);
							sent.set(true);
						}
					}
					catch (IOException e)
					{
						Log.e(tag, "sendOnThread() IOException = " + e.getMessage() + ",  " + e.toString());
						close2();
					}
				}
			}
		});

		// After a false return the queued write may still run later.
		for (int i = 0; i < 100; i++)
		{
			if (sent.get())
			{
				return true;
			}
			else
			{
				SystemClock.sleep(1);
			}
		}
		return false;
	}

	/**
	 * Drains every byte pending at call time by looping while available is above zero. result
	 * keeps only the last chunk: 6000 pending bytes give a 4096-byte read and then one of 1904
	 * bytes, and only those 1904 are returned. The caller waits at most about 100 ms and then
	 * returns whatever has been set.
	 */
	public byte[] receive2()
	{
		if (!isSocketConnected() || inputStream == null)
		{
			Log.e(tag, "receiveOnThread disConnect");
			return null;
		}
		final AtomicBoolean done = new AtomicBoolean(false);
		final AtomicReference<byte[]> result = new AtomicReference<byte[]>();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int available = 0;
				try
				{
					while ((available = inputStream.available()) > 0)
					{
						for (int i = 0; i < readBuffer.length; i++)
						{
							readBuffer[i] = 0;
						}
						int len = inputStream.read(readBuffer);

						if (debugEnabled)
						{
							Log.d(tag, "receive() len=" + len);
						}
						if (len > 0)
						{
							byte[] data = Arrays.copyOf(readBuffer, len);
							if (debugEnabled)
							{
								Log.d(tag, "receive() data=" + StringUtility.bytesHexString(data, data.length));
							}

							result.set(data);
						}
					}
					if (debugEnabled)
					{
						Log.d(tag, "inputStream.available()=" + available);
					}
				}
				catch (IOException e)
				{
					Log.e(tag, "receiveOnThread() IOException =" + e.getMessage() + ",  " + e.toString());
					close2();
				}

				done.set(true);
			};
		});
		for (int i = 0; i < 100 && !done.get(); i++)
		{
			SystemClock.sleep(1);
		}

		return result.get();
	}

	/**
	 * Reads once on the caller's thread, and only when bytes are available, so it does not block
	 * on an idle stream; it returns a copy trimmed to the bytes read.
	 */
	public byte[] receiveOnce()
	{
		if (!isSocketConnected() || inputStream == null)
		{
			if (debugEnabled)
			{
				Log.d(tag, "receive()  isConnected()=" + isSocketConnected());
			}
			return null;
		}
		else
		{
			try
			{
				if (inputStream.available() > 0)
				{
					for (int i = 0; i < readBuffer.length; i++)
					{
						readBuffer[i] = 0;
					}
					int len = inputStream.read(readBuffer);

					if (debugEnabled)
					{
						Log.d(tag, "receive() len=" + len);
					}
					if (len > 0)
					{
						byte[] data2 = Arrays.copyOf(readBuffer, len);
						if (debugEnabled)
						{
							Log.d(tag, "receive() data=" + StringUtility.bytesHexString(data2, data2.length));
						}
						return data2;
					}
					else
					{
						return null;
					}
				}
				else
				{
					if (debugEnabled)
					{
						Log.d(tag, "receive() len=" + 0);
					}
					return null;
				}
			}
			catch (IOException e)
			{
				Log.e(tag, "receive() IOException =" + e.toString());
				close2();
				return null;
			}
		}
	}

	/**
	 * Accumulates reads until checkData returns true for the bytes gathered so far or timeout
	 * milliseconds pass; returns null if that never happens.
	 */
	public byte[] receiveWithTimeout(final int timeout)
	{
		if (!isSocketConnected() || inputStream == null)
		{
			Log.e(tag, "receiveOnThread disConnect");
			return null;
		}
		final AtomicBoolean done = new AtomicBoolean(false);
		final AtomicReference<byte[]> result = new AtomicReference<byte[]>();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int available = 0;
				try
				{
					// dataSrc gathers chunks across reads, so a reply split over several reads is
					// checked as one; bytes past 4096 are dropped.
					byte[] dataSrc = new byte[4096];
					int index = 0;
					long startTime = SystemClock.uptimeMillis();
					while (SystemClock.uptimeMillis() - startTime < timeout)
					{
						if ((available = inputStream.available()) > 0)
						{
							Arrays.fill(readBuffer, (byte) 0);
							int len = inputStream.read(readBuffer);
							if (debugEnabled)
							{
								Log.d(tag, "receive() len=" + len);
							}
							if (len > 0)
							{
								for (int i = 0; i < len; i++)
								{
									if(index < dataSrc.length)
									{
										dataSrc[index++] = readBuffer[i];
									}
								}
								if (debugEnabled)
								{
									Log.d(tag, "receive() data=" + StringUtility.bytesHexString(dataSrc, index));
								}

								// The check runs on the whole prefix gathered so far, after each
								// chunk arrives.
								if (UHFProtocolParseFromJava.getInstance().checkData(dataSrc, index))
								{
									result.set(Arrays.copyOfRange(dataSrc, 0, index));
									if(debugEnabled) {
										Log.d(tag, "receive() data ok!");
									}
									break;
								}
								else
								{
									if(debugEnabled) {
										Log.d(tag, "receiveOnThread 数据校验失败!");
									}
								}
							}
							else
							{
								SystemClock.sleep(1);
							}
						}
						else
						{
							SystemClock.sleep(1);
							if (debugEnabled)
							{
								Log.d(tag, "inputStream.available()=" + available);
							}
						}

					}
				}
				catch (IOException e)
				{
					Log.e(tag, "receiveOnThread() IOException= " + e.getMessage() + ",  " + e.toString());
					close2();
				}

				done.set(true);
			};
		});
		// The caller waits up to timeout plus 100 sleeps of 1 ms, for example about 3600 for 3500,
		// which gives the task time to finish its last read.
		for (int i = 0; i < timeout + 100 && !done.get(); i++)
		{
			SystemClock.sleep(1);
		}

		return result.get();
	}
}
