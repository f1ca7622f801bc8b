/*
 * Tests tag inventory, single-ID reads, and C1G2 and ISO 18000-6B memory reads, writes and locks
 * against a StandIn reader with tags in its field. The StandIn keeps the tag memory and lock state
 * and answers tag streams with a frame for each matching tag every 50 ms. One test covers a status
 * code that ends a scan, and another covers a command the command set refuses, which is never
 * sent.
 */
package sybemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import sybemex.MprCommands.EPCMemBankID;
import sybemex.MprCommands.EPCMemLocation;
import sybemex.MprCommands.ErrorCode;
import sybemex.MprCommands.TagProtocol;
import sybemex.MprManager.InventoryCommand;

public class TagTest {
	/**
	 * The two EPCs differ only in their last byte, so each tag gets its own key in the tag table.
	 */
	private static final String EPC_1 = "300833B2DDD9014000000001", EPC_2 = "300833B2DDD9014000000002";
	private static final String ISO_ID = "E004010012345678";
	private static final String[] FIELD = { "--tag", EPC_1, "--tag", EPC_2, "--iso", ISO_ID };
	/**
	 * The same byte goes with every tag write and lock command in these tests.
	 */
	private static final byte TRIES = 10;

	/**
	 * Polls for up to 5 s (50 × 100 ms) until the table holds at least the given number of keys,
	 * and returns either way.
	 */
	private static void waitForTags(MprManager manager, int keys) throws InterruptedException {
		for (int i = 0; i < 50 && manager.getTagTable().size() < keys; i++)
			Thread.sleep(100);
	}

	/**
	 * Takes two hex digits per byte; a trailing odd digit is dropped, and "" gives an empty array.
	 */
	private static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	@Test
	public void inventoryCountsEachTagUntilStopped() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			assertTrue(manager.inventory(TagProtocol.EPC_C1G2));
			// The StandIn resends both tags every 50 ms, so 1.5 s counts each of them many times.
			Thread.sleep(1500);
			assertTrue(manager.isInventoring());
			assertTrue(manager.getInstantReadingRate() > 0);
			manager.stop();
			assertFalse(manager.isInventoring());
			Hashtable tags = manager.getTagTableClone();
			assertEquals(2, tags.size());
			assertTrue((Integer) tags.get(EPC_1) > 1 && (Integer) tags.get(EPC_2) > 1);
			// The total is expected to be at least the sum of the two per-tag counts.
			assertTrue(manager.getTotalTagCount() >= (Integer) tags.get(EPC_1) + (Integer) tags.get(EPC_2));
			// getTagTableNClear is expected to return the same contents as the clone and leave the
			// table empty.
			assertEquals(tags, manager.getTagTableNClear());
			assertTrue(manager.getTagTable().isEmpty());

