/*
 * Drives an RFID reader over a DevicePort link by encoding each request as a frame that starts
 * with a length byte and ends with a CRC-16, sending it, and decoding the reader's one-byte
 * acknowledgement and any response packet. MprCommands connects, probes the reader with an
 * identification command to read a firmware string, and picks one of three command sets from that
 * string. Most public methods then check that command set and their arguments before building a
 * frame. Every exchange goes through the static MprCmd helper, which keeps the last packet and its
 * error code in static fields that callers read right after a call. MprIoControl is a separate
 * client on a second port that sets output pins and tracks the input-pin changes the reader
 * reports between responses. Tag commands that fail usually call reset, which sends a stop byte
 * and clears the port buffer to regain frame sync.
 */
package sybemex;

import java.io.UnsupportedEncodingException;

public class MprCommands {

	/**
	 * Serial rates that connect tries in this order when auto-sensing, stopping at the first one
	 * that answers.
	 */
	private final int[] BAUDRATES = { 57600, 9600, 115200 };
	/**
	 * TCP port used when the caller passes zero, or uses the one-argument constructor.
	 */
	private final int DEFAULT_NET_COMMAND_PORT = 4000;
	private DevicePort mReaderPort;
	/**
	 * Set by either constructor when no explicit rate or port is given; only the serial branch of
	 * connect reads it, to loop over BAUDRATES.
	 */
	private boolean mAutoSense = false;
	/**
	 * Filled by examineNET after a successful connect and by softReset; stays empty on serial
	 * links.
	 */
	private String mGreetingMessage = "";
	/**
	 * Raw text from the identification response, stored untrimmed by connect's probes; connect
	 * matches prefixes of it to choose mCommandSet.
	 */
	private String mFirmwareVersion = "";
    
 /**
  * The three command families the reader can speak; connect infers one from the firmware string,
  * and many methods refuse commands the current family lacks.
  */
 public enum MPRCommandSet {
		MPR_2010,

		MPR_3014,

		/// <summary>
		/// Serial Protocol II
		/// </summary>
		SerialProtocol_II
	};
	
	public enum ReaderInterface {
		Network,
		SerialPort
	};
	
	/**
	 * Status codes shared by the reader's one-byte acknowledgements, its status packets and this
	 * library's own argument and transport checks.
	 */
	public enum ErrorCode {
		NoError(0x00),
		CommandFail(0x10),
		TemperatureWarning(0x70),
		SystemHalt(0x7F),
		CommandTimeOut(0x80),
		CommandError(0xFF),
		HardwareWriteError(0xA0),
		HardwareReadError(0xA1),
		HardwareReadTimeOut(0xA2),
		WriteError(0xB0),
		ReadError(0xB1),
		LostSync(0xB2),
		CRCError(0xB3),
		InvalidArgument(0xC1),
		InvalidCommand(0xC24),
		InvalidCommandForMPR2010(0xC3),
		InvalidCommandForMPR3014(0xC4),
		InvalidCommandForSerialProtocol_II(0xC5),
		NoData(0xE1),
		StopCode(0xE2);

		private int code;
		private ErrorCode(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
		/**
		 * Maps a code back to its constant, returning null for any value not listed;
		 * isDefinedMessage relies on that null to tell a status packet from a data packet. Because
		 * InvalidCommand's code is above 0xFF, a masked response byte can never map to it, so only
		 * local checks return it.
		 */
		public static ErrorCode getErrorCode(int code) {
			ErrorCode eCode = null;
			switch(code) {
			case 0x00:
				eCode = ErrorCode.NoError;
				break;
			case 0x10:
				eCode = ErrorCode.CommandFail;
				break;
			case 0x70:
				eCode = ErrorCode.TemperatureWarning;
				break;
			case 0x7F:
				eCode = ErrorCode.SystemHalt;
				break;
			case 0x80:
				eCode = ErrorCode.CommandTimeOut;
				break;
			case 0xA0:
				eCode = ErrorCode.HardwareWriteError;
				break;
			case 0xA1:
				eCode = ErrorCode.HardwareReadError;
				break;
			case 0xA2:
				eCode = ErrorCode.HardwareReadTimeOut;
				break;
			case 0xB0:
				eCode = ErrorCode.WriteError;
				break;
			case 0xB1:
				eCode = ErrorCode.ReadError;
				break;
			case 0xB2:
				eCode = ErrorCode.LostSync;
				break;
			case 0xB3:
				eCode = ErrorCode.CRCError;
				break;
			case 0xC1:
				eCode = ErrorCode.InvalidArgument;
				break;
			case 0xC3:
				eCode = ErrorCode.InvalidCommandForMPR2010;
				break;
			case 0xC4:
				eCode = ErrorCode.InvalidCommandForMPR3014;
				break;
			case 0xC5:
				eCode = ErrorCode.InvalidCommandForSerialProtocol_II;
				break;
			case 0xE1:
				eCode = ErrorCode.NoData;
				break;
			case 0xE2:
				eCode = ErrorCode.StopCode;
				break;
			case 0xFF:
				eCode = ErrorCode.CommandError;
				break;
			case 0xC24:
				eCode = ErrorCode.InvalidCommand;
				break;
			default:
				break;
			}
			return eCode;
		}
	};
	
	/**
	 * Each code is written as the type byte (second byte) of a command frame, which selects the
	 * tag protocol the reader uses for that command.
	 */
	public enum TagProtocol {
		ISO_18000_6B(0x11),   // 17
		EM(0x15),             // 21
		EPC_C1(0x16),         // 22
		EPC_C0(0x17),         // 23
		EPC_C1G2(0x20),       // 32
		EPC_V119(0x1A),       // 26
		MultiProtocol(0x14),  // 20
		ImpinjZuma(0x1b);     // 27

		private int code;
		private TagProtocol(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
		/**
		 * Reverse lookup of a type byte; returns null for any byte outside the eight listed codes.
		 */
		public static TagProtocol getTagProtocol(int code) {
			TagProtocol eCode = null;
			switch(code) {
			case 0x11:
				eCode = TagProtocol.ISO_18000_6B;
				break;
			case 0x15:
				eCode = TagProtocol.EM;
				break;
			case 0x16:
				eCode = TagProtocol.EPC_C1;
				break;
			case 0x17:
				eCode = TagProtocol.EPC_C0;
				break;
			case 0x20:
				eCode = TagProtocol.EPC_C1G2;
				break;
			case 0x1A:
				eCode = TagProtocol.EPC_V119;
				break;
			case 0x14:
				eCode = TagProtocol.MultiProtocol;
				break;
			case 0x1B:
				eCode = TagProtocol.ImpinjZuma;
				break;
			default:
				break;
			}
			return eCode;
		}
	};

	/**
	 * Command bytes (third frame byte) for tag operations; several methods pass literal bytes
	 * instead, such as 0x1F, 0x6D, 0x6F and 0x55.
	 */
	private enum CommandCode {
		ReadSingleTagID(0x00),
		WriteID(0x03),
		LockID(0x05),
		KillTag(0x06),
		SensitivityControl(0x07),
		ReadBlockData(0x0D),
		WriteUserData(0x0F),
		ReadSingleTagIDwithTimeout(0x10),
		SingleTagMeter(0x11),
		UnlockID(0x15),
		ReadMemory(0x1D),
		PortalIDs(0x1E),
		WriteKillCode(0x1F),
		LockMemory(0x25),
		WriteAccessCode(0x2F),
		UnlockMemory(0x35),
		WriteMemory(0x5F);

		private int code;
		private CommandCode(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
	}
	
	/**
	 * Sent as the first data byte of Gen 2 read and write commands to choose the tag memory bank.
	 */
	public enum EPCMemBankID {
		CodeBank(0x00),
		EPC_Data(0x01),
		TID(0x02),
		UserMemBank(0x03);

		private int code;
		private EPCMemBankID(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
	};
	
