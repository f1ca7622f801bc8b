/*
 * Wraps a reader connection (MprCommands) and its status object to name the reader model, run tag
 * inventories and read or write tag memory. inventory() clears the tally, sends one of three
 * inventory commands and, if the reader accepts it, starts two threads. One thread pulls each
 * reply, turns it into a hex tag string and counts it in a Hashtable. The other thread derives a
 * reading rate from the running total every 500 ms. Both threads loop on the volatile
 * mIsInventorying flag, which stop() and close() clear. The memory helpers read the shared static
 * MprCmd.RCSP buffer right after the command that fills it, and the nested MprIoManager
 * coordinates output commands with a background input listener through two flags.
 */
package sybemex;

import java.util.Date;
import java.util.Hashtable;

import sybemex.MprCommands.EPCMemBankID;
import sybemex.MprCommands.ErrorCode;
import sybemex.MprCommands.MprCmd;
import sybemex.MprCommands.MprIoControl;
import sybemex.MprCommands.MprIoControl.PIN;
import sybemex.MprCommands.ReaderInterface;
import sybemex.MprCommands.TagProtocol;

public class MprManager {
	/**
	 * Starting capacity of the tag table, also used by getTagTableNClear whatever setTableCapacity
	 * chose.
	 */
	private final int INIT_HT_SIZE = 256;
	/**
	 * Retry or timeout value passed to memory commands; it is cast to byte, and 30 fits.
	 */
	private final int DEF_TRY_TIME_100MS = 30;
	private MprCommands mCommand;
	private MprSystemStatus mSystem;
	/**
	 * Maps each tag string to an Integer count of how often it was read.
	 */
	private Hashtable mTagTable = new Hashtable(INIT_HT_SIZE);
	/**
	 * Volatile because the caller's thread writes it while both worker threads test it on every
	 * pass.
	 */
	private volatile boolean mIsInventorying = false;
	/**
	 * Counts every accepted read, repeats of the same tag included; the analysis thread reads it
	 * to compute the rate.
	 */
	private int mTagCount = 0;
	/**
	 * Captured from the system status when an inventory or readOneTagID starts; only readOneTagID
	 * acts on it.
	 */
	private boolean mAntennaSource;
	/**
	 * Holds the result of starting the last inventory, later overwritten by any error the
	 * inventory thread meets.
	 */
	private ErrorCode mErrorCode = ErrorCode.NoError;
	private boolean mPowerSaveMode = false;
	private String mByteSeparator = "";
	private boolean mShowProtocol = false;
	private int mCapacity = INIT_HT_SIZE;	
	/**
	 * mQValue through mDutyOff are passed only to g2PortalIDsWithDutyCycle, so they matter only in
	 * power save mode.
	 */
	private byte mQValue = 4;
	private byte mRepeatInterval = 5;
	private byte mDutyOn = 9;
	private byte mDutyOff = 1;
	private String mModelName = "Unknown";
	private Thread mInventoryThread;
	private Thread mAnalysisThread;
	private double mTagReadingRate = 0;
	
	public boolean isConnected () {
		return mCommand.isConnected();
	}
	public MprCommands getCommand () {
		return mCommand;
	}
	public MprSystemStatus getSystemStatus() {return mSystem;};
	public byte getQValue()	 {return mQValue;};	
	public void setQValue(byte value) {mQValue=value;};
	public byte getRepeatInterval() {return mRepeatInterval;};	
	public void setRepeatInterval(byte value) {mRepeatInterval=value;};
	public byte getDutyOn() {return mDutyOn;};	
	public void setDutyOn(byte value) {mDutyOn=value;};
	public byte getDutyOff() {return mDutyOff;};	
	public void setDutyOff(byte value) {mDutyOff=value;};
	public String getModelName() {return mModelName;};
	public String getByteSeparator() { return mByteSeparator;};
	public void setByteSeparator(String value) {mByteSeparator=value;};	
	public boolean getShowProtocol() { return mShowProtocol;};
	public void setShowProtocol(boolean value) {mShowProtocol=value;};	
	public Hashtable getTagTable() { return mTagTable;};
	public int getTableCapacity() {return mCapacity;};
	/**
	 * Ignored while an inventory runs; otherwise it replaces the table, so any tags already
	 * collected are dropped.
	 */
	public void setTableCapacity(int value) {
		if (!isInventoring()) {
			mCapacity = value;
			mTagTable = new Hashtable(mCapacity);
		}
	};
	public int getTotalTagCount() { return mTagCount;};	
	public double getInstantReadingRate() { return mTagReadingRate;};
	public boolean isInventoring() { return mIsInventorying;};
	public ErrorCode getStopCode() { return mErrorCode;};
	public boolean getPowerSaveMode() { return mPowerSaveMode;};
	public void setPowerSaveMode (boolean value) { mPowerSaveMode = value;};

