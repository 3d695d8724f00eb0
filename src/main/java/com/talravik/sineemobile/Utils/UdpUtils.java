/*
 * Sends hex strings as UDP datagrams and receives datagrams on a local port, using two background
 * threads. A caller first gets a Handler from SendThreadStart, and sendData then posts each string
 * to that looper thread. The looper thread turns the string into bytes and sends it to sendIp on
 * BROADCAST_PORT. ReciverThreadStart binds a socket and starts a loop that passes each datagram,
 * as an ISO-8859-1 string, to the caller's Handler. The calling thread and the send thread share
 * sendThread and sendSocket, and the close message clears them on the send thread.
 */
package com.talravik.sineemobile.Utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/************************************************************************************
 *nTodo 静态常量
 * BROADCAST_PORT 目标设备端口
 * MY_Port 本机端口
 ************************************************************************************/
/************************************************************************************
 *nTodo Handler数据结构
 * UDP_RECIVEDATA 　UDP接收数据正常情况下Handler接收数据类型
 ************************************************************************************/

public class UdpUtils  {

	/**
	 * Handler given to ReciverThreadStart; the receive thread posts each received string to it
	 * with what set to UDP_RECIVEDATA.
	 */
	Handler myHandler;

	/**************************************************************
	 * 构造函数
	 ***************************************************************/

	public  UdpUtils(){}

	/**
	 * 发送数据的传入IP ，默认为广播IP
	 */
	private String sendIp = "192.168.4.255";
	/**
	 * 接收数据的传出IP
	 */
	private String receiveIp;
	/**
	 * 发送数据的端口
	 */
	public static final int BROADCAST_PORT = 51012;
	/**
	 * 开启接收数据对象的端口
	 */
	public static final int MY_PORT = 51013;
	/**
	 * TAG
	 */
	final String TAG = "UdpUtils";
	/**
	 * 发送数据消息
	 */
	public final int UDP_SENDSTART = 1;
	/**
	 * 关闭发送socket消息
	 */
	public final int UDP_SENDCLOSE = 2;
	/**
	 * 接受数据完成消息
	 */
	public final int UDP_RECIVEDATA = 1;
	/**
	 * 发送数据的线程
	 */
	private SendThread sendThread;
	/**
	 * 接收线程运行标志
	 */
	volatile boolean isRunning = true;
	/**
	 * 发送数据的udp的socket
	 */
	private DatagramSocket sendSocket = null;
	/**
	 * 接收数据的udp的socket
	 */
	private DatagramSocket receiveSocket = null;
	/**
	 * 接收数据的packet
	 */
	private DatagramPacket dpReceive;
	/**
	 * 接收到的数据
	 */
	private ArrayList<DataUtils> receivedatas = new ArrayList<DataUtils>();


