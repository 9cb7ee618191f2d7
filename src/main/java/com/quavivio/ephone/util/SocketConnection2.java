/*
 * Keeps one TCP connection to a host, writes queued request frames to it and matches reply frames
 * back to those requests. connect and reconnect run the connect step on a new thread, which opens
 * the streams, reports through Callback, sets the connected flag, wakes the workers and starts a
 * work thread and a receive thread if they are not already alive. sendData appends to a shared
 * CopyOnWriteArrayList and wakes the work thread, which sends, resends and drops entries. The
 * receive thread finds a two-byte 0x68 header, reads a frame and either marks the matching request
 * successful or hands the frame on as a pushed message. Both threads wait on cLock while the
 * network or socket is down, and stop() ends them and closes the socket.
 */
package com.quavivio.ephone.util;

import android.util.Log;

import com.quavivio.ephone.service.ClientHandler;
import com.quavivio.ephone.service.SendData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


public class SocketConnection2 implements Runnable {
	public static final String TAG = "SocketConnection2";
	private NetWorkManager mNetWorkManager;

	private String mHost;
	private int mPort;
	private int mTimeout;
	private DataInputStream mSocketReader;
	private DataOutputStream mSocketWriter;
	private Socket mSocket;
	private String taskName = TAG;
	private WorkThread mWorkThread;
	private RecvThread mRecvThread;
	/**
	 * Written by stop() on the caller's thread and read by both worker loops, so it is volatile;
	 * no code shown here sets it back to false.
	 */
	private volatile boolean isDestroy = false;
	private List<SendData> requestQueue;
	/**
	 * Guards only the empty-queue wait: the work thread waits on it, and sendData's notify wakes
	 * it.
	 */
	private Object mLock = new Object();
	/**
	 * Both worker threads wait on this while disconnected; a successful connect in run() calls
	 * notifyAll on it to release both.
	 */
	private Object cLock = new Object();
	private ClientHandler mClientHandler;
	/**
	 * Written by the connect thread and by closeConnection, and read by both workers, hence
	 * volatile.
	 */
	private volatile boolean isConnected = false;
	private Callback callback;

	/**
	 * The timeout is in milliseconds and is passed to Socket.connect, where zero means wait
	 * without limit.
	 */
	public void connect(String host, int port, int timeout) {
		this.mHost = host;
		this.mPort = port;
		this.mTimeout = timeout;
		reconnect();
	}

