package sybemex;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DevicePort {

	// 1 char transmit time at 9600 baudrate is 1.0417 ms
	private final int COM_READ_TIMEOUT = 500; 		// timeout in millisecond

	// timeout in millisecond
	private final int COM_WRITE_TIMEOUT = 300; 		

	// timeout in millisecond
	// com read timeout in (RS232/RS485 or USB(Serial learner) port) 
	// i.e. how long since no data available to read , and abort waiting data available
	private final int COM_READ_MAX_WAIT_MS = 900; 

	// same as com read timeout
	private final int NET_READ_TIMEOUT = 500;

	private final int NET_WRITE_TIMEOUT = 500;
	// timeout of network communication via ethernet 
	private final int NET_READ_MAX_WAIT_MS = (COM_READ_MAX_WAIT_MS * 7) / 3;  

	// millisecond for sleep 
	private final int READ_SLEEP_TIME = 300;


	// auto determined when construction
	private boolean mIsNetDevice; 	

	// COMxx or 192.168.0.155
	private String mDeviceLocation;		

	// baudrate or port number
	private int mDeviceParam;		

	private SerialPort mComPort = null;

	private Socket mTcpClnt = null;

	private OutputStream mReaderOutputStream;

	private InputStream mReaderInputStream;

	private BufferedOutputStream mBufferedReaderOutputStream;

	private BufferedInputStream mBufferedReaderInputStream;

	private Exception mException = null;

	private int mMaxReadWaitMs;
	
	

	private int getBytesToRead() {
		int bytesToRead = 0;
		try {
			// for network communication via ethernet
			if (mTcpClnt != null && mTcpClnt.isConnected()) {
				bytesToRead = mBufferedReaderInputStream.available();
			}

			// for rs-232 or USB
			else if (mComPort != null) {
				bytesToRead = mBufferedReaderInputStream.available();
			}
		} catch (Exception e) {
			// A failed available() closes the port, which makes callers' wait loops stop on their
			// next check.
			mException = e;
			close();
		}

		return bytesToRead;
	}


	public boolean isConnected () {
		// Both buffered streams are non-null only after a successful connect; close() clears them,
		// so this also turns false after any I/O error.
		if (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null)
			return true;
		else 
			return false;
	}
	
	public boolean isNetDevice () {
		return mIsNetDevice;
	}
	
	public int getBaudrate () {
		return mDeviceParam;
	}
	
	public void setBaudrate (int baudrate) {
		mDeviceParam = baudrate;
	}
	
	public Exception getIoException () {
		return mException;
	}

	public int getMaxReadWaitMS () {
		return mMaxReadWaitMs;
	}
	
	public void setMaxReadWaitMS (int maxReadWaitMS) {
		mMaxReadWaitMs = maxReadWaitMS;
	}
	
	/**
	 * 
	 * @param comName_or_ipAddr : com name like "COM1" or ip address like "192.168.0.155"
	 * @param baudrate_or_portNum : baudrate "9600" or port "5005"
	 */
	public DevicePort (String comName_or_ipAddr, int baudrate_or_portNum) {
		mDeviceLocation = comName_or_ipAddr;
		mDeviceParam = baudrate_or_portNum;
		// A location starting with a digit is taken as an IP address and opened as TCP; anything
		// else is opened as a serial port name. An empty string throws here.
		mIsNetDevice = Character.isDigit(comName_or_ipAddr.charAt(0));
	}
	
	public void close () {
		try {
			if (mComPort != null) {
				mComPort.close(); mComPort = null;
			}

			if (mTcpClnt != null) {
				mTcpClnt.close(); mTcpClnt = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mBufferedReaderInputStream = null;
		mBufferedReaderOutputStream = null;
	}

	
	private void connectCOM () {
		try {
			// Waits up to 2000 ms for another owner to release the port before failing.
			mComPort = (SerialPort)CommPortIdentifier.getPortIdentifier(mDeviceLocation).open("AWIDASIA", 2000);
			// Fixed framing of 8 data bits, 1 stop bit, no parity; only the baud rate is
			// configurable.
			mComPort.setSerialPortParams(mDeviceParam, 8, 1, SerialPort.PARITY_NONE);
			mReaderInputStream = mComPort.getInputStream();
			mReaderOutputStream = mComPort.getOutputStream();
			mBufferedReaderInputStream = new BufferedInputStream(mReaderInputStream);
			mBufferedReaderOutputStream = new BufferedOutputStream(mReaderOutputStream);
			mMaxReadWaitMs = COM_READ_MAX_WAIT_MS;
		} catch (Exception e) {
			close();
			e.printStackTrace();
			mException = e;
		}		
	}

	
	private void connectNET () {
		try {
			mTcpClnt= new Socket(mDeviceLocation, mDeviceParam);
			mReaderInputStream = mTcpClnt.getInputStream(); 
			mReaderOutputStream = mTcpClnt.getOutputStream();
			mBufferedReaderInputStream = new BufferedInputStream(mReaderInputStream);
			mBufferedReaderOutputStream = new BufferedOutputStream(mReaderOutputStream);
			// Reads on the socket time out after NET_READ_TIMEOUT instead of blocking forever.
			mTcpClnt.setSoTimeout(NET_READ_TIMEOUT);
			mMaxReadWaitMs = NET_READ_MAX_WAIT_MS; 
		} catch (Exception e) {
			mException = e;
			close();
		}		
	}
	

	public boolean connect () {
		mException = null;
		// Already connected: returns without reopening, but mException has still been reset.
		if (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null)
			return true;
		
		if (mIsNetDevice) {
			connectNET();
		} else {
			connectCOM();
		}
		
		if (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null)
			return true;
		else 
			return false;
	}

	/**
	 * read up to count bytes, waiting at most the max read wait time for them to arrive
	 * @return number of bytes read, or -1 when the port is closed or an error occurred
	 */
	public int read(byte[] buffer, int offset, int count) {
		int readBytes;
		int waitMs = mMaxReadWaitMs;
		try {
			// wait until enough bytes are available or the wait time runs out
			while (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null && waitMs > 0 && (getBytesToRead() < count)) {
				Thread.sleep(READ_SLEEP_TIME);
				waitMs -= READ_SLEEP_TIME;
			}
			// Re-reads the available count after the wait, so a short read returns what has
			// arrived instead of blocking; with 0 available no read is made and 0 is returned.
			readBytes = (getBytesToRead() < count) ? getBytesToRead() : count;
			if (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null) {
				if (readBytes > 0) {
					readBytes = mBufferedReaderInputStream.read(buffer, offset, readBytes);
				}
			} else {
				readBytes = -1;
			}
		} catch (Exception e) {
			mException = e;
			close();
			readBytes = -1;
		}
		return readBytes;
	}

	
	/**
	 * get greeting message (used to test whether connect is successed)
	 */
	public String getGreeting() {
		int MAX_LEN = 0x40;
		byte[] buffer = new byte[MAX_LEN];
		int LEAST_LEN = 30;
		int waitMs = mMaxReadWaitMs;
		try {			
			while (mBufferedReaderInputStream != null && mBufferedReaderOutputStream != null && waitMs > 0 && (getBytesToRead() < LEAST_LEN)) {
				Thread.sleep(READ_SLEEP_TIME);
				waitMs -= READ_SLEEP_TIME;
			}

			// Extra pause after the wait lets the rest of the greeting arrive before reading.
			Thread.sleep(READ_SLEEP_TIME);
			int readLength = (getBytesToRead() < MAX_LEN) ? getBytesToRead() : MAX_LEN;
			// If the port closed during the wait, this throws and the fallback text is returned;
			// if nothing is available, readLength is 0 and an empty string is returned.
			readLength = mBufferedReaderInputStream.read(buffer, 0, readLength);
			return new String(buffer, 0, readLength, "UTF-8"); 
		} catch (Exception e) {		
			mException = e;
			return "No Greeting MSG";
		}		
	}

	
	/**
	 * send data to device
	 */
	public boolean write(byte[] data, int offset, int length) {
		try {			
			// Throws if not connected, since the stream is null; that is caught and reported as
			// false.
			mBufferedReaderOutputStream.write(data, offset, length);
			mBufferedReaderOutputStream.flush();
			return true;
		} catch (Exception e) {
			mException = e;
			close();
			return false;
		}		
	}

	
	/**
	 * drain data already in the receive buffer, retrying a limited number of times
	 * @return true if the receive buffer is empty afterwards
	 */
	public boolean clearBuffer() {
		int LEN = 1024;
		byte[] buf = new byte[LEN];
		int tryTimes = 10;

		try {
			// Flushing first pushes pending output so any reply it causes can be drained too.
			mBufferedReaderOutputStream.flush();
		} catch (Exception e) {
			return false;
		}

		do {
			try {
				int toRead = (getBytesToRead() < LEN) ? getBytesToRead() : LEN;
				// With 0 bytes available the read is for 0 bytes and returns at once.
				mBufferedReaderInputStream.read(buf, 0, toRead);
				Thread.sleep(READ_SLEEP_TIME);
			} catch (Exception e) {	
				mException = e;
				close();
				return false;
			}	
		} while (getBytesToRead() > 0 && --tryTimes > 0);
		
		if (getBytesToRead() == 0)
			return true;
		else
			return false;
	}

}