	/**
	 * Sent after the four access-code bytes in the lock, unlock and permanent-lock commands to
	 * choose which region is affected.
	 */
	public enum EPCMemLocation {
		KillCode(0x00),
		AccessCode(0x01),
		EPC_Data(0x02),
		TID(0x03),
		UserData(0x04);

		private int code;
		private EPCMemLocation(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
	};

	/**
	 * Controls the reader's general-purpose pins over its own DevicePort on port 4001, using the
	 * same MprCmd frame format and response reader as MprCommands. Responses to these commands can
	 * be interleaved with 6-byte input-change packets, which are folded into a pin bitmask as they
	 * are read.
	 */
	public static class MprIoControl {
		
		/**
		 * Pin numbers one to four map to the zero-based index sent in the command data.
		 */
		public enum PIN {
			_1(0x00),
			_2(0x01),
			_3(0x02),
			_4(0x03);

			private int code;
			private PIN(int code) {
				this.code = code;
			}
			public int getCode() {
				return this.code;
			}
		};

		private final int PORT_NUMBER = 4001;
		private DevicePort mReaderPort;

		/**
		 * One bit per input pin, bit n for pin index n; a set bit means the reader last reported a
		 * value other than 0x01 for that pin.
		 */
		private int mPinsStatus = 0x00;
		public boolean isConnected() {
			return mReaderPort.isConnected();
		}
		public int getPinsStatus() {
			return mPinsStatus;
		}

		/**
		 * Only builds the port object; connect must be called before any command.
		 */
		public MprIoControl(String ipAddr) {
			mReaderPort = new DevicePort(ipAddr, PORT_NUMBER);
		}
		
		public boolean connect() {
			return mReaderPort.connect();
		}

		public void close() {
			mReaderPort.close();
		}

		public ErrorCode setOutput(PIN pin, boolean on) {
			// Command byte 0x00 switches the pin on and 0x01 switches it off, so the boolean maps
			// inversely to the byte value.
			byte cmd = (byte) (on ? 0x00: 0x01);
			byte[] data = new byte[1];
			data[0] = (byte) pin.getCode();
			return sendCmdGetMessage((byte)0x00, cmd, data, data.length); 
		}

		/**
		 * Sends command 0x02 with four bytes: pin index, on time, off time and repeat count,
		 * passed through unchanged.
		 */
		public ErrorCode setOutputFlash(PIN pin, byte onTime, byte offTime, byte totalCount) {
			byte[] data = new byte[4];
			data[0] = (byte) pin.getCode();
			data[1] = onTime;
			data[2] = offTime;
			data[3] = totalCount;
			return sendCmdGetMessage((byte)0x00, (byte)0x02, data, data.length); 
		}

		public ErrorCode getGpioStatus() {
			// sendCmd already consumes the acknowledgement; the extra getCmdResponsePacket call
			// then reads the status packet that carries the data, left in MprCmd.RCSP.
			ErrorCode eCode = sendCmd((byte)0x00, (byte)0x03, null, 0);
			if (eCode == ErrorCode.NoError)
				eCode = getCmdResponsePacket();
			return eCode;
		}

		/**
		 * Sends the frame, then reads one more packet, skipping input-change notifications, and
		 * returns that packet's code.
		 */
		private ErrorCode sendCmdGetMessage(byte type, byte cmd, byte[] data, int dataLen) {
			ErrorCode eCode = sendCmd(type, cmd, data, data.length);
			if (eCode == ErrorCode.NoError)
				eCode = getCmdResponseMessage();
			return eCode;
		}

		private ErrorCode sendCmd(byte type, byte cmd, byte[] data, int dataLen) {
			// Frame is length, type, command, data, then two CRC bytes; its first byte gives how
			// many bytes to write.
			byte[] command = MprCmd.build(type, cmd, data, dataLen);
			ErrorCode eCode = ErrorCode.HardwareWriteError;
			if (mReaderPort.write(command, 0, command[0])) {
				try {
					// Waits 100 ms after the write before reading the reply; an interrupt only
					// prints a trace and the read still follows.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				eCode = getCmdResponsePacket(); // depend on response's timeout
 				// A lone zero byte from the reader arrives as StopCode and counts as a successful
 				// acknowledgement here.
 				if (eCode == ErrorCode.StopCode)
					eCode = ErrorCode.NoError;
			}
			return eCode;
		}

		private ErrorCode getCmdResponseMessage() {
			return getCmdResponsePacket(); // depend on response's timeout
		}

		/**
		 * Keeps reading while each packet is an input-change notification read without error, so
		 * pin updates that arrive before the real reply are absorbed into mPinsStatus. The loop
		 * ends with the first packet that is not a notification, or with the first error code.
		 */
		private ErrorCode getCmdResponsePacket() {
			ErrorCode eCode = ErrorCode.NoError;
			do {
				eCode = MprCmd.getResponseRcsp(mReaderPort);
			} while (isInputResponse(MprCmd.RCSP) && eCode == ErrorCode.NoError);
			return eCode;
		}

		private boolean isInputResponse(byte[] rcsp) {
			// A notification is exactly 6 bytes with 0xFF in byte 1 and a pin index other than
			// 0xFF in byte 2; byte 3 carries the pin value.
			if (rcsp != null && rcsp.length == 6 && rcsp[1] == (byte) 0xFF && rcsp[2] != (byte) 0xFF) {
				// Example: rcsp[2] = 2 gives bit 0x04; a value of 0x01 in rcsp[3] clears that bit,
				// and any other value sets it.
				int pin = 0x01 << rcsp[2];
				if (rcsp[3] == (byte) 0x01)
					mPinsStatus &= (~pin);
				else
					mPinsStatus |= pin;
				// Every pin change is also echoed to standard output.
				System.out.println("PIN " + rcsp[2] + " Value:" + rcsp[3]);
				return true;
			}
			return false;
		}

		/**
		 * Polls for one input-change packet with a 50 ms read limit, then restores the port's
		 * previous limit, so a caller can loop on it without blocking long. Returns true only when
		 * the packet read was a pin notification.
		 */
		public boolean getInputResponsePacket() {
			int temp = mReaderPort.getMaxReadWaitMS();
			mReaderPort.setMaxReadWaitMS(50);
			MprCmd.getResponseRcsp(mReaderPort);
			mReaderPort.setMaxReadWaitMS(temp);
			return isInputResponse(MprCmd.RCSP);
		}
	};

	/**
	 * Defaults to SerialProtocol_II until connect reads a firmware string; while disconnected it
	 * is never changed.
	 */
	private MPRCommandSet mCommandSet = MPRCommandSet.SerialProtocol_II;
    public MPRCommandSet getCommandSet() { return mCommandSet; }
    public boolean isConnected() { return mReaderPort.isConnected(); }
    public Exception getIoException() { return mReaderPort.getIoException(); }

    private ErrorCode mErrorCode = ErrorCode.NoError;
	public ErrorCode getLastErrorCode() { return mErrorCode; }
    
	public int getBaudrate() {
		return mReaderPort.getBaudrate();	
	}
	
	public ReaderInterface getInterface () {
		return mReaderPort.isNetDevice() ? ReaderInterface.Network : ReaderInterface.SerialPort;		
	}
	
	public String getGreetingMessage() {
		return mGreetingMessage;
	}
	