			// a scan started by the command alone is stopped by stopGetAck
			assertEquals(ErrorCode.NoError, manager.getCommand().portalIDs(TagProtocol.EPC_C1G2, (byte) 0, (byte) 0));
			Thread.sleep(500);
			assertEquals(ErrorCode.NoError, manager.getCommand().stopGetAck());
			// A temperature command answered after the stop shows the link is back to plain
			// command replies.
			assertEquals(ErrorCode.NoError, manager.getCommand().getTemperature());
			manager.close();
		}
	}

	@Test
	public void inventoryFormsGiveTheirKeys() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			// With a space separator and the protocol shown, a key reads "C1G2-" followed by the
			// EPC bytes spaced apart.
			manager.setByteSeparator(" ");
			manager.setShowProtocol(true);
			manager.setPowerSaveMode(true);
			assertTrue(manager.inventory(TagProtocol.EPC_C1G2));
			assertTrue(manager.getPowerSaveMode()); // the duty-cycle command was taken
			waitForTags(manager, 2);
			manager.stop();
			// The key holds only the EPC; the PC and CRC that the StandIn sends around it are not
			// part of it.
			assertTrue(manager.getTagTable().containsKey("C1G2-30 08 33 B2 DD D9 01 40 00 00 00 02"));

			assertTrue(manager.inventory(TagProtocol.ISO_18000_6B, (byte) 0, (byte) 0, InventoryCommand.ReadSingleTagID));
			waitForTags(manager, 1);
			manager.stop();
			assertEquals(1, manager.getTagTable().size());
			assertTrue(manager.getTagTable().containsKey("ISO6B-E0 04 01 00 12 34 56 78"));

			// With antenna source on, the StandIn appends the current antenna, 1 by default, after
			// each ID. The expected key is therefore EPC_1 + "01".
			manager.getSystemStatus().setAntennaSource(true);
			manager.setByteSeparator("");
			manager.setShowProtocol(false);
			assertTrue(manager.inventory(TagProtocol.EPC_C1G2, (byte) 0, (byte) 0, InventoryCommand.ProtalIDs_2E));
			waitForTags(manager, 2);
			manager.stop();
			assertTrue(manager.getTagTable().containsKey(EPC_1 + "01"));
			manager.close();
		}
	}

	@Test
	public void readsOneTagId() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			// readOneTagID returns the first C1G2 tag in the field; the appended antenna byte is
			// expected not to become part of the ID.
			assertEquals(EPC_1, manager.readOneTagID(TagProtocol.EPC_C1G2, 5));
			manager.getSystemStatus().setAntennaSource(true);
			assertEquals(EPC_1, manager.readOneTagID(TagProtocol.EPC_C1G2, 5));
			assertEquals(ISO_ID, manager.readOneTagID(TagProtocol.ISO_18000_6B, 5));
			manager.close();
		}
		// a tag with an empty EPC gives a reply too short to hold an ID
		try (StandIn reader = new StandIn("--tag", "")) {
			// An empty EPC gives a StandIn frame of PC, CRC and antenna byte only, so the ID is
			// "".
			MprManager manager = StandIn.connect();
			manager.getSystemStatus().setAntennaSource(true);
			assertEquals("", manager.readOneTagID(TagProtocol.EPC_C1G2, 5));
			manager.close();
		}
	}

	@Test
	public void readsAndWritesC1G2TagMemory() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			MprCommands command = manager.getCommand();
			assertEquals(ErrorCode.NoError, command.g2WriteKillCode(0x11223344, TRIES));
			assertEquals(ErrorCode.NoError, command.g2WriteAccessCode(new byte[] { 0x55, 0x66, 0x77, (byte) 0x88 }, TRIES));
			assertEquals(0x11223344, manager.c1g2_ReadKillCode());
			assertEquals(0x55667788, manager.c1g2_ReadAccessCode());
			// The StandIn's TID bank always begins E2 80 11 05.
			assertTrue(manager.c1g2_ReadTid().startsWith("E2801105"));
			assertEquals(EPC_1, manager.c1g2_ReadEpcData());

			assertEquals(ErrorCode.NoError, command.g2WriteMemory(EPCMemBankID.UserMemBank, (byte) 2, (byte) 2, new short[] { 0x1234, 0x5678 }, TRIES));
			assertEquals("12345678", manager.c1g2_ReadUserMemory((short) 2, (byte) 2));
			// The byte-array form takes a byte address: byte 8 is word 4. Its 3 bytes fill two
			// words, with the missing byte read back as 00.
			assertEquals(ErrorCode.NoError, command.g2WriteMemory(EPCMemBankID.UserMemBank, (byte) 8, (byte) 3, new byte[] { 1, 2, 3 }, TRIES));
			assertEquals("01020300", manager.c1g2_ReadUserMemory((short) 4, (byte) 2));
			// Word 0x100 and byte 0x202 (word 0x101) are adjacent, so one read of 2 words from
			// 0x100 gives "BEEFABCD".
			assertEquals(ErrorCode.NoError, command.g2WriteMemory(EPCMemBankID.UserMemBank, (short) 0x100, (byte) 1, new short[] { (short) 0xBEEF }, TRIES));
			assertEquals(ErrorCode.NoError, command.g2WriteMemory(EPCMemBankID.UserMemBank, (short) 0x202, (byte) 2, new byte[] { (byte) 0xAB, (byte) 0xCD }, TRIES));
			assertEquals("BEEFABCD", manager.c1g2_ReadMemory(EPCMemBankID.UserMemBank, (short) 0x100, (byte) 2));
			assertEquals(ErrorCode.NoError, command.g2WriteUserData((byte) 0, new byte[] { 0x0A, 0x0B }, TRIES));
			assertEquals("0A0B", manager.c1g2_ReadUserMemory((short) 0, (byte) 1));
			// 60 words take a command frame of 129 bytes and a reply of 130
			short[] words = new short[60];
			String hex = "";
			for (int i = 0; i < words.length; i++) {
				words[i] = (short) (0x0100 + i);
				hex += String.format("%04X", words[i]);
			}
			// The StandIn refuses a read once 2 × count + 10 exceeds 255, so 60 words fit and 122
			// words is the most it allows.
			assertEquals(ErrorCode.NoError, command.g2WriteMemory(EPCMemBankID.UserMemBank, (byte) 16, (byte) 60, words, TRIES));
			assertEquals(hex, manager.c1g2_ReadUserMemory((short) 16, (byte) 60));
			assertTrue(manager.c1g2_WriteID(bytes("AABBCCDDEEFF001122334455"), 0, 12));
			assertEquals("AABBCCDDEEFF001122334455", manager.c1g2_ReadEpcData());
			// Writing EPC_1 back keeps later reads and the kill step below about the same tag.
			assertEquals(ErrorCode.NoError, command.g2WriteID(bytes(EPC_1), TRIES));
			assertEquals(EPC_1, manager.c1g2_ReadEpcData());

			int access = 0x55667788;
			// The StandIn checks the access code against bytes 4 to 7 of the reserved bank,
			// written above as 0x55667788.
			assertEquals(ErrorCode.NoError, command.g2LockID(access, TRIES));
			assertFalse(manager.c1g2_WriteID(bytes(EPC_2), 0, 12));
			assertEquals(ErrorCode.NoError, command.g2UnlockID(access, TRIES));
			assertEquals(ErrorCode.NoError, command.g2LockMemory(access, EPCMemLocation.UserData, TRIES));
			assertEquals(ErrorCode.CommandFail, command.g2WriteUserData((byte) 0, new byte[] { 1, 1 }, TRIES));
			assertEquals(ErrorCode.NoError, command.g2UnlockMemory(access, EPCMemLocation.UserData, TRIES));
			assertEquals(ErrorCode.NoError, command.g2WriteUserData((byte) 0, new byte[] { 1, 1 }, TRIES));
			// A permanent lock refuses any further unlock, so the user data stays 0101.
			assertEquals(ErrorCode.NoError, command.g2PermanentLockMemory(access, EPCMemLocation.UserData, TRIES));
			assertEquals(ErrorCode.CommandFail, command.g2UnlockMemory(access, EPCMemLocation.UserData, TRIES));
			assertEquals(ErrorCode.CommandFail, command.g2WriteUserData((byte) 0, new byte[] { 2, 2 }, TRIES));
			assertEquals("0101", manager.c1g2_ReadUserMemory((short) 0, (byte) 1));

			// A wrong kill code fails; the right one removes the tag from the field, leaving EPC_2
			// as the first C1G2 tag.
			assertEquals(ErrorCode.CommandFail, command.g2KillTag(0x0BAD, TRIES));
			assertEquals(ErrorCode.NoError, command.g2KillTag(0x11223344, TRIES));
			assertEquals(EPC_2, manager.readOneTagID(TagProtocol.EPC_C1G2, 5));
			manager.close();
		}
	}

	@Test
	public void readsAndWritesIso18000_6BTags() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			MprCommands command = manager.getCommand();
			byte[] id = bytes(ISO_ID);
			byte[] block = { 1, 2, 3, 4, 5, 6, 7, 8 };
			// The StandIn checks each ISO command's ID against the tags in its field, and reading
			// 8 bytes from address 16 shows the written byte first.
			assertEquals(ErrorCode.NoError, command.isoWriteByteData(id, (byte) 16, (byte) 0x5A));
			assertEquals("5A00000000000000", manager.isoReadBlock(id, (byte) 16));
			// The block write carries no ID, and the StandIn writes it to the first ISO tag in the
			// field.
			assertEquals(ErrorCode.NoError, command.isoWriteBlock((byte) 24, block, TRIES));
			assertEquals("0102030405060708", manager.isoReadBlock(id, (byte) 24));
			assertEquals(ErrorCode.NoError, command.isoLockByte(id, (byte) 16, TRIES));
			assertEquals(ErrorCode.CommandFail, command.isoWriteByteData(id, (byte) 16, (byte) 1));
			// Locking the block at 24 locks bytes 24 to 31, so the later write of 8 bytes there
			// fails.
			assertEquals(ErrorCode.NoError, command.isoLockBlock(id, (byte) 24));
			assertEquals(ErrorCode.CommandFail, command.isoWriteBlock((byte) 24, new byte[8], TRIES));
			assertEquals("5A00000000000000", manager.isoReadBlock(id, (byte) 16));
			// ISO IDs are 8 bytes, so a 7-byte or 9-byte ID is expected to be refused as
			// InvalidArgument.
			assertEquals(ErrorCode.InvalidArgument, command.isoReadSingleBlockData(new byte[7], (byte) 0));
			assertEquals(ErrorCode.InvalidArgument, command.isoWriteByteData(new byte[9], (byte) 0, (byte) 0));
			manager.close();
		}
	}

	@Test
	public void aStatusCodeDuringAScanEndsIt() throws Exception {
		// 75 °C is kept as 750 tenths, at or above the StandIn's 700. Each tag round therefore
		// ends with a TemperatureWarning status frame, and the stream stops.
		try (StandIn reader = new StandIn("--temperature", "75", "--tag", EPC_1)) {
			MprManager manager = StandIn.connect();
			assertTrue(manager.inventory(TagProtocol.EPC_C1G2));
			// the scan ends first; the code is stored once the reader has been reset
			for (int i = 0; i < 50 && (manager.isInventoring() || manager.getStopCode() == ErrorCode.NoError); i++)
				Thread.sleep(100);
			assertFalse(manager.isInventoring());
			assertEquals(ErrorCode.TemperatureWarning, manager.getStopCode());
			manager.close();
		}
	}

	@Test
	public void aCommandTheCommandSetRefusesIsNotSent() throws Exception {
		try (StandIn reader = new StandIn(FIELD)) {
			MprManager manager = StandIn.connect();
			// EM has no single-ID read in this command set, so both calls are refused and the
			// inventory records InvalidCommand as its stop code.
			assertEquals(ErrorCode.InvalidCommand, manager.getCommand().readSingleTagID(TagProtocol.EM));
			assertFalse(manager.inventory(TagProtocol.EM, (byte) 0, (byte) 0, InventoryCommand.ReadSingleTagID));
			assertEquals(ErrorCode.InvalidCommand, manager.getStopCode());
			manager.close();
		}
	}
}