	/**
	 * 打开发送数据的线程
	 * @return 发送数据的Handler
	 */
	public Handler SendThreadStart(String SendIp){
		// A previous thread whose mHandler is null has already handled the close message, so its
		// socket is closed and both references are cleared; a thread with a live handler is reused
		// and only the target IP changes.
		this.sendIp = SendIp;
		SendThread oldThread = sendThread;
		//查看socket是否存在
		if (oldThread != null){
			//查看handle是否存在
			if (oldThread.mHandler == null){
				DatagramSocket oldSocket = sendSocket;
				//查看sendsocket是否存在
				if (oldSocket != null && !oldSocket.isClosed()){
					//关闭socket,并将所有对象指向空
					oldSocket.close();
				}
				sendSocket = null;
				sendThread = null;
			}
		}
		SendThread current = sendThread;
		// Only when no usable thread is left is a new looper thread created and started.
		if (current == null){
			current = new UdpUtils.SendThread();
			sendThread = current;
			current.start();
			//线程没卡死就一直循环等待，否则会发生handle是空的等到卡死
			while(current.mHandler == null){
				// mHandler is assigned inside run() on the new thread, so the caller polls every 2
				// ms until it exists; returning earlier would hand back null.
				try {
					Thread.sleep(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return current.mHandler;
	}


	/**
	 * 改变发送IP
	 */
	public void ChangeSendIp(String SendIp){
		// Takes effect on the next send, because the send thread reads sendIp again for every
		// message.
		this.sendIp = SendIp;
	}

	/**
	 * 打开接收数据的线程
	 * @return boolean 打开成功返回true，否则false
	 */
	public boolean ReciverThreadStart(Handler handler, int LOCALPORT_NUM) {

		isRunning = true;
		this.myHandler = handler;
		try {
			// If the port is already bound, a SocketException is thrown, no thread starts and
			// false is returned.
			receiveSocket = new DatagramSocket(LOCALPORT_NUM);
			// ReceiveThread copies receiveSocket when it is constructed, so the socket must be
			// assigned first.
			ReceiveThread rThread = new ReceiveThread();
			rThread.start();
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 关闭解析数据的线程
	 */
	public void ReciverThreadcloes(){
		// Closing the socket unblocks a pending receive with an IOException, and the loop then
		// ends on the cleared flag or the closed socket.
		this.isRunning = false;
		receiveSocket.close();
		if(receiveSocket.isClosed()){

		}
	}

	/**
	 * 发送数据方法
	 * @param buf 需要发送的数据
	 * @return 发送线程的Handler存在时返回true，否则false
	 */
	public boolean sendData(String buf){

		// Returns false when SendThreadStart has not been called or the thread has been closed.
		SendThread t = sendThread;
		// Reads the thread and its handler once, because the send thread can set both to null at
		// any time.
		Handler h = (t == null) ? null : t.mHandler;
		if(h != null) {
			Message msg = new Message();
			msg.obj = buf;
			// what 1 selects the send case in SendThread and matches UDP_SENDSTART.
			msg.what = 1;
			h.sendMessage(msg);
			return true;
		}
		return false;
	}

	/**
	 * 发送关闭socket的消息
	 */
	public void SendThreadclose(){
		if (sendThread != null) {
			if (sendThread.mHandler != null) {
				Message msg = new Message();
				msg.obj = "";
				// what 2 makes the send thread quit its looper and clear sendThread, so sendData
				// returns false until SendThreadStart is called again.
				msg.what = 2;
				sendThread.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 发送数据的Thread
	 */
	private class SendThread extends Thread{
		public Handler mHandler;

		@Override
		public void run() {
			Looper.prepare();
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what){
						case 1://发送数据
							DatagramPacket dpSend;
							// The hex string is converted to bytes, and a new socket is opened for
							// each datagram and closed after sending.
							String buf = msg.obj.toString();
							byte[] temparrs = null;
							try {
								temparrs = DataUtils.hexToByteArray(buf);
								//目标IP通过字符串大小找
								InetAddress targetAddress = InetAddress.getByName(sendIp);
								//创建UDP包
								dpSend = new DatagramPacket(temparrs, temparrs.length, targetAddress, BROADCAST_PORT);
								//创建UDPsocket
								sendSocket = new DatagramSocket();
								//发送数据
								sendSocket.send(dpSend);
								//关闭
								sendSocket.close();
							} catch (Exception e) {
								if (sendSocket != null && !sendSocket.isClosed()) {
									sendSocket.close();
								}
								e.printStackTrace();
							}
							break;
						case 2://关闭UDPsocket连接
							if(sendSocket != null && !sendSocket.isClosed()) {
								sendSocket.close();
							}
							// Quitting the looper makes Looper.loop return, so run() ends and the
							// thread terminates.
							mHandler.getLooper().quit();
							mHandler = null;
							sendSocket = null;
							sendThread = null;

							break;
					}

				}
			};

			Looper.loop();
		}
	}

	/**
	 * 接收数据的Thread
	 */
	private class ReceiveThread extends Thread{
		private final DatagramSocket socket = receiveSocket;

		@Override
		public void run(){
			while(isRunning && !socket.isClosed()){
				//数据的地址
				byte data[] = new byte[1024];
				//数据
				dpReceive = new DatagramPacket(data, data.length);
				try {
					socket.receive(dpReceive);//receive为阻塞式的
					String Readstr = null;
					// ISO-8859-1 maps each byte to one char from 0 to 255, so the receiver can
					// recover the exact bytes; only getLength bytes of the 1024-byte buffer are
					// used.
					Readstr = new String(data, 0, dpReceive.getLength(), "ISO_8859_1");
					Message msg = myHandler.obtainMessage();
					msg.obj = Readstr;
					msg.what = UDP_RECIVEDATA;
					myHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