	public String getFirmwareVersion() {
		// The cache is used only when it is non-empty and starts with a letter or digit; otherwise
		// the identification command is sent again and the result is trimmed.
		if (mFirmwareVersion.length() == 0 || Character.isLetterOrDigit(mFirmwareVersion.charAt(0)) == false) {
			byte[] command = MprCmd.build((byte) 0, (byte) 0, null, 0);
			if (sendCommandGetResponse(command) == ErrorCode.NoError) {
				// Packets of 13 bytes or fewer are taken as having no version text, leaving the
				// cached value unchanged.
				if (MprCmd.RCSP.length > 13) {
					try {
						// Text starts after the length, type and command bytes and stops before
						// the two CRC bytes, hence the minus five; a 20-byte packet yields 15
						// characters from index 3.
						mFirmwareVersion = new String(MprCmd.RCSP, 3, MprCmd.RCSP[0] - 5, "UTF-8");
						mFirmwareVersion = mFirmwareVersion.trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mFirmwareVersion;
	}
	
    /**
     * A second argument of zero means auto-sense: the link uses port 4000, and on a serial link
     * connect cycles through BAUDRATES.
     */
    public MprCommands(String comName_or_ipAddr, int  baudrate_or_portNum) {
    	if (baudrate_or_portNum == 0) {
			mAutoSense = true;
			baudrate_or_portNum = DEFAULT_NET_COMMAND_PORT;
		}
		mReaderPort = new DevicePort(comName_or_ipAddr, baudrate_or_portNum);
	}

	/**
	 * Always auto-senses and uses the default network port 4000 if the name turns out to be a
	 * network device.
	 */
	public MprCommands(String comName_or_ipAddr) {
		mAutoSense = true;
		mReaderPort = new DevicePort(comName_or_ipAddr, DEFAULT_NET_COMMAND_PORT);
	}
	
	/**
	 * Opens the link and probes it, then chooses the command set from the firmware prefix. On a
	 * serial link with auto-sense, each rate in BAUDRATES is set and probed in turn, stopping at
	 * the first that answers or as soon as the port records an I/O exception. Returns the port's
	 * own connection state after probing.
	 */
	public boolean connect() {
		if (mReaderPort.isNetDevice()) {
			examineNET();
		} else {
			if (mAutoSense) {
				for (int baudrate : BAUDRATES) {
					mReaderPort.setBaudrate(baudrate);
					// An I/O exception ends the search at once, since trying other rates on a port
					// that cannot be opened would fail the same way.
					if (examineCOM() || mReaderPort.getIoException() != null)
						break;
				}
			} else {
				examineCOM();
			}
		}
		if (isConnected()) {
			// The longer prefix must be tested before the plain version-5 one, because any string
			// starting with it also starts with the shorter one and would be classed as MPR_3014.
			// Strings with no version prefix, including the empty string, fall through to
			// SerialProtocol_II.
			if (mFirmwareVersion.startsWith("Firmware Ver5.x2Ga"))
				mCommandSet = MPRCommandSet.MPR_2010;
			else if (mFirmwareVersion.startsWith("Firmware Ver5"))
				mCommandSet = MPRCommandSet.MPR_3014;
			else if (mFirmwareVersion.startsWith("Firmware Ver6"))
				mCommandSet = MPRCommandSet.MPR_3014;
			else if (mFirmwareVersion.startsWith("Firmware Ver"))
				mCommandSet = MPRCommandSet.MPR_2010;
			else
				mCommandSet = MPRCommandSet.SerialProtocol_II;
		}

		return mReaderPort.isConnected();
	}

	/**
	 * Opens the serial port, flushes it, and sends the identification command (type 0, command 0);
	 * the port is closed again when the reader does not answer with NoError. On success with a
	 * long enough reply, mFirmwareVersion holds the untrimmed text.
	 */
	private boolean examineCOM() {
		if (mReaderPort.connect()) {
			// The flush sends a stop byte first, so a reader still streaming tag frames from an
			// earlier session goes quiet before the probe.
			reset(); // flush data

			byte[] command = MprCmd.build((byte) 0, (byte) 0, null, 0);
			try {
				if (sendCommandGetResponse(command) == ErrorCode.NoError) {
					if (MprCmd.RCSP.length > 13) {
						// Same slicing as getFirmwareVersion: skip three header bytes and drop the
						// two CRC bytes.
						mFirmwareVersion = new String(MprCmd.RCSP, 3, MprCmd.RCSP[0] - 5, "UTF-8");
					}
				} else {
					mReaderPort.close();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mReaderPort.isConnected();
	}

	/**
	 * Network version of the probe: the greeting text is captured only when the connect call
	 * succeeds, then the same identification command is sent and the link is closed if it fails.
	 */
	private boolean examineNET() {
		if (mReaderPort.connect())
			mGreetingMessage = mReaderPort.getGreeting();

		// Sent even when connect failed; the write then fails and the close below runs.
		byte[] command = MprCmd.build((byte) 0, (byte) 0, null, 0);
		try {
			if (sendCommandGetResponse(command) == ErrorCode.NoError) {
				if (MprCmd.RCSP.length > 13) {
					mFirmwareVersion = new String(MprCmd.RCSP, 3, MprCmd.RCSP[0] - 5, "UTF-8");
				}
			} else {
				mReaderPort.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mReaderPort.isConnected();
	}

	public void close() { mReaderPort.close(); }

	/**
	 * Writes a single zero byte without waiting for anything; the reader acknowledges a stop with
	 * a zero byte, which getResponseRcsp reports as StopCode.
	 */
	public ErrorCode stop() {
		byte[] cmd = new byte[1]; // the value is 0
		if (mReaderPort.write(cmd, 0, 1))
			return ErrorCode.NoError;
		else
			return ErrorCode.HardwareWriteError;
	}
	
	public ErrorCode stopGetAck() {
		// Sends the stop byte, then reads past tag frames still on their way to the one-byte
		// acknowledgement, a zero byte.
		ErrorCode eCode = stop();
		while (eCode == ErrorCode.NoError)
			eCode = getResponseRcsp();
		// StopCode means the acknowledgement arrived, so it becomes NoError; timeouts, CRC
		// failures and other codes are returned unchanged.
		return eCode == ErrorCode.StopCode ? ErrorCode.NoError : eCode;
	}

	/// All commands' command type is 0
	public ErrorCode getTemperature() {
		// Only the one-byte acknowledgement and the following packet are read; the caller takes
		// the data from MprCmd.RCSP.
		byte[] cmd = MprCmd.build((byte) 0, (byte) 1, null, 0);
		return sendCommandGetResponse(cmd);
	}

	/**
	 * Command 5 turns RF power on and 6 turns it off; no packet follows, only the acknowledgement.
	 */
	public ErrorCode setRFPower(boolean enabled) {
		byte cmd = (byte) (enabled ? 5 : 6);
		return sendCommand((byte) 0, cmd, null, 0);
	}

	/**
	 * Refused locally on SerialProtocol_II without touching the port; other sets send command 8
	 * and read a response packet.
	 */
	public ErrorCode getIQChipVersion() {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			byte[] cmd = MprCmd.build((byte) 0, (byte) 8, null, 0);
			return sendCommandGetResponse(cmd);
		}
	}

	/**
	 * The status packet is left in MprCmd.RCSP for the caller to parse.
	 */
	public ErrorCode getReaderStatus() {
		byte[] cmd = MprCmd.build((byte) 0, (byte) 11, null, 0);
		return sendCommandGetResponse(cmd);
	}

	/// <param name="antenna_number">1 for antenna 1; 2 for antenna 2, 8 for antenna 8</param>
	public ErrorCode antennaSelect(byte antenna_number) {
		// MPR_2010 selects antennas by command byte alone, 13 for antenna 1 and 14 for antenna 2,
		// with no data; any other number is InvalidArgument.
		if (getCommandSet() == MPRCommandSet.MPR_2010) {
			if (antenna_number == 0x01)
				return sendCommand((byte) 0, (byte) 13, null, 0);
			else if (antenna_number == 0x02)
				return sendCommand((byte) 0, (byte) 14, null, 0);
			return ErrorCode.InvalidArgument;
		} else if ((getCommandSet() == MPRCommandSet.MPR_3014 && antenna_number > 0 && antenna_number < 9) ||
			       (getCommandSet() == MPRCommandSet.SerialProtocol_II && antenna_number > 0 && antenna_number < 3)){
			// MPR_3014 accepts antennas 1 to 8 and SerialProtocol_II accepts 1 or 2; both send
			// command 13 with the number as the only data byte.
			byte[] data = new byte[1];
			data[0] = antenna_number;
			return sendCommand((byte) 0, (byte) 13, data, data.length);
		}
		return ErrorCode.InvalidArgument;
	}

	public ErrorCode setAntennaSwitch(boolean enabled) {
		// Same on/off flag, different command byte: 0x52 on MPR_3014, 0x0F on the other two sets.
		byte cmdCode = (byte) (getCommandSet() == MPRCommandSet.MPR_3014 ? 0x52 : 0x0F);
		byte[] data = new byte[1];
		data[0] = (byte) (enabled ? 1 : 0);
		return sendCommand((byte) 0, cmdCode, data, data.length);
	}

	public ErrorCode setRFPowerLevel(byte level) {
		byte[] data = new byte[1];
		data[0] = level;
		return sendCommand((byte) 0, (byte) 18, data, data.length);
	}

	public ErrorCode setPortalIDsFilter(boolean enabled) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			byte[] data = new byte[1];
			data[0] = (byte) (enabled ? 1 : 0);
			return sendCommand((byte) 0, (byte) 19, data, data.length);
		}
	}

	public ErrorCode setProtocolDataRate(boolean iso18k6b, boolean epc_c1, boolean em, boolean epc_c1g2) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			byte[] data = new byte[1];
			// One bit per protocol; for example, enabling ISO 18000-6B and Gen 2 only gives 0x02 |
			// 0x20 = 0x22.
			int rate = 0x00;
			rate |= iso18k6b ? 0x02 : 0x00;
			rate |= epc_c1 ? 0x04 : 0x00;
			rate |= em ? 0x08 : 0x00;
			rate |= epc_c1g2 ? 0x20 : 0x00;
			data[0] = (byte) rate;
			return sendCommand((byte) 0, (byte) 22, data, data.length);
		}
	}

	public ErrorCode setBaudRate(byte baudrate_index) {
		// Only MPR_3014 supports this; the index must be 1, 2 or 3, and other sets get
		// InvalidCommand before any range check.
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			if (baudrate_index > 0 && baudrate_index < 4) {
				byte[] data = new byte[1];
				data[0] = baudrate_index;
				return sendCommand((byte) 0, (byte) 24, data, data.length);
			}
			return ErrorCode.InvalidArgument;
		}
		return ErrorCode.InvalidCommand;
	}

	/**
	 * Two-antenna form, refused on MPR_3014, which must use one of the eight-antenna forms below;
	 * all forms send command 0x1D.
	 */
	public ErrorCode setAntennaSwitchRate(byte ant_1, byte ant_2) {
		if (getCommandSet() == MPRCommandSet.MPR_3014)
			return ErrorCode.InvalidCommandForMPR3014;
		else {
			byte[] data = new byte[2];
			data[0] = ant_1;
			data[1] = ant_2;
			return sendCommand((byte) 0, (byte) 0x1D, data, data.length);
		}
	}

	public ErrorCode setAntennaSwitchRate(byte ant1, byte ant2, byte ant3, byte ant4,
										  byte ant5, byte ant6, byte ant7, byte ant8) {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			byte[] data = new byte[8];
			data[0] = ant1;
			data[1] = ant2;
			data[2] = ant3;
			data[3] = ant4;
			data[4] = ant5;
			data[5] = ant6;
			data[6] = ant7;
			data[7] = ant8;
			return sendCommand((byte) 0, (byte) 0x1D, data, data.length);
		}
		return ErrorCode.InvalidCommand;
	}

	public ErrorCode setAntennaSwitchRate(byte[] data) {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			// The array is sent as is and must hold exactly one rate byte per antenna, eight in
			// all.
			if (data.length == 8)
				return sendCommand((byte) 0, (byte) 0x1D, data, data.length);
			return ErrorCode.InvalidArgument;
		}
		return ErrorCode.InvalidCommand;
	}

	public ErrorCode setWriteRFPowerLevel(byte level) {
		byte[] data = new byte[1];
		data[0] = level;
		return sendCommand((byte) 0, (byte) 0x32, data, data.length);
	}

	public ErrorCode setAntennaSource(boolean enabled) {
		byte[] data = new byte[1];
		data[0] = (byte) (enabled ? 1 : 0);
		return sendCommand((byte) 0, (byte) 0x53, data, data.length);
	}

	public ErrorCode setDebugMessage(boolean enabled) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			byte[] data = new byte[1];
			data[0] = (byte) (enabled ? 1 : 0);
			return sendCommand((byte) 0, (byte) 0x57, data, data.length);
		}
	}