	public void reconnect() {
		// Each call makes a new connect thread and a new Socket. The worker threads are reused if
		// they are still alive.
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			mSocket = new Socket();
			mSocket.setKeepAlive(true);
			mSocket.setSendBufferSize(1024);
			mSocket.setReceiveBufferSize(1024);
			// With linger on, close() can block for up to 3 seconds while unsent data drains.
			mSocket.setSoLinger(true, 3);
			SocketAddress sockaddr = new InetSocketAddress(this.mHost,
					this.mPort);
			mSocket.connect(sockaddr, mTimeout);

			mSocketWriter = new DataOutputStream(mSocket.getOutputStream());
			mSocketReader = new DataInputStream(mSocket.getInputStream());
			if (getCallback() != null) {
				getCallback().onConnectSuccessed();
			}

			isConnected = true;

			synchronized (cLock) {
				cLock.notifyAll();
			}
		} catch (Exception ex) {
			Log.d(this.taskName, "catch exception:" + ex.getMessage(), ex);
			// The socket is closed and the error reported only when a callback is registered.
			if (getCallback() != null) {
				this.closeConnection();
				getCallback().onConnectError(-1);
			}
		} finally {
			// This runs after a failure too; the new threads then find isConnected false and wait
			// on cLock until a later connect succeeds.
			if (mWorkThread == null || !mWorkThread.isAlive()) {
				mWorkThread = new WorkThread();
				mWorkThread.start();
			}
			if (mRecvThread == null || !mRecvThread.isAlive()) {
				mRecvThread = new RecvThread();
				mRecvThread.start();
			}
		}
	}

	public void sendData(SendData data) {
		synchronized (mLock) {
			if (mWorkThread != null)
				Log.i(taskName, "WorkThread isAlive ：" + mWorkThread.isAlive());
			if (mRecvThread != null) {
				Log.i(taskName, "RecvThread isAlive : " + mRecvThread.isAlive());
			}
			// The client is registered under messageId before the entry is queued. The work thread
			// removes it when it drops the entry, whether that entry succeeded or failed.
			mClientHandler.addClient(data.messageId, data.clientCode);
			requestQueue.add(data);
			// Only the work thread waits on mLock, so notify() is enough.
			mLock.notify();
		}
	}

	private class WorkThread extends Thread {
		public WorkThread() {
		}

		/**
		 * The timestamp and try count change before the write, so a write that throws still uses
		 * up a try and starts the 40 s wait.
		 */
		private void sendRequest(SendData data) throws IOException {
			data.sendTimestamp = System.currentTimeMillis();
			data.tryTimes++;
			mSocketWriter.write(data.data);
			mSocketWriter.flush();
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Log.d(SocketConnection2.this.taskName, "Socket work thread["
					+ this.getId() + "]  start to run...");
			while (!this.isInterrupted() && !isDestroy()) {

				try {
					synchronized (cLock) {
						if (!mNetWorkManager.isNetWorkConnected()
								|| !isConnected()) {
							Log.i(taskName, "work thread[" + this.getId()
									+ "]: network is not connected... just wait");
							// A single check: once woken, the thread goes on to the queue pass
							// without testing the state again.
							cLock.wait();
							Log.i(taskName, "work thread[" + this.getId()
									+ "] continue to work, requestQueue size is:"
									+ requestQueue.size());
						}
					}

					for (int i = 0; i < requestQueue.size(); i++) {
						SendData sendData = requestQueue.get(i);
						if (sendData != null) {

							if (!sendData.isSuccessed) {
								// A request is sent at most three times. 40 s after the third send it
								// is reported through onSendFailed and dropped.
								if (sendData.tryTimes < 3) {
									long time = System.currentTimeMillis()
											- sendData.sendTimestamp;
									// tryTimes 0 means the entry was never sent, so it goes out at
									// once whatever its timestamp holds. Example: sends at t=0,
									// t≈40 s and t≈80 s, then onSendFailed at t≈120 s.
									if (sendData.tryTimes == 0 || time >= 40 * 1000) {
										sendRequest(sendData);
										Log.i(taskName, "work thread["
												+ this.getId() + "] send data "
												+ sendData.toString());
									}
								} else if (System.currentTimeMillis()
										- sendData.sendTimestamp >= 40 * 1000) {
									if (getCallback() != null) {
										getCallback().onSendFailed(sendData);
									}
									mClientHandler
											.removeClient(sendData.messageId);

									boolean removed = requestQueue
											.remove(sendData);
									Log.w(taskName, "work thread["
											+ this.getId()
											+ "] remove send failed data "
											+ removed + " "
											+ sendData.toString());
								}
							} else {
								// isSuccessed is set by the receive thread when a reply matches;
								// the entry is removed on the next pass.
								mClientHandler.removeClient(sendData.messageId);
								boolean removed = requestQueue.remove(sendData);
								Log.d(taskName, "work thread[" + this.getId()
										+ "] remove send successed data"
										+ removed + " " + sendData.toString());
							}
							// Sleeps 50 ms per entry, so a pass over 10 entries takes at least
							// about half a second.
							sleep(50);
						}
					}

					synchronized (mLock) {
						// The size is tested while holding mLock, and sendData adds while holding
						// mLock, so an add made after the pass still wakes this wait.
						if (requestQueue.size() == 0) {
							Log.i(taskName, "work thread[" + this.getId()
									+ "] requestQueue size is:"
									+ requestQueue.size()
									+ " : queue is empty just wait! ");
							mLock.wait();
							Log.i(taskName, "work thread[" + this.getId()
									+ "] requestQueue size is:"
									+ requestQueue.size()
									+ " : queue is not empty,continue to running! ");
						}
					}

				} catch (Exception ex) {
					Log.d(SocketConnection2.this.taskName,
							"catch exception:" + ex.getMessage(), ex);
				}
			}
			Log.d(SocketConnection2.this.taskName, "Socket work thread["
					+ this.getId() + "] exit...");
		}
	}

	private class RecvThread extends Thread {
		/**
		 * Grows to fit the largest body seen so far and is never made smaller.
		 */
		private byte[] buffer = new byte[1024];
		private DataOutputStream dos;
		/**
		 * Collects the whole frame, header included, and is reset before each frame.
		 */
		private ByteArrayOutputStream bytesBuffer;
		private int length;
		private int messageId;
		private int protocolNo;

		public RecvThread() {
			bytesBuffer = new ByteArrayOutputStream();
			dos = new DataOutputStream(bytesBuffer);
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Log.d(SocketConnection2.this.taskName, "Socket recv thread["
					+ this.getId() + "]start to run...");
			while (!this.isInterrupted() && !isDestroy()) {
				try {
					synchronized (cLock) {
						if (!mNetWorkManager.isNetWorkConnected()
								|| !isConnected()) {
							Log.i(taskName, "Socket recv thread[" + this.getId()
									+ "]: network is not connected... just wait");
							cLock.wait();
							Log.d(taskName, "Socket recv thread[" + this.getId()
									+ "] continue to work...");
						}
					}

					// Skip bytes until the 0x68 frame header is seen
					int readFirst = 0, readSecond = 0;
					bytesBuffer.reset();
					// A byte after a lone 0x68 is used up and not checked again as a first byte.
					// Example: 68 00 68 68 passes 68 00, then stops at the next 68 68.
					do {
						readFirst = mSocketReader.read();
						if (readFirst == -1) {
							throw new SocketException(
									"remote socket is closed");
						}
						Log.i(taskName, "Socket recv thread[" + this.getId()
								+ "] read header first 0x68: " + readFirst);
						if (readFirst == 0x68) {
							readSecond = mSocketReader.read();
							if (readSecond == -1) {
								throw new SocketException(
										"read -1: remote socket is closed");
							}
							Log.i(taskName, "Socket recv thread[" + this.getId()
									+ "] read header second 0x68: "
									+ readSecond);
						}
					} while (!(readFirst == 0x68 && readSecond == 0x68));
					// 26728 is 0x6868, so this writes back the two header bytes that were skipped.
					dos.writeChar(26728);
					length = mSocketReader.readUnsignedShort();
					Log.i(taskName, "Socket recv thread[" + this.getId()
							+ "] read length: " + length);
					dos.writeShort(length);
					messageId = mSocketReader.readUnsignedShort();
					Log.i(taskName, "Socket recv thread[" + this.getId()
							+ "] read messageId: " + messageId);
					dos.writeShort(messageId);
					protocolNo = mSocketReader.readUnsignedByte();
					Log.i(taskName, "Socket recv thread[" + this.getId()
							+ "] read protocolNo: " + protocolNo);
					dos.write(protocolNo);
					// length counts the protocol byte plus the body. Example: length 5 means 4
					// body bytes and 2+2+2+1+4 = 11 bytes in the frame.
					int bodyLength = length - 1;
					// A length of 0 gives -1. The IOException is only logged, and the next pass
					// looks for a header again.
					if (bodyLength < 0) {
						throw new IOException("invalid frame length: " + length);
					}
					if (bodyLength > buffer.length) {
						buffer = new byte[bodyLength];
					}
					mSocketReader.readFully(buffer, 0, bodyLength);
					dos.write(buffer, 0, bodyLength);

					boolean find = false;
					byte[] source = bytesBuffer.toByteArray();
					// Iterates over a snapshot of the CopyOnWriteArrayList, so work-thread
					// removals and sendData adds during the loop cannot break it.
					for (SendData sendData : requestQueue) {
						if (sendData.messageId == messageId
								&& sendData.protocolNo == protocolNo) {
							if (getCallback() != null) {
								Log.d(taskName, "source:"
										+ ProtocolUtil.bytesToHexString(source));
								if (getCallback() != null) {
									getCallback().onRecvData(source, sendData);
									Log.i(taskName,
											"Socket recv thread["
													+ this.getId()
													+ "] onRecvData()"
													+ sendData.toString());
								}
							}
							find = true;
							sendData.isSuccessed = true;
							break;
						}
					}
					
					// A frame that matches no request is passed on with a fresh SendData that
					// carries only the protocol number.
					if (!find) {
						if(getCallback() != null) {
							SendData sendData = new SendData();
							sendData.protocolNo = protocolNo;
							getCallback().onRecvData(source, sendData);
							Log.d(taskName, "source:" + ProtocolUtil.bytesToHexString(source));
							Log.i(taskName, "Socket recv thread["
									+ this.getId()
									+ "] onRecvData()"+" receive a pushed message");
						}
					}

				} catch (SocketTimeoutException e) {
				} catch (SocketException e) {
					// The connection is closed only when a callback is registered. closeConnection
					// clears isConnected, so both workers then wait on cLock until a reconnect.
					if(getCallback() != null) {
						closeConnection();
						getCallback().onConnectError(-1);
					}
					Log.d(SocketConnection2.this.taskName,
							"catch exception:" + e.getMessage(), e);
				} catch (IOException e) {
					// EOFException from readFully and invalid lengths land here; they are logged
					// and the loop goes on.
					Log.d(SocketConnection2.this.taskName,
							"catch exception:" + e.getMessage(), e);
				} catch (Exception e) {
					Log.d(SocketConnection2.this.taskName,
							"catch exception:" + e.getMessage(), e);
				}
			}
			Log.d(SocketConnection2.this.taskName, "Socket recv thread["
					+ this.getId() + "] exit...");
		}

		/**
		 * Parses one frame that starts at index 0 of source, matches it against the queue like
		 * run() does, and returns the frame's size, or -1 on any exception, for example a source
		 * shorter than 7 bytes.
		 */
		private int consume(byte[] source) {
			int packageLength;
			int messageId;
			int protocolNo;

			try {
				Log.d(taskName,
						"source:" + ProtocolUtil.bytesToHexString(source));
				ByteArrayInputStream localBis = new ByteArrayInputStream(source);
				DataInputStream localDis = new DataInputStream(localBis);

				// ByteArrayInputStream supports mark and reset, so the header fields can be read
				// and then the whole frame copied from the start.
				localDis.mark(10);
				localDis.readChar();
				packageLength = localDis.readUnsignedShort();
				messageId = localDis.readUnsignedShort();
				protocolNo = localDis.readUnsignedByte();
				Log.d(taskName, "length:" + packageLength + " msg id:"
						+ messageId + " protoco number:" + protocolNo);

				localDis.reset();
				// Header, length and message id take 6 bytes, and packageLength covers the rest.
				// Example: 5 gives 11.
				int endIndex = packageLength + 6;
				byte[] data = new byte[endIndex];
				// If source is shorter than endIndex, read fills only part of data and the rest
				// stays zero.
				localDis.read(data);
				localBis.close();
				localDis.close();
				SendData sendData = null;
				for (int i=0; i<requestQueue.size(); i++) {
					sendData = requestQueue.get(i);
					if (sendData.messageId == messageId
							&& sendData.protocolNo == protocolNo) {
						sendData.isSuccessed = true;
						if (getCallback() != null) {
							getCallback().onRecvData(data, sendData);
							Log.d(TAG, "onRecvData()"+sendData.toString());
						}
						break;
					}
				}
				return endIndex;

			} catch (Exception e) {
				Log.d(taskName, "catch exception:" + e.getMessage(), e);
			}
			return -1;

		}
	}

	public void closeConnection() {
		// Cleared first so the workers wait on cLock at their next check instead of using the
		// streams that are closing.
		isConnected = false;
		if (mSocket != null) {
			if (mSocketWriter != null) {
				// Each step has its own try, so a failure in one does not stop the later shutdown
				// and close steps.
				try {
					mSocketWriter.flush();
					if (!mSocket.isOutputShutdown()) {
						mSocket.shutdownOutput();
					}
					mSocketWriter.close();
				} catch (Exception ex) {
					Log.d(this.taskName, "catch exception:" + ex.getMessage(),
							ex);
				}
			}

			if (mSocketReader != null) {
				try {
					if (!mSocket.isInputShutdown()) {
						mSocket.shutdownInput();
					}
					mSocketReader.close();
				} catch (Exception ex) {
					Log.d(this.taskName, "catch exception:" + ex.getMessage(),
							ex);
				}
			}
			try {
				mSocket.close();
			} catch (Exception ex) {
				Log.d(this.taskName, "catch exception:" + ex.getMessage(), ex);
			} finally {
				mSocket = null;
			}
		}
	}

	public void stop() {
		// The flag is set before the interrupts so that a worker woken out of wait or sleep sees
		// it and leaves its loop.
		isDestroy = true;
		if (mWorkThread != null) {
			mWorkThread.interrupt();
		}
		if (mRecvThread != null) {
			mRecvThread.interrupt();
		}
		closeConnection();
	}

	public void destroy() {
		// Sets the queue to null, so sendData and the worker loops must not run afterwards; call
		// stop() first.
		if (requestQueue != null) {
			requestQueue.clear();
			requestQueue = null;
		}
		System.gc();
	}

	public SocketConnection2(NetWorkManager netWorkManager) {
		mNetWorkManager = netWorkManager;
		mClientHandler = new ClientHandler();
		// A CopyOnWriteArrayList lets sendData, the work thread and the receive thread change and
		// read the queue at the same time without ConcurrentModificationException.
		requestQueue = new CopyOnWriteArrayList<SendData>();
	}

	public NetWorkManager getNetWorkManager() {
		return mNetWorkManager;
	}

	public void setNetWorkManager(NetWorkManager mNetWorkManager) {
		this.mNetWorkManager = mNetWorkManager;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public List<SendData> getRequestQueue() {
		return requestQueue;
	}

	/**
	 * The workers read this field on every pass, so a new list must allow adds and removes from
	 * three threads at once.
	 */
	public void setRequestQueue(List<SendData> requestQueue) {
		this.requestQueue = requestQueue;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * onRecvData gets the full frame, header included. Both onConnectError calls shown here pass
	 * -1.
	 */
	public static interface Callback {
		void onRecvData(byte[] data, SendData senData);

		void onSendFailed(SendData data);
		
		void onConnectSuccessed();
		
		void onConnectError(int errorCode);
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isDestroy() {
		return isDestroy;
	}

}
