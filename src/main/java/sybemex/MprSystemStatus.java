/*
 * Caches and exposes an RF reader's settings on top of an MprCommands instance. Reader-status and
 * antenna-status replies are kept as byte arrays. The status getters pick a byte or bit from these
 * through retriveReaderInfo or retriveAntennaInfo, which ask the device again only while a dirty
 * flag is set and the link is connected. Each setter sends its command and, only on NoError, sets
 * the dirty flag of the cache it affects, so the next getter re-reads. Temperature and I/Q chip
 * versions instead read the MprCmd.RCSP reply right after their own command, and several setters
 * do nothing for some command sets.
 */
package sybemex;

import java.io.UnsupportedEncodingException;

import sybemex.MprCommands.ErrorCode;
import sybemex.MprCommands.MPRCommandSet;
import sybemex.MprCommands.MprCmd;
import sybemex.MprCommands.TagProtocol;

public class MprSystemStatus {
	/**
	 * Region codes 0x00 to 0x0F as found at reader-status byte 5. In names, a double underscore
	 * separates regions and a single one stands for a space, which is how getRegionName converts
	 * them.
	 */
	public enum RegionCountryCode {
		America(0x00),
		US_2(0x01),
		Taiwan(0x02),
		Singapore__Thailand__Hong_Kong(0x03),
		Korea(0x04),
		China(0x05),
		Malaysia(0x06),
		Philippines(0x07),
		Australia(0x08),
		South_Africa(0x09),
		Brazil_1(0x0A),
		Unavailable_B(0x0B),
		Unavailable_C(0x0C),
		Brazil_2(0x0D),
		Unavailable_E(0x0E),
		Unavailable_F(0x0F);
		private int code;
		RegionCountryCode(int code){
			this.code = code;
		}
		
		public int getCode(){
			return code;
		}
		
		/**
		 * Returns null for any code outside 0x00 to 0x0F, so callers that dereference the result,
		 * such as getRegionName, need a code in that range.
		 */
		public static RegionCountryCode getRegionCountryCode(int code) {
			RegionCountryCode eCode = null;
			switch (code)
			{
				case 0x00 : eCode = America; break;
				case 0x01 : eCode = US_2; break;
				case 0x02 : eCode = Taiwan; break;
				case 0x03 : eCode = Singapore__Thailand__Hong_Kong; break;
				case 0x04 : eCode = Korea; break;
				case 0x05 : eCode = China; break;
				case 0x06 : eCode = Malaysia; break;
				case 0x07 : eCode = Philippines; break;
				case 0x08 : eCode = Australia; break;
				case 0x09 : eCode = South_Africa; break;
				case 0x0A : eCode = Brazil_1; break;
				case 0x0B : eCode = Unavailable_B; break;
				case 0x0C : eCode = Unavailable_C; break;
				case 0x0D : eCode = Brazil_2; break;
				case 0x0E : eCode = Unavailable_E; break;
				case 0x0F : eCode = Unavailable_F; break;
				default : break;
			}
			
			return eCode;
		}
	}

	// command instance
	private MprCommands mCommand;

	/**
	 * Filled together from one I/Q chip version reply; empty until then.
	 */
	private String mIChipVersion, mQChipVersion;
	/**
	 * Last reader-status reply, indexed by byte position; replaced by a zero array when a refresh
	 * fails.
	 */
	private byte[] mReaderInfoRcsp;
	private byte[] mAntennaInfoRcsp;
	/**
	 * While true and connected, the next reader-status lookup queries the device; setters set it
	 * after a successful change.
	 */
	private boolean mDirtyReaderStatus;
	private boolean mDirtyAntennaStatus;

	/**
	 * True only when both caches are dirty; a refresh of either one makes it false.
	 */
	public boolean getForceRefresh() {
		if (mDirtyAntennaStatus && mDirtyReaderStatus)
			return true;
		else
			return false;
	}

	public void setForceRefresh() {
		mDirtyReaderStatus = true;
		mDirtyAntennaStatus = true;
	}