	public ErrorCode softReset() {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			// After the reset command is acknowledged, the port's greeting is fetched again so
			// getGreetingMessage reflects the restarted reader.
			byte[] command = MprCmd.build((byte)0, (byte)0x80, null, 0);
			ErrorCode eCode = sendCommand(command);
			mGreetingMessage = mReaderPort.getGreeting();
			return eCode;
		}
	}

	public ErrorCode getAntennaStatus() {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			byte[] cmd = MprCmd.build((byte) 0, (byte) 14, null, 0);
			return sendCommandGetResponse(cmd);
		} else
			return ErrorCode.InvalidCommand;
	}

	public ErrorCode setAntennaPowerLevel(byte[] data) {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			// Exactly eight power bytes, one per antenna, are sent as command 0x62; other lengths
			// are rejected before anything is written.
			if (data.length == 8)
				return sendCommand((byte) 0, (byte) 0x62, data, data.length);
			return ErrorCode.InvalidArgument;
		}
		return ErrorCode.InvalidCommand;
	}

	public ErrorCode setAntennaPowerLevel(byte ant1, byte ant2, byte ant3, byte ant4,
										   byte ant5, byte ant6, byte ant7, byte ant8) {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			byte[] data = new byte[8];
			data[0] = ant1;
			data[1] = ant2;
			data[2] = ant3;
			data[3] = ant4;
			data[4] = ant5;
			data[5] = ant6;
			data[6] = ant7;
			data[7] = ant8;
			return sendCommand((byte) 0, (byte) 0x62, data, data.length);
		}
		return ErrorCode.InvalidCommand;
	}

	/// <param name="antNum">1 for antenna 1, 8 for antenna 8</param>
	public ErrorCode antennaConfigure(byte antNum) {
		// MPR_3014 only; the antenna number must be 1 to 8, and a response packet is read into
		// MprCmd.RCSP after the acknowledgement.
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			if (antNum > 0 && antNum < 9) {
				byte[] data = new byte[1];
				data[0] = antNum;
				byte[] cmd = MprCmd.build((byte) 0, (byte) 0x88, data, data.length);
				return sendCommandGetResponse(cmd);
			}
			return ErrorCode.InvalidArgument;
		}
		return ErrorCode.InvalidCommand;
	}

	public ErrorCode setTxRxSwapping(boolean enabled) {
		if (getCommandSet() == MPRCommandSet.MPR_3014) {
			byte[] data = new byte[1];
			data[0] = (byte) (enabled ? 1 : 0);
			return sendCommand((byte) 0, (byte) 0x56, data, data.length);
		}
		return ErrorCode.InvalidCommand;
	}

	public ErrorCode setPulseShaping(boolean enabled) {
		byte[] data = new byte[1];
		data[0] = (byte) (enabled ? 1 : 0);
		return sendCommand((byte) 0, (byte) 0x51, data, data.length);
	}

	public ErrorCode setClass1Chip(boolean enabled) {
		byte[] data = new byte[1];
		data[0] = (byte) (enabled ? 1 : 0);
		return sendCommand((byte) 0, (byte) 0x33, data, data.length);
	}

	public ErrorCode setOutputDelay(boolean enabled) {
		byte[] data = new byte[1];
		data[0] = (byte) (enabled ? 1 : 0);
		return sendCommand((byte) 0, (byte) 0x50, data, data.length);
	}