	/**
	 * Takes a serial port name with a baud rate, or an IP address with a port number; nothing
	 * connects until connect().
	 */
	public MprManager (String comName_or_ipAddr, int baudrate_or_portNum){
		mCommand = new MprCommands (comName_or_ipAddr, baudrate_or_portNum);
		mSystem = new MprSystemStatus (mCommand);		
	}

	public MprManager (String comName_or_ipAddr) {
		mCommand = new MprCommands(comName_or_ipAddr);
		mSystem = new MprSystemStatus (mCommand);
	}

	public boolean connect() {
		mCommand.connect();
		
		// The raw firmware string is mapped to a model name by prefix; a string matching no test
		// stays as the model name unchanged.
		if(mCommand.isConnected()) {
			mModelName = mCommand.getFirmwareVersion();
			
			// This test must come before the plain "Firmware Ver5" test, which would match the
			// same string.
			if(mModelName.startsWith("Firmware Ver5.x2Ga")) {
				mModelName = "LR-2000 Programmer";
			} else if(mModelName.startsWith("Firmware Ver1")||mModelName.startsWith("Firmware Ver2")) {
				if(getModelName().endsWith("Da"))
					mModelName = "LR-2000 HiLoMA";
				else
					mModelName = mCommand.getInterface() == ReaderInterface.Network ? "MPR-2010BN" : "MPR-1510BR Serial";
			} else if(mModelName.startsWith("Firmware Ver5")) {
				mModelName = mCommand.getInterface() == ReaderInterface.Network ? "MPR-3014OM" : "MPR-1510OM";
			} else if(mModelName.startsWith("Firmware Ver6")) {
				mModelName = mCommand.getInterface() == ReaderInterface.Network ? "MPR-3014QB" : "MPR-1510QB";
			} else if(mModelName.contains("-211")) {
				mModelName = "MPR-171x Serial";
			} else if(mModelName.contains("-25")) {
				mModelName = "MPR-191x Serial";
			}		
		}
		
		return mCommand.isConnected();
	}
	

