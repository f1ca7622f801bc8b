// Stand-in for the UHF RFID reader device that the sybemex library drives; it is not the device.
// It speaks the reader's wire protocol as the library's code implies it, on 127.0.0.1: the command
// port (4000) and the I/O port (4001). What it keeps is plain state: the reader status, the antenna
// status, the I/O pins, and the tags in its field with their memory.
//
//   java stubs/ReaderStandIn.java [--port N] [--io-port N] [--firmware TEXT] [--temperature C]
//        [--region CODE] [--ichip TEXT] [--qchip TEXT] [--tag EPCHEX]... [--iso IDHEX]...
//
// The firmware text picks the command set as the library does (MPR_2010, MPR_3014 or
// SerialProtocol_II). --tag puts a C1G2 tag in the field, --iso an ISO 18000-6B tag (8-byte ID).
// A temperature of 70 C or more ends every tag stream with a TemperatureWarning status frame.
// It prints "listening" once both ports are open.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderStandIn {

	private static final int C1G2 = 0x20, ISO = 0x11, MULTI = 0x14, FAIL = 0x10;
	private static final int MPR_2010 = 0, MPR_3014 = 1, SERIAL_II = 2;
	private static final int[] C1G2_COMMANDS = { 0x03, 0x05, 0x06, 0x0D, 0x0F, 0x15, 0x1D, 0x1F, 0x25, 0x2F, 0x35, 0x55, 0x5F, 0x6D, 0x6F };

	private String mFirmware = "Firmware Ver5.20";
	private int mCommandSet;
	private int mTemperature = 315; // tenths of a degree
	private String mIChip = "1.0.2", mQChip = "1.0.3";
	// Reader and antenna status, indexed by their offsets in the 25-byte status frames.
	private final int[] mStatus = new int[23];
	private final int[] mAntenna = new int[23];
	private final List<Tag> mField = new ArrayList<>();
	private int mOutputs; // I/O pins switched on, bit 0 = pin 0

	/** A tag in the field: a C1G2 tag's four memory banks, or an ISO 18000-6B tag's ID and bytes. */
	static class Tag {
		final int mType;
		byte[] mId;
		// C1G2 banks: reserved (kill code, access code), EPC (CRC, PC, EPC), TID, user memory
		final byte[][] mBanks = new byte[4][];
		// C1G2 lock state by memory location (kill code, access code, EPC, TID, user data)
		final boolean[] mLocked = new boolean[5], mPermanent = new boolean[5];
		byte[] mMemory;
		boolean[] mLockedBytes;

		Tag(int type, byte[] id) {
			mType = type;
			if (type == ISO) {
				mId = id;
				mMemory = new byte[256];
				mLockedBytes = new boolean[256];
			} else {
				mBanks[0] = new byte[8];
				int serial = crc16(id, 0, id.length);
				mBanks[2] = new byte[] { (byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0, 0, (byte) (serial >> 8), (byte) serial };
				mBanks[3] = new byte[1024];
				setEpc(id);
			}
		}

		void setEpc(byte[] epc) {
			byte[] bank = new byte[4 + epc.length];
			bank[2] = (byte) ((epc.length / 2) << 3); // PC: EPC length in words
			System.arraycopy(epc, 0, bank, 4, epc.length);
			mBanks[1] = bank;
			epcChanged();
		}

		/** Takes the EPC back out of the EPC bank, with the PC and stored CRC brought up to date. */
		void epcChanged() {
			byte[] bank = mBanks[1];
			mId = Arrays.copyOfRange(bank, 4, bank.length);
			bank[2] = (byte) ((mId.length / 2) << 3);
			int crc = crc16(bank, 2, bank.length - 2) ^ 0xFFFF;
			bank[0] = (byte) (crc >> 8);
			bank[1] = (byte) crc;
		}

		/** The memory location (lock unit) that a word of a bank belongs to. */
		static int location(int bank, int word) {
			return bank == 0 ? (word < 2 ? 0 : 1) : bank + 1;
		}

		/** The kill code (offset 0) or the access code (offset 4) of the reserved bank. */
		int code(int offset) {
			return code(mBanks[0], offset);
		}

		static int code(byte[] b, int offset) {
			return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
		}
	}

	public static void main(String[] args) throws Exception {
		ReaderStandIn reader = new ReaderStandIn();
		int port = 4000, ioPort = 4001;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--port": port = Integer.parseInt(value); break;
			case "--io-port": ioPort = Integer.parseInt(value); break;
			case "--firmware": reader.mFirmware = value; break;
			case "--temperature": reader.mTemperature = (int) Math.round(Double.parseDouble(value) * 10); break;
			case "--region": reader.mStatus[5] = Integer.parseInt(value); break;
			case "--ichip": reader.mIChip = value; break;
			case "--qchip": reader.mQChip = value; break;
			case "--tag": reader.mField.add(new Tag(C1G2, hex(value))); break;
			case "--iso": reader.mField.add(new Tag(ISO, hex(value))); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		reader.start(port, ioPort);
	}

	private void start(int port, int ioPort) throws IOException {
		String fw = mFirmware;
		mCommandSet = fw.startsWith("Firmware Ver5.x2Ga") ? MPR_2010
				: fw.startsWith("Firmware Ver5") || fw.startsWith("Firmware Ver6") ? MPR_3014
				: fw.startsWith("Firmware Ver") ? MPR_2010 : SERIAL_II;
		mStatus[3] = 1;       // RF power on
		mStatus[4] = 0x20;    // data rates: C1G2 fast
		mStatus[7] = 1;       // frequency hopping
		mStatus[18] = 20;     // RF power level
		mStatus[19] = 20;     // write RF power level
		mAntenna[4] = 1;      // current antenna
		setAntennaCount(1);
		Arrays.fill(mAntenna, 15, 23, 20);
		ServerSocket commands = listen(port), io = listen(ioPort);
		System.out.println("listening on 127.0.0.1:" + port + " and :" + ioPort + " as " + fw);
		new Thread(() -> accept(io, true)).start();
		accept(commands, false);
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return server;
	}

	private void accept(ServerSocket server, boolean io) {
		while (true) {
			try {
				Socket s = server.accept();
				Link link = new Link(s);
				new Thread(() -> {
					try {
						if (io)
							link.serveIo();
						else
							link.serve();
					} catch (IOException e) {
						// the host closed the link
					} finally {
						link.stopStream();
						try { s.close(); } catch (IOException e) { }
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One host connection: it reads frames, answers them, and runs tag streams and flashes. */
	class Link {
		private final DataInputStream mIn;
		private final OutputStream mOut;
		private volatile boolean mStreaming;
		private Thread mStream;
		private int[] mStreamRequest; // type, command and timeout of a tag stream to start after the ack

		Link(Socket s) throws IOException {
			mIn = new DataInputStream(s.getInputStream());
			mOut = s.getOutputStream();
		}

		synchronized void send(byte[] bytes) throws IOException {
			mOut.write(bytes);
			mOut.flush();
		}

		/** Reads one host frame; null for a stop byte. A frame with a wrong CRC comes back as an empty array. */
		private byte[] readFrame() throws IOException {
			int len = mIn.readUnsignedByte();
			if (len == 0)
				return null;
			byte[] f = new byte[len];
			f[0] = (byte) len;
			mIn.readFully(f, 1, len - 1);
			if (len < 5 || !invertedCrcOk(f, len - 2))
				return new byte[0];
			return f;
		}

		void serve() throws IOException {
			send(greeting());
			while (true) {
				byte[] f = readFrame();
				if (f == null) {
					stopStream();
					send(new byte[] { 0 });
					continue;
				}
				stopStream();
				mStreamRequest = null;
				ByteArrayOutputStream reply = null;
				try {
					if (f.length > 0)
						reply = answer(f[1] & 0xFF, f[2] & 0xFF, Arrays.copyOfRange(f, 3, f.length - 2));
				} catch (RuntimeException e) {
					reply = null; // a frame too short for its command
				}
				send(reply == null ? new byte[] { (byte) 0xFF } : reply.toByteArray());
				if (reply != null && mStreamRequest != null)
					startStream(mStreamRequest[0], mStreamRequest[1], mStreamRequest[2]);
			}
		}

		/** The reply after the ack byte 0x00 (included), or null for a command error. */
		private ByteArrayOutputStream answer(int type, int cmd, byte[] data) throws IOException {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(0);
			synchronized (ReaderStandIn.this) {
				if (type == 0)
					return readerCommand(cmd, data, reply);
				if (isStream(type, cmd))
					mStreamRequest = new int[] { type, cmd, cmd == 0x1E || cmd == 0x2E || cmd == 0x01 ? data[0] & 0xFF : 0 };
				else if (cmd == 0x00 || cmd == 0x10) {
					Tag tag = first(type);
					if (tag != null)
						reply.write(tagFrame(tag, cmd));
				} else if (cmd == 0x07 && data.length == 2)
					setSensitivity(type, data[1] & 0xFF);
				else if (type == C1G2)
					return c1g2Command(cmd, data, reply);
				else if (type == ISO)
					return isoCommand(cmd, data, reply);
				else
					return null;
			}
			return reply;
		}

		private boolean isStream(int type, int cmd) {
			if (type == MULTI)
				return cmd == 0x01;
			return cmd == 0x1E || (type == C1G2 || type == ISO) && cmd == 0x11 || type == C1G2 && (cmd == 0x2E || cmd == 0x4E);
		}

		/** Sends a tag frame for each tag of the type in the field, over and over, until a stop or the timeout (in 100 ms). */
		private void startStream(int type, int cmd, int timeOut) {
			mStreaming = true;
			long end = timeOut == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeOut * 100L;
			mStream = new Thread(() -> {
				try {
					while (mStreaming) {
						ByteArrayOutputStream round = new ByteArrayOutputStream();
						synchronized (ReaderStandIn.this) {
							for (Tag tag : mField)
								if (type == MULTI || tag.mType == type)
									round.write(tagFrame(tag, cmd));
						}
						if (mTemperature >= 700)
							round.write(frame(0xFF, 0xFF, new byte[] { 0x70 }));
						send(round.toByteArray());
						if (mTemperature >= 700)
							return;
						Thread.sleep(50);
						if (System.currentTimeMillis() >= end) {
							send(new byte[] { 0 });
							return;
						}
					}
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
			});
			mStream.start();
		}

		void stopStream() {
			mStreaming = false;
			try {
				if (mStream != null)
					mStream.join();
			} catch (InterruptedException e) {
			}
			mStream = null;
		}

		void serveIo() throws IOException {
			while (true) {
				byte[] f = readFrame();
				if (f == null)
					continue;
				int cmd = f.length > 0 ? f[2] & 0xFF : -1;
				if ((cmd == 0x00 || cmd == 0x01) && f.length != 6 || cmd == 0x02 && f.length != 9)
					cmd = -1;
				int pin = f.length > 5 ? f[3] & 0x03 : 0;
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write(0);
				synchronized (ReaderStandIn.this) {
					if (cmd == 0x00 || cmd == 0x01)
						setPin(pin, cmd == 0x00, reply);
					else if (cmd == 0x03)
						for (int p = 0; p < 4; p++)
							reply.write(inputEvent(p));
					else if (cmd != 0x02)
						reply = null;
				}
				if (reply != null)
					reply.write(frame(0xFF, 0xFF, new byte[] { 0 }));
				send(reply == null ? new byte[] { (byte) 0xFF } : reply.toByteArray());
				if (cmd == 0x02)
					flash(pin, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF);
			}
		}

		/** Flashes an output (on and off times in 100 ms) and puts it back as it was; its input follows. */
		private void flash(int pin, int onTime, int offTime, int count) {
			new Thread(() -> {
				try {
					boolean was = (mOutputs & (1 << pin)) != 0;
					for (int i = 0; i < count; i++) {
						sendPin(pin, true);
						Thread.sleep(onTime * 100L);
						sendPin(pin, false);
						Thread.sleep(offTime * 100L);
					}
					sendPin(pin, was);
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
			}).start();
		}

		private void sendPin(int pin, boolean on) throws IOException {
			ByteArrayOutputStream events = new ByteArrayOutputStream();
			synchronized (ReaderStandIn.this) {
				setPin(pin, on, events);
			}
			send(events.toByteArray());
		}
	}

	/** Each output drives the input of the same pin, which reads low while the output is on. */
	private void setPin(int pin, boolean on, ByteArrayOutputStream events) throws IOException {
		int before = mOutputs;
		mOutputs = on ? mOutputs | (1 << pin) : mOutputs & ~(1 << pin);
		if (before != mOutputs)
			events.write(inputEvent(pin));
	}

	private byte[] inputEvent(int pin) {
		return frame(0xFF, pin, new byte[] { (byte) ((mOutputs & (1 << pin)) != 0 ? 0 : 1) });
	}

	private byte[] greeting() {
		String text = "Welcome to the RFID reader stand-in, " + mFirmware + "\r\n";
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), Math.min(64, text.length()));
	}

	private ByteArrayOutputStream readerCommand(int cmd, byte[] data, ByteArrayOutputStream reply) throws IOException {
		int value = data.length > 0 ? data[0] & 0xFF : 0;
		switch (cmd) {
		case 0x00: reply.write(frame(0, cmd, mFirmware.getBytes(StandardCharsets.UTF_8))); break;
		case 0x01: reply.write(frame(0, cmd, new byte[] { (byte) (mTemperature >> 8), (byte) mTemperature })); break;
		case 0x05: mStatus[3] = 1; break;
		case 0x06: mStatus[3] = 0; break;
		case 0x08: reply.write(frame(0, cmd, (" " + fit(mIChip) + " " + fit(mQChip)).getBytes(StandardCharsets.UTF_8))); break;
		case 0x0B: reply.write(frame(0, cmd, status(mStatus))); break;
		case 0x0D: mAntenna[4] = data.length > 0 ? value : 1; break;
		case 0x0E:
			if (mCommandSet == MPR_3014)
				reply.write(frame(0, cmd, status(mAntenna)));
			else
				mAntenna[4] = 2;
			break;
		case 0x0F: case 0x52: setFlag(0x04, value); break;
		case 0x12:
			mStatus[18] = value;
			Arrays.fill(mAntenna, 15, 23, value);
			break;
		case 0x13: case 0x18: case 0x33: break; // portal IDs filter, baud rate, class-1 chip: nothing reads them back
		case 0x16: mStatus[4] = value; break;
		case 0x1D:
			if (data.length != 2 && data.length != 8)
				return null;
			for (int i = 0; i < data.length; i++)
				mAntenna[6 + i] = data[i] & 0xFF;
			break;
		case 0x32: mStatus[19] = value; break;
		case 0x50: setFlag(0x01, value); break;
		case 0x51: setFlag(0x02, value); break;
		case 0x53: setFlag(0x08, value); break;
		case 0x56: setFlag(0x40, value); break;
		case 0x57: setFlag(0x80, value); break;
		case 0x62:
			if (data.length != 8)
				return null;
			for (int i = 0; i < 8; i++)
				mAntenna[15 + i] = data[i] & 0xFF;
			break;
		case 0x80: reply.write(greeting()); break;
		case 0x88:
			setAntennaCount(value);
			reply.write(frame(0, cmd, status(mAntenna)));
			break;
		default: return null;
		}
		return reply;
	}

	private static String fit(String version) {
		return String.format("%-5.5s", version);
	}

	private void setFlag(int bit, int on) {
		mStatus[22] = on != 0 ? mStatus[22] | bit : mStatus[22] & ~bit;
	}

	private void setAntennaCount(int count) {
		mAntenna[5] = count;
		mAntenna[14] = (1 << count) - 1; // antenna status: a bit for each antenna connected
	}

	private void setSensitivity(int type, int level) {
		int offset = type == ISO ? 8 : type == 0x17 ? 12 : type == 0x15 ? 14 : type == 0x16 ? 16 : type == C1G2 ? 20 : 0;
		if (offset > 0)
			mStatus[offset] = level;
	}

	private static byte[] status(int[] values) {
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) values[i + 3];
		return data;
	}

	private Tag first(int type) {
		for (Tag tag : mField)
			if (tag.mType == type)
				return tag;
		return null;
	}

	private Tag iso(byte[] data, int offset) {
		byte[] id = Arrays.copyOfRange(data, offset, offset + 8);
		for (Tag tag : mField)
			if (tag.mType == ISO && Arrays.equals(tag.mId, id))
				return tag;
		return null;
	}

	/** A tag's ID frame: C1G2 sends PC, EPC and its CRC; the antenna byte follows while antenna source is on. */
	private byte[] tagFrame(Tag tag, int cmd) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (tag.mType == C1G2) {
			byte[] bank = tag.mBanks[1];
			data.write(bank, 2, bank.length - 2);
			data.write(bank, 0, 2);
		} else
			data.write(tag.mId, 0, tag.mId.length);
		if ((mStatus[22] & 0x08) != 0)
			data.write(mAntenna[4]);
		return frame(tag.mType, cmd, data.toByteArray());
	}

	private ByteArrayOutputStream c1g2Command(int cmd, byte[] data, ByteArrayOutputStream reply) throws IOException {
		Tag tag = first(C1G2);
		if (Arrays.binarySearch(C1G2_COMMANDS, cmd) < 0)
			return null;
		if (tag == null) {
			reply.write(frame(0xFF, 0xFF, new byte[] { FAIL }));
			return reply;
		}
		boolean done = true;
		switch (cmd) {
		case 0x0D: // read a whole bank; the EPC bank answers its EPC bytes as they are
			int bank = data[0] & 0x03;
			if (bank == 1)
				reply.write(frame(C1G2, cmd, tag.mId));
			else
				done = readWords(tag, cmd, bank, 0, tag.mBanks[bank].length / 2, reply);
			break;
		case 0x1D: done = readWords(tag, cmd, data[0] & 0x03, data[1] & 0xFF, data[2] & 0xFF, reply); break;
		case 0x6D: done = readWords(tag, cmd, data[0] & 0x03, ((data[1] & 0xFF) << 8) | (data[2] & 0xFF), data[3] & 0xFF, reply); break;
		case 0x03:
			done = !tag.mLocked[2] && (data.length == 9 || data.length == 13);
			if (done)
				tag.setEpc(Arrays.copyOf(data, data.length - 1));
			break;
		case 0x5F: done = writeWords(tag, data[0] & 0x03, data[1] & 0xFF, data[2] & 0xFF, data, 3); break;
		case 0x6F: done = writeWords(tag, data[0] & 0x03, ((data[1] & 0xFF) << 8) | (data[2] & 0xFF), data[3] & 0xFF, data, 4); break;
		case 0x0F: done = writeWords(tag, 3, data[0] & 0xFF, (data.length - 2) / 2, data, 1); break;
		case 0x1F: done = writeWords(tag, 0, 0, 2, data, 0); break;
		case 0x2F: done = writeWords(tag, 0, 2, 2, data, 0); break;
		case 0x06: // kill
			done = Tag.code(data, 0) == tag.code(0);
			if (done)
				mField.remove(tag);
			break;
		case 0x05: case 0x15: // lock and unlock ID
			done = lock(tag, Tag.code(data, 0), 2, cmd == 0x05, false);
			break;
		case 0x25: case 0x35: case 0x55: // lock, unlock and permanently lock memory
			done = data[4] >= 0 && data[4] < 5 && lock(tag, Tag.code(data, 0), data[4], cmd != 0x35, cmd == 0x55);
			break;
		default:
			break;
		}
		if (cmd != 0x0D && cmd != 0x1D && cmd != 0x6D || !done)
			reply.write(frame(0xFF, 0xFF, new byte[] { (byte) (done ? 0 : FAIL) }));
		return reply;
	}

	/**
	 * Answers the tag's raw reply to a read: a header bit 0, the words, a handle and a CRC, each
	 * following the one before it without a gap, so the whole is shifted one bit to the right.
	 */
	private boolean readWords(Tag tag, int cmd, int bank, int address, int count, ByteArrayOutputStream reply) throws IOException {
		byte[] memory = tag.mBanks[bank];
		if (count == 0 || (address + count) * 2 > memory.length || 2 * count + 10 > 255)
			return false;
		byte[] raw = Arrays.copyOfRange(memory, address * 2, address * 2 + count * 2 + 4);
		int handle = tag.code(4) ^ 0x5A5A;
		raw[raw.length - 4] = (byte) (handle >> 8);
		raw[raw.length - 3] = (byte) handle;
		int crc = crc16(raw, 0, raw.length - 2) ^ 0xFFFF;
		raw[raw.length - 2] = (byte) (crc >> 8);
		raw[raw.length - 1] = (byte) crc;
		byte[] shifted = new byte[raw.length + 1];
		for (int i = 0; i < raw.length; i++) {
			shifted[i] |= (raw[i] & 0xFF) >> 1;
			shifted[i + 1] = (byte) (raw[i] << 7);
		}
		reply.write(frame(C1G2, cmd, shifted));
		return true;
	}

	private boolean writeWords(Tag tag, int bank, int address, int count, byte[] data, int offset) {
		byte[] memory = tag.mBanks[bank];
		if (count == 0 || (address + count) * 2 > memory.length || offset + count * 2 > data.length)
			return false;
		for (int word = address; word < address + count; word++)
			if (tag.mLocked[Tag.location(bank, word)])
				return false;
		System.arraycopy(data, offset, memory, address * 2, count * 2);
		if (bank == 1)
			tag.epcChanged();
		return true;
	}

	private static boolean lock(Tag tag, int accessCode, int location, boolean lock, boolean permanent) {
		if (accessCode != tag.code(4) || tag.mPermanent[location])
			return false;
		tag.mLocked[location] = lock;
		tag.mPermanent[location] = permanent;
		return true;
	}

	private ByteArrayOutputStream isoCommand(int cmd, byte[] data, ByteArrayOutputStream reply) throws IOException {
		boolean done;
		Tag tag;
		switch (cmd) {
		case 0x0D: // read 8 bytes: 0x0C, ID, address, tag CRC
			tag = data.length == 12 && invertedCrcOk(data, 10) ? iso(data, 1) : null;
			int address = data[9] & 0xFF;
			if (tag != null && address + 8 <= 256) {
				byte[] block = Arrays.copyOfRange(tag.mMemory, address, address + 10);
				int crc = crc16(block, 0, 8) ^ 0xFFFF;
				block[8] = (byte) (crc >> 8);
				block[9] = (byte) crc;
				reply.write(frame(ISO, cmd, block));
				return reply;
			}
			done = false;
			break;
		case 0x0F: // write a byte: 0x0D, ID, address, byte, tag CRC
			tag = data.length == 13 && invertedCrcOk(data, 11) ? iso(data, 1) : null;
			done = tag != null && writeBytes(tag, data[9] & 0xFF, data, 10, 1);
			break;
		case 0x1F: // write a block to the first ISO tag: 8 bytes, address, tries
			tag = first(ISO);
			done = tag != null && writeBytes(tag, data[8] & 0xFF, data, 0, 8);
			break;
		case 0x05: case 0x15: // lock a byte, lock the 8-byte block: ID, address
			tag = iso(data, 0);
			int at = data[8] & 0xFF;
			done = tag != null && at + (cmd == 0x05 ? 1 : 8) <= 256;
			if (done)
				Arrays.fill(tag.mLockedBytes, at, at + (cmd == 0x05 ? 1 : 8), true);
			break;
		default:
			return null;
		}
		reply.write(frame(0xFF, 0xFF, new byte[] { (byte) (done ? 0 : FAIL) }));
		return reply;
	}

	/** Whether the two bytes after len bytes hold their inverted CRC, as the host sends frames and tag CRCs. */
	private static boolean invertedCrcOk(byte[] data, int len) {
		return (crc16(data, 0, len) ^ 0xFFFF) == (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF));
	}

	private static boolean writeBytes(Tag tag, int address, byte[] data, int offset, int count) {
		if (address + count > 256)
			return false;
		for (int i = address; i < address + count; i++)
			if (tag.mLockedBytes[i])
				return false;
		System.arraycopy(data, offset, tag.mMemory, address, count);
		return true;
	}

	/** A reader-to-host frame: length, type, command, data, and a CRC that is not inverted. */
	private static byte[] frame(int type, int cmd, byte[] data) {
		byte[] f = new byte[data.length + 5];
		f[0] = (byte) f.length;
		f[1] = (byte) type;
		f[2] = (byte) cmd;
		System.arraycopy(data, 0, f, 3, data.length);
		int crc = crc16(f, 0, f.length - 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		return f;
	}

	/** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, high bit first. */
	static int crc16(byte[] bytes, int offset, int count) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + count; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