	/// ISO18k6B Specific Commands
	public ErrorCode isoReadSingleBlockData(byte[] tagID, byte address) {
		// Result stays InvalidArgument unless the tag ID is exactly 8 bytes, in which case nothing
		// is sent.
		ErrorCode eCode = ErrorCode.InvalidArgument;
		if (tagID.length == 8) {
			// Payload is a leading byte, the 8-byte ID, the block address and an inner CRC over
			// those 10 bytes; the outer frame then adds its own CRC, giving a 17-byte frame.
			byte[] data = new byte[12];
			data[0] = 0x0C;
			System.arraycopy(tagID, 0, data, 1, tagID.length);
			data[9] = address;
			// The inner CRC uses the same complemented CRC-16 that build applies to whole frames,
			// high byte first.
			int dataCrc = MprCmd.crc16_H2R(data, 10);
			data[10] = (byte) (dataCrc >> 8);
			data[11] = (byte) (dataCrc & 0xFF);
			byte[] cmd = MprCmd.build((byte)TagProtocol.ISO_18000_6B.getCode(), (byte)CommandCode.ReadBlockData.getCode(), data, data.length);
			eCode = sendCommandGetResponse(cmd);
			if (eCode != ErrorCode.NoError)
				reset(); // re-synchronize
		}
		return eCode;
	}
	
	public ErrorCode isoWriteByteData(byte[] tagID, byte address, byte byteData) {
		ErrorCode eCode = ErrorCode.InvalidArgument;
		if (tagID.length == 8) {
		    // Same layout as the block read with one more byte for the data value, so the inner
		    // CRC covers 11 bytes.
		    byte[] data = new byte[13];
		    data[0] = 0x0D;
		    System.arraycopy(tagID, 0, data, 1, tagID.length);
		    data[9] = address;
		    data[10] = byteData;
		    int dataCrc = MprCmd.crc16_H2R(data, 11);
		    data[11] = (byte) (dataCrc >> 8);
		    data[12] = (byte) (dataCrc & 0xFF);
			byte[] cmd = MprCmd.build((byte) TagProtocol.ISO_18000_6B.getCode(), (byte) CommandCode.WriteUserData.getCode(), data, data.length);
			eCode = sendCommandGetMessage(cmd);
			if (eCode != ErrorCode.NoError)
				reset(); // re-synchronize
		}
		return eCode;
	}

	public ErrorCode isoWriteBlock(byte address, byte[] blockData, byte tryTimes) {
		ErrorCode eCode = ErrorCode.InvalidArgument;
		if (blockData.length == 8) {
			byte[] data = new byte[10];
			System.arraycopy(blockData, 0, data, 0, blockData.length);
			data[8] = address;
			data[9] = tryTimes;
			byte[] cmd = MprCmd.build((byte) TagProtocol.ISO_18000_6B.getCode(), (byte) 0x1F, data, data.length);
			// Wait time grows with the retry count at 128 ms per try; for example, tryTimes 10
			// allows 1280 ms for the reply.
			eCode = sendCommandGetMessage(cmd, tryTimes << 7);
			if (eCode != ErrorCode.NoError)
				reset(); // re-synchronize
		}
		return eCode;
	}