	/**
	 * Clears the flag and waits for both worker threads to finish before resetting and closing, so
	 * neither thread touches the port afterwards.
	 */
	public void close() {
		mIsInventorying = false;
		try {
			while (mInventoryThread != null && mInventoryThread.isAlive()) Thread.sleep(100);
			while (mAnalysisThread != null && mAnalysisThread.isAlive()) Thread.sleep(100);			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCommand.reset();
		mCommand.close();
	}
	
	/**
	 * No timeout, no repeat, plain PortalIDs command.
	 */
	public boolean inventory(TagProtocol protocol) {
		return inventory(protocol, (byte)0, (byte)0, InventoryCommand.PortalIDs);
	}
	
	public boolean inventory(TagProtocol protocol, byte timeOut, byte repeat, InventoryCommand command) {
		// Preset to a non-success code so that, when the duty-cycle command is not tried, the
		// PortalIDs case falls through to the plain command.
		mErrorCode = ErrorCode.InvalidCommand;
		mAntennaSource = getSystemStatus().getAntennaSource();
		// New thread objects are made on each call because a Thread can be started only once.
		mInventoryThread = new InventoryRoutine();
		mAnalysisThread = new AnalysisRoutine();	
		mTagCount = 0;
		mTagTable.clear();
		mCommand.reset();
		System.out.println("MprManager.Inventory: Inventory Command: " + command.toString());
		switch (command) {
		case PortalIDs:
			// The duty-cycle command is tried only with no timeout, power save on and the C1G2
			// protocol; if it fails, power save is switched off, so later calls go straight to the
			// plain command.
			if (timeOut == 0 && getPowerSaveMode()) {
				if (protocol == TagProtocol.EPC_C1G2) {
					System.out.println("MprManager.Inventory: C1G2 With Duty Cycle On: " + getQValue() + ":" + getRepeatInterval() + ":" + getDutyOn() + ":" + getDutyOff());
					mErrorCode = getCommand() .g2PortalIDsWithDutyCycle(getQValue(), getRepeatInterval(), getDutyOn(), getDutyOff());
					setPowerSaveMode( mErrorCode == ErrorCode.NoError );
				}
			}
			if (mErrorCode != ErrorCode.NoError) {
				System.out.println("MprManager.Inventory: Duty Cycle Off.");
				mErrorCode = getCommand().portalIDs(protocol, timeOut, repeat);
			}						
			break;
		case ReadSingleTagID:
			mErrorCode = getCommand().readSingleTagID(protocol);
			break;
		case ProtalIDs_2E:
			mErrorCode = getCommand().g2PortalIDs_2E(timeOut, repeat);
			break;
		}	
		System.out.println("MprManager.Inventory: Code = " + mErrorCode.toString());
		if (mErrorCode == ErrorCode.NoError) {
			// The flag is set before the threads start; otherwise both loops would see false and
			// exit at once.
			mIsInventorying = true;
			mInventoryThread.start();
			mAnalysisThread.start();
			return true;
		} else {
			return false;
		}		
	}
	
	public void stop() {
		mIsInventorying = false;
		// The inventory thread reads the same port, so it is let end before the reset; else it
		// could take the reply byte of the caller's next command. It does not wait for itself.
		try {
			while (mInventoryThread != null && mInventoryThread != Thread.currentThread() && mInventoryThread.isAlive()) Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCommand.reset();
		mIsInventorying = false;
	}
	
	/**
	 * rcsp[0] is the reply length. Replies of length 10 or less give an empty string. Other
	 * protocols format bytes 3 through length-3. C1G2 first writes byte length-3 into odd index
	 * (length-5)|1 in the caller's buffer, then formats bytes 5 up to length-4. For example, with
	 * length 20, rcsp[15] takes rcsp[17] and bytes 5..15 are formatted.
	 */
	private String rcspToTag(byte[] rcsp) {
		String tag = "";	
		if (rcsp[0] > 10) {
			TagProtocol protocol = TagProtocol.getTagProtocol(rcsp[1]);
			int startIndex = 3;
			int endIndex = rcsp[0] - 2;
			if (protocol == TagProtocol.EPC_C1G2) {
				rcsp[rcsp[0] - 5 | 0x01] = rcsp[rcsp[0] - 3];					
				startIndex = 5;
				endIndex = rcsp[0] - 4;				
			}
			// The prefix is added only when at least one byte follows; EPC_C1G2 becomes "C1G2-".
			if (getShowProtocol() && startIndex < endIndex)
					tag = protocol.toString().replace("EPC_", "").replace("_18000_", "") + "-"; 
				
			for (int i = startIndex; i < endIndex; i++) {
				// Masking with 0xFF stops sign extension, so byte 0xA5 prints as "A5", not
				// "FFFFFFA5"; the separator goes between bytes but not after the last.
				tag +=  String.format("%1$02X", rcsp[i] & 0xFF);
				if (i != endIndex - 1)
					tag += getByteSeparator();
			}
			return tag;
		} else {
			return tag;
		}
	}
	
	
	/**
	 * Strings of two characters or fewer are rejected, so the empty result of a short reply is
	 * never counted.
	 */
	private boolean addTag(String tag) {
		if (tag.length() > 2) {
			if (!mTagTable.containsKey(tag)) {
				mTagTable.put(tag, 1);
			} else {
				mTagTable.put(tag, ((Integer)(mTagTable.get(tag))).intValue() + 1);
			}
			mTagCount++;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Later reads go into the fresh table, whose capacity is always INIT_HT_SIZE, not mCapacity;
	 * the caller owns the returned one.
	 */
	public Hashtable getTagTableNClear() {
		Hashtable temp = mTagTable;
		mTagTable = new Hashtable(INIT_HT_SIZE);
		return temp;
	}
	
	/**
	 * The keys are Strings and the values are Integers, both immutable, so this shallow copy is a
	 * stable snapshot.
	 */
	public Hashtable getTagTableClone() {
		return (Hashtable) mTagTable.clone();
	}
	
	/**
	 * For example, bytes 0x0A,0xFF with an empty separator give "0AFF"; with separator ":" they
	 * give "0A:FF".
	 */
	private String arr2str(byte[] arr, int offset, int len) {
		String data = "";
		int endIndex = offset + len;
		for (int i = offset; i < endIndex; i++) {
			data += String.format("%1$02X", arr[i] & 0xff);
			if (i != endIndex - 1)
				data += getByteSeparator();
		}
		return data.trim();
	}
	
	// shifts the whole buffer one bit to the left, in place
	private byte[] g2MemShift(byte[] buf) {		
		// The loop walks from the last byte to the first, so bit 7 of each byte becomes bit 0 of
		// the byte before it, and the top bit of buf[0] is lost; {0x01,0x80} becomes {0x03,0x00}.
		int carry = 0;			
		int tmpCarry;
		for (int i = buf.length - 1; i >= 0; i--) {
			tmpCarry = (buf[i] >> 7) & 0x01;
			buf[i] = (byte) ((buf[i] << 1) | carry);
			carry = tmpCarry;			
		}
		return buf;
	}	

	/**
	 * After the shift, bytes 3..6 form a big-endian int, so 12 34 56 78 gives 0x12345678. A failed
	 * or short read returns 0, which a zero code also gives.
	 */
	public int c1g2_ReadKillCode() {
		int code = 0;
		if (mCommand.g2ReadBlockData(EPCMemBankID.CodeBank, DEF_TRY_TIME_100MS) == ErrorCode.NoError) {
			if (MprCmd.RCSP.length >= 7) {
				MprCmd.RCSP = g2MemShift(MprCmd.RCSP);
				code = ((MprCmd.RCSP[3] & 0xFF) << 24 )| ((MprCmd.RCSP[4] & 0xFF) << 16) | ((MprCmd.RCSP[5] & 0xFF) << 8) | (MprCmd.RCSP[6] & 0xFF);
			}
		}
		return code;
	}
	
	/**
	 * Reads the same bank as the kill code and takes bytes 7..10 after the shift.
	 */
	public int c1g2_ReadAccessCode()  {
		int code = 0;
		if (mCommand.g2ReadBlockData(EPCMemBankID.CodeBank, DEF_TRY_TIME_100MS) == ErrorCode.NoError) {
			if (MprCmd.RCSP.length >= 11) {
				MprCmd.RCSP = g2MemShift(MprCmd.RCSP);
				code = ((MprCmd.RCSP[7] & 0xFF) << 24 )| ((MprCmd.RCSP[8] & 0xFF) << 16) | ((MprCmd.RCSP[9] & 0xFF) << 8) | (MprCmd.RCSP[10] & 0xFF);
			}
		}
		return code;
	}
	
	/**
	 * After the shift, takes from byte 3 up to length-7, so a 20-byte reply yields 10 bytes.
	 */
	public String c1g2_ReadTid() {
		String data = "";
		if (mCommand.g2ReadBlockData(EPCMemBankID.TID, DEF_TRY_TIME_100MS) == ErrorCode.NoError) {
			MprCmd.RCSP = g2MemShift(MprCmd.RCSP);
			data = arr2str(MprCmd.RCSP, 3, (MprCmd.RCSP.length - 3 - 7));
		}
		return data;
	}
	
	
	public String c1g2_ReadUserMemory(short wordAddress, byte wordCount) {
		return c1g2_ReadMemory(EPCMemBankID.UserMemBank, wordAddress, wordCount);
	}

	public String c1g2_ReadMemory(EPCMemBankID bank, short wordAddress, byte wordCount) {
		String data = "";
		// Two bytes per word: 4 words need 8 data bytes, so the length byte must be at least 13.
		int len = wordCount << 1;
		ErrorCode eCode;
		if (wordAddress > 0xFF) // address does not fit in one byte
			eCode = mCommand.g2ReadMemory(bank, wordAddress, wordCount, (byte) DEF_TRY_TIME_100MS);
		else
			eCode = mCommand.g2ReadMemory(bank, (byte) wordAddress, wordCount, (byte) DEF_TRY_TIME_100MS);
		// A reply shorter than the 3-byte header plus data plus two trailing bytes gives an empty
		// string.
		if (eCode == ErrorCode.NoError && (MprCmd.RCSP[0] & 0xFF) >= len + 5) {
			data = arr2str(g2MemShift(MprCmd.RCSP), 3, len);
		}
		return data;
	}
	
	/**
	 * Unlike the other bank reads, this reply is not bit-shifted; it takes bytes 3 up to length-2.
	 */
	public String c1g2_ReadEpcData() {
		String data = "";
		if (mCommand.g2ReadBlockData(EPCMemBankID.EPC_Data, DEF_TRY_TIME_100MS) == ErrorCode.NoError) {
			data = arr2str(MprCmd.RCSP, 3, (MprCmd.RCSP.length - 3 - 2));
		}
		return data;
	}
	
	/**
	 * Data is zero-padded to 8 or 12 bytes. A count of 10 gives a 12-byte buffer whose last two
	 * bytes are 0, and counts above 12 are cut to 12. If the array is too short for offset+count,
	 * nothing is sent.
	 */
	public boolean c1g2_WriteID(byte[] ePC_Data, int offset, int count) {
		if (ePC_Data.length >= offset + count) {
			byte[] buffer;
			if (count > 8) {
				buffer = new byte[12];
				if (count > 12) {
					count = 12;
				}
			} else {
				buffer = new byte[8];
			}
			for (int i = 0; i < count; i++) {
				buffer[i] = ePC_Data[i + offset];
			}
			if (getCommand().g2WriteID(buffer, (byte) DEF_TRY_TIME_100MS) == ErrorCode.NoError)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	public String isoReadBlock(byte[] tagID, byte address) {
		String block = "";
		if (getCommand().isoReadSingleBlockData(tagID, address) == ErrorCode.NoError) {
			// Takes bytes 3 up to length-4 of the reply.
			block = arr2str(MprCmd.RCSP, 3, (MprCmd.RCSP.length - 3 - 4));
		}
		return block;		
	}

	/**
	 * Runs a plain portal inventory without the worker threads and polls for a reply. A tryTimes
	 * of 3 allows up to 3 polls, and 0 or less still allows one. The protocol prefix is turned off
	 * while the ID is formatted. stop() resets the reader whatever the outcome.
	 */
	public String readOneTagID(TagProtocol protocol, int tryTimes) {
		String id = "";
		mAntennaSource = getSystemStatus().getAntennaSource();
		if (getCommand().portalIDs(protocol, (byte)0, (byte)0) == ErrorCode.NoError) {
			while (true) {
				if (getCommand().getResponseRcsp() == ErrorCode.NoError) {
					boolean temp = getShowProtocol();
					setShowProtocol(false);
					id = rcspToTag(MprCmd.RCSP);
					setShowProtocol(temp);
					// With antenna source reporting on, the last two characters of the ID are
					// dropped; a reply too short for an ID leaves it empty.
					if (mAntennaSource && id.length() >= 2) id = id.substring(0, id.length() - 2).trim();
					break;
				}
				tryTimes--;
				if (tryTimes <= 0) break;
			}
		}
		stop();		
		return id;
	}
	
	
	public enum InventoryCommand {
		PortalIDs,
		ReadSingleTagID,
		ProtalIDs_2E
	}
	
	/**
	 * The fatal codes call the outer stop(), which clears the flag, so the loop ends on its next
	 * check. Timeouts and lost sync try stop, reset and resend, and keep reading only if all three
	 * succeed. Other codes are logged and reading goes on.
	 */
	private class InventoryRoutine extends Thread {
		public void run() {				
			ErrorCode eCode;
			loop:
			while (true) {
				if (!mIsInventorying) break loop;
				eCode = mCommand.getResponseRcsp();
				switch (eCode) {
				case NoError:
					addTag(rcspToTag(MprCommands.MprCmd.RCSP));
					break;
				case TemperatureWarning:
				case SystemHalt:
				case CommandTimeOut:
				case HardwareReadError:
					MprManager.this.stop();
					mErrorCode = eCode;
					break;
				case HardwareReadTimeOut:
				case LostSync:
					mErrorCode = eCode;
					if (mCommand.stop() == ErrorCode.NoError &&								
							mCommand.reset() && 
							mCommand.reSendLastCommand() ==  ErrorCode.NoError) break;
					MprManager.this.stop();
					break;
				default:
					System.out.println("inventoryRoutine Code::" + eCode.toString());
					break;					
				}
			}				
		}
	}
	/**
	 * Every 500 ms it stores the reads since the last tick in a two-slot array and averages both
	 * slots over the latest interval only. Slots of 40 and 60 with ts 500 give 1000*100/2/500 =
	 * 100 tags per second. On the first tick one slot is still 0, so 50 reads give 50.
	 */
	private class AnalysisRoutine extends Thread {
		public void run() {
			Date dt1 = new Date();			
			int[] counts = new int[2];			
			int countIndex = 0;
			int lastTagCount = mTagCount; 			
			mTagReadingRate = 0;
			while (mIsInventorying) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Date dt2 = new Date();
				long ts = dt2.getTime() - dt1.getTime();
				counts[countIndex] = mTagCount - lastTagCount;
				// XOR flips the index between 0 and 1, so each new count overwrites the older
				// slot.
				countIndex  = countIndex ^ 0x01;
				lastTagCount = mTagCount;
				dt1 = dt2;
				// tags per second, averaged over the last two intervals
				mTagReadingRate = 1000.0 * (counts[0] + counts[1]) / 2 /ts;				
			} 
		}
	}
	/**
	 * getReader waits while the listener holds the input and then marks a command as pending.
	 * waitCommand releases the input, sleeps 200 ms, waits until no command is pending, and takes
	 * the input again.
	 */
	public static class MprIoManager {
		private MprIoControl mIoControl;
		private byte[] mCmdResponse = null; 
		
		
		public boolean isConnected() { return mIoControl.isConnected();};
		public int getInputStatus() { return mIoControl.getPinsStatus();};
		public void setOutput_1 (boolean value) { setOutput(PIN._1, value);};
		public void setOutput_2 (boolean value) { setOutput(PIN._2, value);};
		public void setOutput_3 (boolean value) { setOutput(PIN._3, value);};
		public void setOutput_4 (boolean value) { setOutput(PIN._4, value);};
		
		public MprIoManager (String ipAddr) {
			mIoControl = new MprIoControl(ipAddr);			
		}
		
		/**
		 * The listener thread starts only when the connection succeeds.
		 */
		public boolean connect(){
			if (mIoControl.connect()) {
				Thread th = new IoMessageRoutine();
				th.start();
			}
			return mIoControl.isConnected();
		}
		
		public void close() {
			mIoControl.close();			
		}
		
		
		private void setOutput(PIN pin, boolean on) {
			getReader();
			mIoControl.setOutput(pin, on);
			releaseReader();			
		}
		
		/**
		 * Returns true only when the flash command reports NoError.
		 */
		public boolean flash(PIN pin, byte onTime, byte offTime, byte totalCount) {
			boolean isSuccess = false;
			getReader();
			ErrorCode eCode = mIoControl.setOutputFlash(pin, onTime, offTime, totalCount);
			releaseReader();
			if (eCode == ErrorCode.NoError) {
				isSuccess = true;
			}
			return isSuccess;
		}
		
		private boolean mSendingCommand = false;
		private boolean mGettingInput = false;
		
		private void getReader() {
			while (mGettingInput) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mSendingCommand = true;
		}
		
		private void releaseReader() {
			mSendingCommand = false;
		}
		
		private void waitCommand() {
			 mGettingInput = false;
				try {
					Thread.sleep(200);
					while (mSendingCommand) Thread.sleep(500); 			
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mGettingInput = true;
		}
		
		/**
		 * Loops until the connection drops, then releases the input flag so that getReader does
		 * not wait forever.
		 */
		private class IoMessageRoutine extends Thread {		
			public void run() {				
				while (mIoControl.isConnected()) {
					waitCommand();
					// Keeps a reference to the shared response buffer only when the packet call
					// returns false.
					if (!mIoControl.getInputResponsePacket()) {
						mCmdResponse = MprCommands.MprCmd.RCSP;
					}
				}
				mGettingInput = false;
			}
		}
		
	}
}