	// Get firmware version
	public String getFirmwareVersion() {
		return mCommand.getFirmwareVersion();
	}

	// Get greeting message
	public String getGreetingMessage() {
		return mCommand.getGreetingMessage();
	}

	// Get temperature
	public int getTemperature() {
		// The reply's bytes 3 and 4 form a big-endian value, cut by integer division: 0x01, 0x2C
		// gives 300, returned as 30. A failed command returns 0.
		if (mCommand.getTemperature() == ErrorCode.NoError) {
			// unsigned byte
			int tempH = (MprCmd.RCSP[3] & 0xFF);
			int tempL = (MprCmd.RCSP[4] & 0xFF);
			return ((tempH << 8) + tempL) / 10;
		} else {
			return 0;
		}
	}

	// Get I/Q Chip version
	public String getIChipVersion() {
		if ((mIChipVersion.length() == 0 || !Character.isDigit(mIChipVersion
				.charAt(0)))
				&& mCommand.getIQChipVersion() == ErrorCode.NoError) {
			try {
				mIChipVersion = new String(MprCmd.RCSP, 4, 5, "UTF-8").trim();
				mQChipVersion = new String(MprCmd.RCSP, 10, 5, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mIChipVersion;
	}

	/**
	 * Mirror of getIChipVersion keyed on the Q string; either getter refreshes both fields.
	 */
	public String getQChipVersion() {
		if ((mQChipVersion.length() == 0 || !Character.isDigit(mQChipVersion
				.charAt(0)))
				&& mCommand.getIQChipVersion() == ErrorCode.NoError) {
			try {
				mIChipVersion = new String(MprCmd.RCSP, 4, 5, "UTF-8").trim();
				mQChipVersion = new String(MprCmd.RCSP, 10, 5, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mQChipVersion;
	}

	// Get and Set RF Power
	public boolean getRFPower() {
		// Any nonzero value in reader-status byte 3 counts as on.
		if (retriveReaderInfo(3) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Only a successful command marks the reader cache dirty; on failure the cached value stays as
	 * before.
	 */
	public void setRFPower(boolean value) {
		ErrorCode ec = mCommand.setRFPower(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	// Get and Set Data Rates
	public boolean getDataRate_ISO18K6B() {
		// Byte 4 holds one flag per protocol: 0x02 ISO 18000-6B, 0x04 EPC C1, 0x08 EM, 0x20 EPC
		// C1G2. A byte of 0x26 reads as true, true, false, true.
		if ((retriveReaderInfo(4) & 0x02) != 0)
			return true;
		else
			return false;
	}

	public void setDataRate_ISO18K6B(boolean value) {
		// The command takes all four rates at once, so the other three are read back first, which
		// may itself query the device, and only this one changes.
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setProtocolDataRate(value,
				getDataRate_EPC_C1(), getDataRate_EM(), getDataRate_EPC_C1G2());
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getDataRate_ISO18K6B_k() {
		// Maps the flag to 40 when set and 160 when clear; the other _k getters do the same with
		// their own pairs.
		return getDataRate_ISO18K6B() ? 40 : 160;
	}

	public boolean getDataRate_EPC_C1() {
		if ((retriveReaderInfo(4) & 0x04) != 0)
			return true;
		else
			return false;
	}

	public void setDataRate_EPC_C1(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setProtocolDataRate(getDataRate_ISO18K6B(),
				value, getDataRate_EM(), getDataRate_EPC_C1G2());
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getDataRate_EPC_C1_k() {
		return getDataRate_EPC_C1() ? 16 : 64;
	}

	public boolean getDataRate_EM() {
		if ((retriveReaderInfo(4) & 0x08) != 0)
			return true;
		else
			return false;
	}

	public void setDataRate_EM(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setProtocolDataRate(getDataRate_ISO18K6B(),
				getDataRate_EPC_C1(), value, getDataRate_EPC_C1G2());
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getDataRate_EM_k() {
		return getDataRate_EM() ? 64 : 256;
	}

	public boolean getDataRate_EPC_C1G2() {
		if ((retriveReaderInfo(4) & 0x20) != 0)
			return true;
		else
			return false;
	}

	public void setDataRate_EPC_C1G2(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setProtocolDataRate(getDataRate_ISO18K6B(),
				getDataRate_EPC_C1(), getDataRate_EM(), value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getDataRate_EPC_C1G2_k() {
		return getDataRate_EPC_C1G2() ? 20 : 40;
	}

	/**
	 * America, US_2 and every Unavailable code fall to the default range; a null regionCode throws
	 * at the switch.
	 */
	public static String getRegionFrequenyRange(RegionCountryCode regionCode) {
		String str;
		switch (regionCode) {
		case Taiwan:
			str = "922~928MHz";
			break;
		case Singapore__Thailand__Hong_Kong:
			str = "920~925MHz";
			break;
		case Korea:
			str = "910~914MHz";
			break;
		case China:
			str = "920~925MHz";
			break;
		case Malaysia:
			str = "919~923Mhz";
			break;
		case Philippines:
			str = "918~920MHz";
			break;
		case Australia:
			str = "920~926MHz";
			break;
		case South_Africa:
			str = "917~921MHz";
			break;
		case Brazil_1:
			str = "902~907.5MHz";
			break;
		case Brazil_2:
			str = "915~928MHz";
			break;
		default:
			str = "902~928MHz";
			break;
		}
		return str;
	}

	// Get Region Code, America, Taiwan, ......
	public int getRegionCode() {
		return retriveReaderInfo(5);
	}

	// Get frequency range value
	public String getRegionFreq() {
		return getRegionFrequenyRange(RegionCountryCode
				.getRegionCountryCode(getRegionCode()));
	}

	// Get region code name
	public String getRegionName() {
		// Singapore__Thailand__Hong_Kong becomes "Singapore,Thailand,Hong Kong"; double
		// underscores must be replaced before single ones.
		return (RegionCountryCode.getRegionCountryCode(getRegionCode()))
				.toString().replace("__", ",").replace('_', ' ');
	}

	public int getFrequencyIndexNumber() {
		return retriveReaderInfo(6);
	}

	public boolean getFrequencyHoppingStatus() {
		if ((retriveReaderInfo(7)) != 0)
			return true;
		else
			return false;
	}

	public int getSensitivity_ISO18K6B() {
		return retriveReaderInfo(8);
	}

	/**
	 * Sensitivity bytes sit at 8, 12, 14, 16 and 20 of the reader status; this setter writes the
	 * ISO 18000-6B one and is skipped for SerialProtocol_II.
	 */
	public void setbyteSensitivity_ISO18K6B(byte value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setSensitivity(TagProtocol.ISO_18000_6B,
				value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getSensitivity_EPC_C0() {
		return retriveReaderInfo(12);
	}

	public void setSensitivity_EPC_C0(byte value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setSensitivity(TagProtocol.EPC_C0, value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getSensitivity_EPC_C1() {
		return retriveReaderInfo(16);
	}

	public void setSensitivity_EPC_C1(byte value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setSensitivity(TagProtocol.EPC_C1, value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getSensitivity_EPC_C1G2() {
		return retriveReaderInfo(20);
	}

	public void setSensitivity_EPC_C1G2(byte value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;
		ErrorCode ec = mCommand.setSensitivity(TagProtocol.EPC_C1G2, value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public int getSensitivity_EM() {
		return retriveReaderInfo(14);
	}

	public int getRFPowerLevel() {
		return retriveReaderInfo(18);
	}

	public void setRFPowerLevel(byte value) {
		// Unlike the other setters, marks both caches dirty, so antenna reads are refreshed as
		// well.
		ErrorCode ec = mCommand.setRFPowerLevel(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
			mDirtyAntennaStatus = true;
		}
	}

	public int getWriteRFPowerLevel() {
		return retriveReaderInfo(19);
	}

	public void setWriteRFPowerLevel(byte value) {
		ErrorCode ec = mCommand.setWriteRFPowerLevel(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	/**
	 * Byte 22 packs switches: 0x01 output delay, 0x02 pulse shaping, 0x04 antenna switch, 0x08
	 * antenna source, 0x40 Tx/Rx swapping, 0x80 debug message.
	 */
	public boolean getOutputDelay() {
		if ((retriveReaderInfo(22) & 0x01) != 0)
			return true;
		else
			return false;
	}

	public void setOutputDelay(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setOutputDelay(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public boolean getPulseShaping() {
		if ((retriveReaderInfo(22) & 0x02) != 0)
			return true;
		else
			return false;
	}

	public void setPulseShaping(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setPulseShaping(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public boolean getAntennaSwitch() {
		if ((retriveReaderInfo(22) & 0x04) != 0)
			return true;
		else
			return false;
	}

	public void setAntennaSwitch(boolean value) {
		// Runs for every command set, unlike most of the setters around it.
		ErrorCode ec = mCommand.setAntennaSwitch(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public boolean getAntennaSource() {
		if ((retriveReaderInfo(22) & 0x08) != 0)
			return true;
		else
			return false;
	}

	public void setAntennaSource(boolean value) {
		ErrorCode ec = mCommand.setAntennaSource(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public boolean getDebugMessage() {
		if ((retriveReaderInfo(22) & 0x80) != 0)
			return true;
		else
			return false;
	}

	public void setDebugMessage(boolean value) {
		if (mCommand.getCommandSet() == MPRCommandSet.SerialProtocol_II)
			return;

		ErrorCode ec = mCommand.setDebugMessage(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	public boolean getTxRxSwapping() {
		if ((retriveReaderInfo(22) & 0x40) != 0)
			return true;
		else
			return false;
	}

	public void setTxRxSwapping(boolean value) {
		// Unlike the other guarded setters, this runs only for MPR_3014.
		if (mCommand.getCommandSet() != MPRCommandSet.MPR_3014)
			return;

		ErrorCode ec = mCommand.setTxRxSwapping(value);
		if (ec == ErrorCode.NoError) {
			mDirtyReaderStatus = true;
		}
	}

	// multiple antenna ports
	public int getCurrentAntenna() {
		// Falls back to antenna 1 for other command sets and when byte 4 is 0, including after a
		// failed read left a zero array; the second call reuses the cache.
		if (mCommand.getCommandSet() == MPRCommandSet.MPR_3014
				&& retriveAntennaInfo(4) > 0)
			return retriveAntennaInfo(4);
		else
			return 1;
	}

	public void setCurrentAntenna(byte value) {
		// Marks only the antenna cache dirty, leaving reader status cached.
		ErrorCode ec = mCommand.antennaSelect(value);
		if (ec == ErrorCode.NoError) {
			mDirtyAntennaStatus = true;
		}
	}

	/**
	 * Same fallback as getCurrentAntenna, using antenna-status byte 5.
	 */
	public int getAntennaCount() {
		if (mCommand.getCommandSet() == MPRCommandSet.MPR_3014
				&& retriveAntennaInfo(5) > 0)
			return retriveAntennaInfo(5);
		else
			return 1;
	}

	public void setAntennaCount(byte value) {
		ErrorCode ec = mCommand.antennaConfigure(value);
		if (ec == ErrorCode.NoError) {
			mDirtyAntennaStatus = true;
		}
	}

	/**
	 * Copies antenna-status bytes 6 to 13 into eight entries; the index-0 call only makes sure the
	 * cache is current first.
	 */
	public byte[] getAntennaSwitchRates() {
		byte[] arry = new byte[8];
		// refreshes the cached antenna info if needed
		retriveAntennaInfo(0);
		for (int i = 0; i < arry.length; i++)
			arry[i] = mAntennaInfoRcsp[i + 6];
		return arry;
	}

	public void setAntennaSwitchRates(byte[] value) {
		// Arrays not exactly 8 long are dropped without a command or error.
		if (value.length == 8) {
			ErrorCode ec = mCommand.setAntennaSwitchRate(value);
			if (ec == ErrorCode.NoError) {
				mDirtyAntennaStatus = true;
			}
		}
	}

	/**
	 * Antenna-status byte 14, between the switch-rate and RF-power blocks.
	 */
	public int getAntennaStatus() {
		return retriveAntennaInfo(14);
	}

	/**
	 * Copies antenna-status bytes 15 to 22 after refreshing the cache if needed.
	 */
	public byte[] getAntennaRFPower() {
		byte[] arry = new byte[8];
		// refreshes the cached antenna info if needed
		retriveAntennaInfo(0);
		for (int i = 0; i < arry.length; i++)
			arry[i] = mAntennaInfoRcsp[i + 15];
		return arry;
	}

	public void setAntennaRFPower(byte[] value) {
		if (value.length == 8) {
			ErrorCode ec = mCommand.setAntennaPowerLevel(value);
			if (ec == ErrorCode.NoError) {
				mDirtyAntennaStatus = true;
			}
		}
	}

	/**
	 * Both flags start true so the first status getter reads from the device; the 25-byte zero
	 * arrays make getters return 0 until then.
	 */
	public MprSystemStatus(MprCommands commander) {
		mCommand = commander;
		mIChipVersion = "";
		mQChipVersion = "";
		mReaderInfoRcsp = new byte[25];
		mAntennaInfoRcsp = new byte[25];
		mDirtyReaderStatus = true;
		mDirtyAntennaStatus = true;
	}

	/**
	 * Reads the device only while dirty and connected. On success the cache takes the MprCmd.RCSP
	 * reply and the flag clears; on failure it becomes 25 zero bytes and the flag stays set so the
	 * next call retries. While disconnected the old cache is returned as is, as an unsigned 0 to
	 * 255 value.
	 */
	private int retriveReaderInfo(int index) {

		if (mDirtyReaderStatus && mCommand.isConnected()) {

			if (mCommand.getReaderStatus() == ErrorCode.NoError) {
				// The cached array is the reply's own buffer: every read puts a new array in RCSP,
				// so later commands leave it as it is.
				mReaderInfoRcsp = MprCmd.RCSP;
				mDirtyReaderStatus = false;
			} else
				mReaderInfoRcsp = new byte[25];
		}
		return mReaderInfoRcsp[index] & 0xFF;
	}

	/**
	 * Same scheme for antenna status, but only for MPR_3014; other sets keep the initial zero
	 * array, so antenna getters fall back to their defaults.
	 */
	private int retriveAntennaInfo(int index) {

		if (mDirtyAntennaStatus && mCommand.isConnected()
				&& mCommand.getCommandSet() == MPRCommandSet.MPR_3014) {

			if (mCommand.getAntennaStatus() == ErrorCode.NoError) {
				// As for the reader status, later commands leave this reply's buffer as it is.
				mAntennaInfoRcsp = MprCmd.RCSP;
				mDirtyAntennaStatus = false;
			} else
				mAntennaInfoRcsp = new byte[25];
		}
		return mAntennaInfoRcsp[index] & 0xFF;
	}

	/**
	 * Unsigned decimal values each followed by a space: {0x0A, 0xFF} gives "10 255 ".
	 */
	private String getByteArrayAsString(byte[] byteArray) {
		StringBuffer buffer = new StringBuffer();
		int i;
		for (i = 0; i < byteArray.length; i++) {
			buffer.append((byteArray[i] & 0xFF) + " ");
		}
		return buffer.toString();
	}

	/**
	 * Hex without zero padding, uppercased, each followed by a space: {0x0A, 0xFF} gives "A FF ".
	 */
	private String getByteArrayAsHexString(byte[] byteArray) {
		StringBuffer buffer = new StringBuffer();
		int i;
		for (i = 0; i < byteArray.length; i++) {
			buffer.append((Integer.toHexString(byteArray[i] & 0xFF) + " ")
					.toUpperCase());
		}
		return buffer.toString();
	}
}
