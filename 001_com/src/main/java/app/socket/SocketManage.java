/*
 * Connects to a reader over TCP and runs in one of two modes, with the volatile running flag
 * deciding which. While idle, commands go out and replies come back through send and
 * sendAndReceive. During an inventory, two pool tasks run instead: InventoryRunnable copies raw
 * socket bytes into byteQueue, and TagParseRunnable cuts them into CR LF terminated frames, parses
 * each into a tag and queues it for readTag. The instance also observes its socket's status
 * notifications to keep connectStatus current. startInventory needs the pool that a successful
 * connect creates, and disconnect discards that pool, so each inventory must follow a connect.
 */
package app.socket;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.UHFProtocolParseUrxFromJava;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketManage implements Observer
{

	/**
	 * Besides gating logs, this picks the idle sleep in InventoryRunnable: 100 ms when true, 1 ms
	 * when false.
	 */
	public boolean debugEnabled = LogUtility.isDebug();

	/**
	 * Written only by update, from the socket's notifications; getConnectStatus2 reads it.
	 */
	private ConnectionStatus connectStatus = ConnectionStatus.DISCONNECTED;

	String tag = StringUtility.TAG + "SocketManage";

	/**
	 * Volatile because caller threads set it and both pool loops read it; while it is true, send
	 * and sendAndReceive refuse to talk to the socket.
	 */
	private volatile boolean running = false;

	SocketTcpIp socketTcpIp = new SocketTcpIp();

	ExecutorService executorService = null;

	LinkedBlockingQueue<Byte> byteQueue = new LinkedBlockingQueue<>(20 * 1024);

	/**
	 * Holds parsed tags between TagParseRunnable and readTag; once 10240 are waiting, offer drops
	 * new ones.
	 */
	LinkedBlockingQueue<UHFTAGInfo> tagInfoQueue = new LinkedBlockingQueue<>(10 * 1024);
	UHFProtocolParseUrxFromJava reader = UHFProtocolParseUrxFromJava.getInstance();
	/**
	 * Holds the bytes of the frame being assembled; only TagParseRunnable touches it.
	 */
	ArrayList<Byte> byteList = new ArrayList<>();
	/**
	 * Milliseconds TagParseRunnable waits for each byte, which bounds how long it takes to notice
	 * running turning false.
	 */
	private int timeout = 10;
	private byte[] buffer = new byte[1024];

	public SocketManage()
	{
		// Registering here lets update mirror every status change that SocketTcpIp announces.
		socketTcpIp.addObserver(this);
	}

	public void addObserver(Observer observer)
	{
		socketTcpIp.addObserver(observer);
	}

	public void removeObserver(Observer observer)
	{
		socketTcpIp.deleteObserver(observer);
	}

	/**
	 * Probes a link that is thought to be connected by sending a version request and treating an
	 * empty reply as a drop. During an inventory it returns the cached value instead, because
	 * sendAndReceive would refuse.
	 */
	public ConnectionStatus getConnectStatus2()
	{
		if (debugEnabled)
		{
			Log.d(tag, "getConnectStatus()　curr_status＝" + connectStatus + "  isRuning=" + running + "  startTime="
					+ System.currentTimeMillis());
		}
		if (connectStatus == ConnectionStatus.DISCONNECTED)
		{
			return connectStatus;
		}
		else if (!running)
		{
			if (debugEnabled)
			{
				Log.d(tag, "getConnectStatus()　getVersionSendData");
			}
			byte[] data = sendAndReceive(reader.getVersionSendData());
			if (data == null || data.length == 0)
			{
				if (debugEnabled)
				{
					Log.d(tag, "getConnectStatus()　STATUS_DISCONNECT   endTime=" + System.currentTimeMillis());
				}
				// close2 notifies DISCONNECTED, so update also sets connectStatus to match the
				// returned value.
				socketTcpIp.close2();
				return ConnectionStatus.DISCONNECTED;
			}
			else
			{
				if (debugEnabled)
				{
					Log.d(tag, "getConnectStatus()　STATUS_CONNECT endTime=" + System.currentTimeMillis());
				}
				return ConnectionStatus.CONNECTED;
			}
		}
		else
		{
			return connectStatus;
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		System.out.println("SocketManage update status=" + data.toString());
		// Any value other than CONNECTED counts as disconnected.
		if ((ConnectionStatus) data == ConnectionStatus.CONNECTED)
		{
			connectStatus = ConnectionStatus.CONNECTED;
		}
		else
		{
			connectStatus = ConnectionStatus.DISCONNECTED;
		}
	}

	public boolean connect(String ip, int port)
	{
		boolean result = socketTcpIp.connectTo(ip, port);
		if (result)
		{
			// The 20-thread pool is built once and reused across reconnects until stopThread
			// discards it.
			if (executorService == null)
			{
				executorService = Executors.newFixedThreadPool(20);
			}
		}

		return result;
	}

	public boolean disconnect()
	{
		// The loops are stopped first, then the pool is interrupted, and only then is the socket
		// closed; close2 returns true whatever happened.
		stopRunning();
		stopThread();
		return socketTcpIp.close2();
	}

	private void stopThread()
	{
		running = false;
		if (executorService != null)
		{
			executorService.shutdownNow();
			try
			{
				executorService.awaitTermination(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				if (debugEnabled)
				{
					Log.d(tag, "stopInventoryThread e= " + e.toString());
				}
			}
			if (debugEnabled)
			{
				Log.d(tag, "executorService.isTerminated() = " + executorService.isTerminated());
			}
			// Dropping the shut-down pool lets the next connect build a fresh one.
			executorService = null;
		}
	}

	public byte[] sendAndReceive(byte[] send)
	{
		if (running)
		{
			if (debugEnabled)
			{
				Log.d(tag, "盘点中,收发数据失败!");
			}
			return null;
		}
		if (debugEnabled)
		{
			Log.d(tag, "sendAndreceive()");
		}
		// Reads and discards whatever bytes are already pending, so that stale data is not taken
		// for the reply.
		socketTcpIp.receive2();
		if (send(send))
		{
			Arrays.fill(buffer, (byte) 0);
			// Returns null unless the bytes gathered within 3500 ms pass the protocol check.
			return socketTcpIp.receiveWithTimeout(3500);
		}
		else
		{
			return null;
		}

	}

	public boolean send(byte[] send)
	{
		if (running)
		{
			if (debugEnabled)
			{
				Log.d(tag, "盘点中,发送数据失败!");
			}
			return false;
		}
		else
		{
			return socketTcpIp.sendAsync(send);
		}

	}

	/**
	 * Unlike send, this writes even while running is true.
	 */
	public boolean sendRaw(byte[] send)
	{
		return socketTcpIp.sendAsync(send);
	}

	public void startInventory()
	{
		if (!running)
		{
			// Clearing both queues keeps leftovers from an earlier run out of this one.
			byteQueue.clear();
			tagInfoQueue.clear();
			// The flag is set before the tasks start, so that their while loops enter at once.
			running = true;
			executorService.execute(new InventoryRunnable());
			executorService.execute(new TagParseRunnable());
		}
	}

	public void stopRunning()
	{
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}

		// Interrupts during either sleep are ignored, so the call always takes about 150 ms.
		running = false;

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {}
	}

	public UHFTAGInfo readTag()
	{
		try
		{
			// A zero wait makes this return null at once when no tag is queued.
			return tagInfoQueue.poll(0, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex)
		{
			return null;
		}
	}

	private class InventoryRunnable implements Runnable
	{

		@Override
		public void run()
		{
			while (running)
			{
				// receiveOnce returns null instead of blocking when nothing is available, so the
				// loop re-checks running between reads.
				byte[] res = socketTcpIp.receiveOnce();
				if (res != null && res.length > 0)
				{
					for (int i = 0; i < res.length; i++)
					{
						// Capacity is 20 * 1024 = 20480 bytes; offer drops the byte once it is
						// full.
						byteQueue.offer(res[i]);
					}
				}
				else
				{
					try
					{
						if (debugEnabled)
						{
							Thread.sleep(100);
						}
						else
						{
							Thread.sleep(1);
						}

					}
					catch (InterruptedException e)
					{
					}
				}
			}
			if (debugEnabled)
			{
				Log.d(tag, "-----------------InventoryRunnable  return------------------");
			}
		}
	}

	private class TagParseRunnable implements Runnable
	{

		@Override
		public void run()
		{

			// Drops any partial frame that a stopped run left behind.
			byteList.clear();
			while (running)
			{
				try
				{
					Byte data = byteQueue.poll(timeout, TimeUnit.MILLISECONDS);
					if (data != null)
					{
						byteList.add(data);
					}
					// A frame ends at 0x0D 0x0A: for bytes A B 0D 0A the list is 4 long, its last
					// two match, and all four bytes, terminator included, go to the parser.
					if (byteList.size() > 1 && (byteList.get(byteList.size() - 2) == 0x0D && byteList.get(byteList.size() - 1) == 0x0A))
					{
						UHFTAGInfo tag = reader.parseContinuousInventoryTagData(toByteArray(byteList, byteList.size()));
						if (tag != null)
						{
							tagInfoQueue.offer(tag);
						}
						byteList.clear();
					}
					else if (byteList.size() > 1024)
					{
						if (debugEnabled)
						{
							Log.d(tag, "ParseTagRunnable  list.size()>1024  clear()");
						}
						byteList.clear();
					}

				}
				catch (InterruptedException e)
				{
					if (debugEnabled)
					{
						Log.d(tag, "ParseTagRunnable  InterruptedException =" + e.toString());
					}
				}
			}
		}
	}

	private byte[] toByteArray(ArrayList<Byte> list, int size)
	{
		// Returns null when the list holds fewer than size bytes; otherwise it unboxes the first
		// size elements.
		if (list == null || list.size() < size)
		{
			return null;
		}

		byte[] buffer = new byte[size];
		for (int i = 0; i < size; i++)
		{
			buffer[i] = list.get(i);
		}
		return buffer;
	}

	public boolean isRunning()
	{
		return running;
	}

}