	public ErrorCode isoLockByte(byte[] tagID, byte address, byte tryTimes) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else if (tagID.length != 8)
			return ErrorCode.InvalidArgument;
		else {
			byte[] data = new byte[10];
			// Unlike the read and write commands, the lock commands send the raw ID first, with no
			// leading byte and no inner CRC.
			System.arraycopy(tagID, 0, data, 0, tagID.length);
			data[8] = address;
			data[9] = tryTimes;
			byte[] cmd = MprCmd.build((byte) TagProtocol.ISO_18000_6B.getCode(), (byte) 0x05, data, data.length);
			ErrorCode eCode = sendCommandGetMessage(cmd, tryTimes << 7);
			if (eCode != ErrorCode.NoError)
				reset(); // re-synchronize
			return eCode;
		}
	}

	public ErrorCode isoLockBlock(byte[] tagID, byte address) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else if (tagID.length != 8)
			return ErrorCode.InvalidArgument;
		else {
			byte[] data = new byte[9];
			System.arraycopy(tagID, 0, data, 0, tagID.length);
			data[8] = address;
			byte[] cmd = MprCmd.build((byte) TagProtocol.ISO_18000_6B.getCode(), (byte) 0x15, data, data.length);
			ErrorCode eCode = sendCommandGetMessage(cmd);
			if (eCode != ErrorCode.NoError)
				reset();
			return eCode;
		}
	}
	/// < ISO18k6B Specific Commands

	private ErrorCode g2ProcessWithCode(CommandCode cmd, byte[] code, byte tryTimes) {
		// Sends a 4-byte access or kill code followed by the retry count under the Gen 2 type
		// byte; codes of any other length give InvalidArgument and nothing is sent.
		ErrorCode eCode = ErrorCode.InvalidArgument;
		if (code.length == 4) {
			byte[] data = new byte[5];
			System.arraycopy(code, 0, data, 0, code.length);
			data[4] = tryTimes;
			byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) cmd.getCode(), data, data.length);
			eCode = sendCommandGetMessage(command, tryTimes << 7);
			if (eCode != ErrorCode.NoError)
				reset();
		}
		return eCode;
	}

	/**
	 * Integer form of the same command: the code is split big-endian into four bytes, so
	 * 0x12345678 becomes 12 34 56 78. Every int fits, so no length check is needed.
	 */
	private ErrorCode g2ProcessWithCode(CommandCode cmd, int code, byte tryTimes) {
		byte[] data = new byte[5];
		for (int i = 3; i >= 0; --i) {
			data[i] = (byte) (code & 0xFF);
			code >>= 8;
		}
		data[4] = tryTimes;
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) cmd.getCode(), data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}



	public ErrorCode g2ReadSingleTagID() {
		// Only the acknowledgement is read here; the tag ID arrives later as a packet that the
		// caller fetches with getResponseRcsp.
		return sendCommand((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.ReadSingleTagID.getCode(), null, 0);
	}
	
	/**
	 * Starts an inventory with the literal command 0x2E; tag frames follow the acknowledgement
	 * until stop or stopGetAck ends them.
	 */
	public ErrorCode g2PortalIDs_2E(byte timeOut, byte repeat) {
		byte[] data = new byte[2];
		data[0] = timeOut;
		data[1] = repeat;
		return sendCommand((byte) TagProtocol.EPC_C1G2.getCode(), (byte) 0x2E, data, data.length);
	}
	
	public ErrorCode g2WriteID(byte[] epc, byte tryTimes) {
		ErrorCode eCode = ErrorCode.InvalidArgument;
		// EPC must be 8 or 12 bytes; the retry count is appended as the last data byte.
		if (epc.length == 8 || epc.length == 12) {
			byte[] data = new byte[epc.length + 1];
			System.arraycopy(epc, 0, data, 0, epc.length);
			data[epc.length] = tryTimes;
			byte[] cmd = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.WriteID.getCode(), data, data.length);
			eCode = sendCommandGetMessage(cmd, tryTimes << 7);
		}
		// This check sits outside the length test, so reset also runs when the EPC length is
		// rejected and nothing was sent.
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}	

	public ErrorCode g2LockID(byte[] accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.LockID, accessCode, tryTimes);
	}
	public ErrorCode g2LockID(int accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.LockID, accessCode, tryTimes);
	}
	
	public ErrorCode g2UnlockID(byte[] accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.UnlockID, accessCode, tryTimes);
	}
	public ErrorCode g2UnlockID(int accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.UnlockID, accessCode, tryTimes);
	}
	
	public ErrorCode g2KillTag(byte[] killCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.KillTag, killCode, tryTimes);
	}
	public ErrorCode g2KillTag(int killCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.KillTag, killCode, tryTimes);
	}

	public ErrorCode g2WriteAccessCode(byte[] accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.WriteAccessCode, accessCode, tryTimes);
	}
	public ErrorCode g2WriteAccessCode(int accessCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.WriteAccessCode, accessCode, tryTimes);
	}
	
	public ErrorCode g2WriteKillCode(byte[] killCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.WriteKillCode, killCode, tryTimes);
	}
	public ErrorCode g2WriteKillCode(int killCode, byte tryTimes) {
		return g2ProcessWithCode(CommandCode.WriteKillCode, killCode, tryTimes);
	}

	/**
	 * Shared by the lock, unlock and permanent-lock commands: four big-endian access-code bytes,
	 * then the memory location code, then the retry count.
	 */
	private ErrorCode g2ProcMemWithCode(byte commandCode, int accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		byte[] data = new byte[6];
		for (int i = 3; i >= 0; --i) {
			data[i] = (byte) (accessCode & 0xFF);
			accessCode >>= 8;
		}
		data[4] = (byte)memoryLocation.getCode();
		data[5] = tryTimes;

		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), commandCode, data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}

	/**
	 * Byte-array form of the same six-byte payload; the code must be exactly 4 bytes or
	 * InvalidArgument is returned unsent.
	 */
	private ErrorCode g2ProcMemWithCode(byte commandCode, byte[] accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		ErrorCode eCode = ErrorCode.InvalidArgument;
		if (accessCode.length == 4) {
			byte[] data = new byte[6];
			System.arraycopy(accessCode, 0, data, 0, accessCode.length);
			data[4] = (byte)memoryLocation.getCode();
			data[5] = tryTimes;

			byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), commandCode, data, data.length);
			eCode = sendCommandGetMessage(command, tryTimes << 7);
			if (eCode != ErrorCode.NoError)
				reset();
		}
		return eCode;
	}

	public ErrorCode g2ReadBlockData(EPCMemBankID memoryBankID, int tryTimes_100ms) {
		byte[] data = new byte[1];
		data[0] = (byte)memoryBankID.getCode();
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.ReadBlockData.getCode(), data, data.length);
		// The second argument is shifted by 7, so each unit allows 128 ms; the one-argument
		// overload passes 20, about 2.56 seconds.
		ErrorCode eCode = sendCommandGetResponse(command, tryTimes_100ms << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}
	public ErrorCode g2ReadBlockData(EPCMemBankID memoryBankID) {
		return g2ReadBlockData(memoryBankID, 20);
	}

	public ErrorCode g2ReadMemory(EPCMemBankID memoryBankID, byte wordAddress, byte wordCount, byte tryTimes_100ms) {
		byte[] data = new byte[3];
		data[0] = (byte)memoryBankID.getCode();
		data[1] = wordAddress;
		data[2] = wordCount;
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.ReadMemory.getCode(), data, data.length);
		// The retry count only sets the wait here and is not sent; the short-address overload
		// below also sends it as a data byte.
		ErrorCode eCode = sendCommandGetResponse(command, tryTimes_100ms << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}
	/**
	 * Wide-address form: command 0x6D with the word address split high byte first, then the count
	 * and the retry count.
	 */
	public ErrorCode g2ReadMemory(EPCMemBankID memoryBankID, short wordAddress, byte wordCount, byte tryTimes) {
		byte[] data = new byte[5];
		data[0] = (byte)memoryBankID.getCode();
		data[1] = (byte)(wordAddress >> 8);
		data[2] = (byte)(wordAddress & 0xFF);
		data[3] = wordCount;
		data[4] = tryTimes;

		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) 0x6D, data, data.length);
		ErrorCode eCode = sendCommandGetResponse(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}

	public ErrorCode g2WriteMemory(EPCMemBankID memoryBankID, byte wordAddress, byte wordCount, short[] dataWords, byte tryTimes) {
		// Layout is bank, word address, word count, two bytes per word, then the retry count;
		// wordCount 2 gives 8 bytes, words at indices 3 to 6. dataWords must hold at least
		// wordCount entries.
		byte[] data = new byte[(wordCount << 1) + 4];
		data[0] = (byte)memoryBankID.getCode();
		data[1] = wordAddress;
		data[2] = wordCount;
		for (int i = 0; i < wordCount; ++i) {
			data[(i << 1) + 3] = (byte) (dataWords[i] >> 8);
			data[(i << 1) + 4] = (byte) (dataWords[i] & 0xFF);
		}
		data[data.length - 1] = tryTimes;

		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.WriteMemory.getCode(), data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}
	public ErrorCode g2WriteMemory(EPCMemBankID memoryBankID, byte byteAddress, byte byteCount, byte[] dataBytes, byte tryTimes) {
		// Byte counts are rounded up to a whole word: 3 becomes 4 and 4 stays 4.
		byteCount += byteCount & 1;
		byte[] data = new byte[byteCount + 4];
		data[0] = (byte)memoryBankID.getCode();
		// Address and count are halved into word units; with byteAddress 6 and byteCount 3 the
		// payload is 8 bytes with word address 3 and word count 2.
		data[1] = (byte)(byteAddress >> 1);
		data[2] = (byte)(byteCount >> 1);
		// dataBytes must fit inside the rounded count; if it is one byte short, the pad byte
		// before the retry count stays zero.
		System.arraycopy(dataBytes, 0, data, 3, dataBytes.length);
		data[data.length - 1] = tryTimes;
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.WriteMemory.getCode(), data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}

	public ErrorCode g2WriteMemory(EPCMemBankID memoryBankID, short wordAddress, byte wordCount, short[] dataWords, byte tryTimes) {
		// Same as the byte-address word write but with a two-byte address, so words start at index
		// 4 and command 0x6F is used.
		byte[] data = new byte[(wordCount << 1) + 5];
		data[0] = (byte)memoryBankID.getCode();
		data[1] = (byte)(wordAddress >> 8);
		data[2] = (byte)(wordAddress & 0xFF);
		data[3] = wordCount;
		for (int i = 0; i < wordCount; ++i) {
			data[(i << 1) + 4] = (byte) (dataWords[i] >> 8);
			data[(i << 1) + 5] = (byte) (dataWords[i] & 0xFF);
		}
		data[data.length - 1] = tryTimes;
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) 0x6F, data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}
	public ErrorCode g2WriteMemory(EPCMemBankID memoryBankID, short byteAddress, byte byteCount, byte[] dataBytes, byte tryTimes) {
		byteCount += byteCount & 1;
		byte[] data = new byte[byteCount + 5];
		data[0] = (byte)memoryBankID.getCode();
		// Shift by one turns a byte address into a word address before it is split; byteAddress
		// 0x0102 becomes word 0x0081, sent as 0x00 then 0x81.
		byteAddress >>= 1;
		data[1] = (byte)(byteAddress >> 8);
		data[2] = (byte)(byteAddress & 0xFF);
		data[3] = (byte)(byteCount >> 1);
		System.arraycopy(dataBytes, 0, data, 4, dataBytes.length);
		data[data.length - 1] = tryTimes;
		byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) 0x6F, data, data.length);
		ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
		if (eCode != ErrorCode.NoError)
			reset();
		return eCode;
	}

	public ErrorCode g2WriteUserData(byte wordID, byte[] dataWords, byte tryTimes) {
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		else {
			// Payload is the word ID, the caller's bytes unchanged, then the retry count; refused
			// on SerialProtocol_II.
			byte[] data = new byte[dataWords.length + 2];
			data[0] = wordID;
			System.arraycopy(dataWords, 0, data, 1, dataWords.length);
			data[data.length - 1] = tryTimes;
			byte[] command = MprCmd.build((byte) TagProtocol.EPC_C1G2.getCode(), (byte) CommandCode.WriteUserData.getCode(), data, data.length);
			ErrorCode eCode = sendCommandGetMessage(command, tryTimes << 7);
			if (eCode != ErrorCode.NoError)
				reset();
			return eCode;
		}
	}

	public ErrorCode g2LockMemory(byte[] accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		return g2ProcMemWithCode((byte) CommandCode.LockMemory.getCode(), accessCode, memoryLocation, tryTimes);
	}
	public ErrorCode g2LockMemory(int accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		return g2ProcMemWithCode((byte) CommandCode.LockMemory.getCode(), accessCode, memoryLocation, tryTimes);
	}
	public ErrorCode g2PermanentLockMemory(byte[] accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		// The permanent lock uses the literal command 0x55 with the same payload as the reversible
		// lock.
		return g2ProcMemWithCode((byte) 0x55, accessCode, memoryLocation, tryTimes);
	}
	public ErrorCode g2PermanentLockMemory(int accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		return g2ProcMemWithCode((byte) 0x55, accessCode, memoryLocation, tryTimes);
	}
	public ErrorCode g2UnlockMemory(byte[] accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		return g2ProcMemWithCode((byte) CommandCode.UnlockMemory.getCode(), accessCode, memoryLocation, tryTimes);
	}
	public ErrorCode g2UnlockMemory(int accessCode, EPCMemLocation memoryLocation, byte tryTimes) {
		return g2ProcMemWithCode((byte) CommandCode.UnlockMemory.getCode(), accessCode, memoryLocation, tryTimes);
	}

	public ErrorCode g2PortalIDsWithDutyCycle(byte initQ, byte reportRate, byte dutyOnTime, byte dutyOffTime) {
		byte[] data = new byte[4];
		data[0] = initQ;
		data[1] = reportRate;
		data[2] = dutyOnTime;
		data[3] = dutyOffTime;
		// Four parameters pass straight through as command 0x4E; like other inventory starts, only
		// the acknowledgement is read.
		return sendCommand((byte) TagProtocol.EPC_C1G2.getCode(), (byte) 0x4E, data, data.length);
	}

	public ErrorCode multiProtocolIDs(byte timeOut, byte repeat) {
		byte[] data = new byte[2];
		data[0] = timeOut;
		data[1] = repeat;
		// Uses the multi-protocol type byte with command 0x01, the same pair portalIDs sends for
		// MultiProtocol.
		return sendCommand((byte) TagProtocol.MultiProtocol.getCode(), (byte) 0x01, data, data.length);
	}

	public ErrorCode setSensitivity(TagProtocol protocol, byte sensitivityLevel)
	{
		// The first data byte is left at zero and the level goes in the second; both bytes are
		// sent.
		byte [] data = new byte[2];
		data[1] = sensitivityLevel;
		// Refused on SerialProtocol_II, or for MultiProtocol, before anything is written.
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return ErrorCode.InvalidCommandForSerialProtocol_II;
		if (protocol == TagProtocol.MultiProtocol)
			return ErrorCode.InvalidCommand;
		return sendCommand((byte) protocol.getCode(), (byte) CommandCode.SensitivityControl.getCode(), data, data.length);
	}
	
	public ErrorCode readSingleTagID(TagProtocol protocol)
	{
		// The one-byte buffer is sent only when dataLen becomes 1; in that case its value is zero.
		byte[] data = new byte[1];
		int dataLen = 0;
		CommandCode cmd = CommandCode.ReadSingleTagID;
		// EM and multi-protocol have no single-tag read. SerialProtocol_II further rejects EPC
		// Class 1, V1.19 and Impinj Zuma.
		if (protocol == TagProtocol.EM || protocol == TagProtocol.MultiProtocol)
			return ErrorCode.InvalidCommand;
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			if (protocol == TagProtocol.EPC_C1 || protocol == TagProtocol.EPC_V119 || protocol == TagProtocol.ImpinjZuma)
				return ErrorCode.InvalidCommand;
		// Outside SerialProtocol_II, an ISO 18000-6B read switches to the timed variant with a
		// zero timeout byte.
		if (getCommandSet() != MPRCommandSet.SerialProtocol_II)
			if (protocol == TagProtocol.ISO_18000_6B) {
				cmd = CommandCode.ReadSingleTagIDwithTimeout;
				dataLen = 1;
			}
		return sendCommand((byte) protocol.getCode(), (byte) cmd.getCode(), data, dataLen);
	}
	
	public ErrorCode readSingleTagIDwithTimeout(TagProtocol protocol, byte tryTimes_100ms) {
		byte[] data = new byte[1];
		data[0] = tryTimes_100ms;
		if (protocol == TagProtocol.EM || protocol == TagProtocol.MultiProtocol)
			return ErrorCode.InvalidCommand;
		// SerialProtocol_II accepts only Gen 2 for the timed read; the other sets accept every
		// protocol except EM and multi-protocol.
		if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			if (protocol != TagProtocol.EPC_C1G2)
				return ErrorCode.InvalidCommand;
		return sendCommand((byte) protocol.getCode(), (byte) CommandCode.ReadSingleTagIDwithTimeout.getCode(), data, data.length);
	}
	
	public ErrorCode singleTagMeter(TagProtocol protocol) {
		ErrorCode eCode = ErrorCode.NoError;
		// Gen 2 and ISO 18000-6B are always allowed; EM and multi-protocol are always refused; any
		// other protocol is refused only on SerialProtocol_II.
		if (protocol == TagProtocol.EPC_C1G2 || protocol == TagProtocol.ISO_18000_6B)
			eCode = ErrorCode.NoError;
		else if (protocol == TagProtocol.EM || protocol == TagProtocol.MultiProtocol)
			eCode = ErrorCode.InvalidCommand;
		else if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			eCode = ErrorCode.InvalidCommandForSerialProtocol_II;
		if (eCode == ErrorCode.NoError)
			eCode = sendCommand((byte) protocol.getCode(), (byte) CommandCode.SingleTagMeter.getCode(), null, 0);
		return eCode;
	}

	public ErrorCode portalIDs(TagProtocol protocol , byte timeOut , byte repeat) {
		ErrorCode eCode = ErrorCode.NoError;
		// Multi-protocol inventories use command 0x01; every other protocol uses the PortalIDs
		// command byte.
		byte cmd = (byte) (protocol == TagProtocol.MultiProtocol ? 0x01 : CommandCode.PortalIDs.getCode());
		byte[] data = new byte[2];
		data[0] = timeOut;
		data[1] = repeat;
		// On SerialProtocol_II only Gen 2 and ISO 18000-6B are sent; the other sets pass every
		// protocol, EM included.
		if (protocol == TagProtocol.EPC_C1G2 || protocol == TagProtocol.ISO_18000_6B)
			eCode = ErrorCode.NoError;
		else if (getCommandSet() == MPRCommandSet.SerialProtocol_II)
			eCode = ErrorCode.InvalidCommandForSerialProtocol_II;
		if (eCode == ErrorCode.NoError)
			eCode = sendCommand((byte) protocol.getCode(), cmd, data, data.length);
		return eCode;
	}

	/**
	 * Holds the frame most recently given to any send helper below, so reSendLastCommand can write
	 * it again with a fresh acknowledgement read.
	 */
	private byte[] mLastCommand; 
	public ErrorCode reSendLastCommand() {
		return MprCmd.sendCommand(mReaderPort, mLastCommand);		
	}
	/**
	 * Fire-and-acknowledge path: reads only the one-byte reply, so any data the command produces
	 * is still waiting on the port.
	 */
	public ErrorCode sendCommand(byte type, byte cmd, byte[] data, int dataLen) {
		mLastCommand = MprCmd.build(type, cmd, data, dataLen);
		return MprCmd.sendCommand(mReaderPort, mLastCommand);
	}
	public ErrorCode sendCommand(byte[] command) {
		mLastCommand = command;
		return MprCmd.sendCommand(mReaderPort, command);
	}
	/**
	 * Both this helper and sendCommandGetResponse send the frame and then read one packet into
	 * MprCmd.RCSP; they differ only in name.
	 */
	private ErrorCode sendCommandGetMessage(byte[] command) {
		mLastCommand = command;
		return MprCmd.sendCommandGetResponse(mReaderPort, command);
	}
	/**
	 * The explicit wait replaces the default of the port's limit plus 300 ms for this read only.
	 */
	private ErrorCode sendCommandGetMessage(byte[] command, int maxReadWaitTimeMS) {
		mLastCommand = command;
		return MprCmd.sendCommandGetResponse(mReaderPort, command, maxReadWaitTimeMS);
	}
	private ErrorCode sendCommandGetResponse(byte[] command) {
		mLastCommand = command;
		return MprCmd.sendCommandGetResponse(mReaderPort, command);
	}
	private ErrorCode sendCommandGetResponse(byte[] command, int maxReadWaitTimeMS) {
		mLastCommand = command;
		return MprCmd.sendCommandGetResponse(mReaderPort, command, maxReadWaitTimeMS);
	}

	public ErrorCode getResponseRcsp() {
		return MprCmd.getResponseRcsp(mReaderPort);
	}
	public ErrorCode getResponseRcsp(int maxReadWaitTimeMS) {
		return MprCmd.getResponseRcsp(mReaderPort, maxReadWaitTimeMS);
	}

	/**
	 * Sends a stop byte, then discards whatever is buffered; the result comes from the buffer
	 * clear, not from the write.
	 */
	public boolean reset() {
		stop();
		return mReaderPort.clearBuffer();
	}
	
	/**
	 * Stateless frame codec plus a shared last-result slot. RCSP and ECODE are static, so every
	 * MprCommands and MprIoControl instance writes the same two fields. A caller must read them
	 * before its next command.
	 */
	static class MprCmd {

		public static byte[] RCSP;
		public static ErrorCode ECODE;
		
		public static ErrorCode sendCommand(DevicePort port, byte[] command) {
			RCSP = null;
			ErrorCode eCode = null;
			// Write length comes from the frame's first byte, masked so frames of 128 bytes or
			// more are not read as negative.
			if (!port.write(command, 0, command[0] & 0xFF))
				eCode = ErrorCode.HardwareWriteError;
			else {
				byte[] buffer = new byte[1];
				buffer[0] = (byte) ErrorCode.HardwareReadError.getCode();
				int count = port.read(buffer, 0, 1);
				if (count == 1) {
					// The acknowledgement must be zero (NoError) or 0xFF (CommandError); any other
					// byte means the stream is out of step with the frames.
					if (buffer[0] == (byte) 0 || buffer[0] == (byte) 0xFF)
						eCode = ErrorCode.getErrorCode(buffer[0] & 0xFF);
					else // Maybe lost sync
						eCode = ErrorCode.LostSync;
				} else if (count == 0)
					eCode = ErrorCode.HardwareReadTimeOut;
				else
					eCode = ErrorCode.HardwareReadError;
			}
			return eCode;
		}
		
		private static boolean isDefinedMessage(byte[] rcsp) {
			// A 6-byte status packet (0xFF in byte 1) with a known non-zero code in byte 3.
			if (rcsp[0] == 6 && rcsp[1] == (byte) 0xFF
				&& rcsp[3] != 0 && ErrorCode.getErrorCode(rcsp[3] & 0xFF) != null) {
				ECODE = ErrorCode.getErrorCode(rcsp[3] & 0xFF);
				return true;
			}
			return false;
		}

		public static ErrorCode sendCommandGetResponse(DevicePort port, byte[] command) {
			return sendCommandGetResponse(port, command, port.getMaxReadWaitMS() + 300);
		}
		
		public static ErrorCode sendCommandGetResponse(DevicePort port, byte[] command, int maxReadWaitTimeMS) {
			ErrorCode eCode = sendCommand(port, command);
			if (eCode == ErrorCode.NoError)
				eCode = getResponseRcsp(port, maxReadWaitTimeMS);
			return eCode;
		}

		/**
		 * Reads one packet. A single zero byte is a stop acknowledgement and a single 0xFF is a
		 * command error. Any other first byte is the length of a packet whose remaining bytes are
		 * read next. A complete packet is either a known status packet or is accepted when its CRC
		 * checks. RCSP is replaced in every case, with a one-byte buffer for the short replies.
		 */
		public static ErrorCode getResponseRcsp(DevicePort port) {
			int count;
			byte[] buf = new byte[1];

			ECODE = ErrorCode.HardwareReadError;
			count = port.read(buf, 0, 1);
			if (count == 1) {
				if (buf[0] == 0) {
					ECODE = ErrorCode.StopCode;
				}
				else if(buf[0] == (byte)0xFF) {
					ECODE = ErrorCode.CommandError;
				}
				// Response packet starts with Length!
				else {
					count = buf[0] & 0xFF;
					buf = new byte[count];
					buf[0] = (byte)count;
		
					// Reads length minus one bytes after the length byte already in place; a short
					// count means the packet was cut off.
					count = port.read(buf, 1, count - 1);
					// buf[0] is a signed byte, so it is masked to compare packets of 128 bytes or more.
					if (count + 1 == (buf[0] & 0xFF)) { // Length
						if (isDefinedMessage(buf) == false) {
							// The packet passes when the CRC over all its bytes, the trailing two
							// included, comes out zero.
							ECODE = (crc16_R2H(buf, 0, buf[0] & 0xFF) == 0) ? ErrorCode.NoError : ErrorCode.CRCError;
						}
					} else if (count < 0)
						ECODE = ErrorCode.HardwareReadError;
					else
						ECODE = ErrorCode.HardwareReadTimeOut;
				}
			}
			else if (count == 0)
				ECODE = ErrorCode.NoData;
			else
				ECODE = ErrorCode.HardwareReadError;
			
			// Stored even on failure, so a caller must check the returned code before trusting
			// RCSP's contents.
			RCSP = buf;
			return ECODE;
		}
		
		/**
		 * Temporarily sets the port's read limit and restores the previous value afterwards, so
		 * the timeout applies to this one packet only.
		 */
		public static ErrorCode getResponseRcsp(DevicePort port, int maxReadWaitTimeMS) {
			int temp = port.getMaxReadWaitMS();
			port.setMaxReadWaitMS(maxReadWaitTimeMS);
			ErrorCode eCode = getResponseRcsp(port);
			port.setMaxReadWaitMS(temp);
			return eCode;
		}
		
		public static byte[] build(byte type, byte cmd, byte[] data, int data_len) {
			// Five bytes of framing around the data; with no data the frame is [5, type, cmd,
			// crcHi, crcLo]. The total must stay within 255 for the length byte to hold it.
			int len = data_len + 5; // mLength(1) + type(1)+ command(1) + CRC(2)
			byte[] command = new byte[len];
			command[0] = (byte) len;
			command[1] = type;
			command[2] = cmd;
			for (int i = 0; i < data_len; i++) {
				command[i + 3] = data[i];
			}
			// The CRC covers the length, type, command and data, and is written high byte first in
			// the last two positions.
			int crc = crc16_H2R(command, len - 2);
			command[len - 2] = (byte) (crc >> 8);
			command[len - 1] = (byte) (crc & 0xFF);

			return command;
		}

	// CRC16-CCITT   X16+X12+X5+1 
	// init 0xffff  mode R2H
		public static int crc16_R2H(byte[] ary, int offset, int count) {
			// MSB-first CRC with polynomial 0x1021 and initial value 0xFFFF over count bytes
			// starting at offset.
			int crc = 0xFFFF;
			int figure;
			int endIndex = offset + count;

			for (int i = offset; i < endIndex; i++) {
				// Negative bytes sign-extend, but the extra ones only set bits above 15. Those
				// bits only ever shift further up and are masked off at the end, so the result
				// matches unsigned byte input.
				figure = ary[i] << 8;
				crc = figure ^ crc;
				for (int j = 0; j < 8; j++) {
					if ((crc & 0x8000) != 0) {
						crc = (crc << 1) ^ 0x1021;
					} else {
						crc = crc << 1;
					}
				}
			}
			return crc & 0xFFFF;
		}

		public static int crc16_H2R(byte[] ary, int len) {
			// The CRC above with all 16 bits inverted; build and the ISO inner checks use this
			// form for outgoing frames.
			return crc16_R2H(ary, 0, len) ^ 0xFFFF;
		}
	}
}
