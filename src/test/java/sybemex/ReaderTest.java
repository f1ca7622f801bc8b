/*
 * Checks that MprSystemStatus setters reach the StandIn and read back through its status frames,
 * and that MprCommands refuses commands and arguments that the detected command set does not
 * accept. The command set comes from the firmware text the StandIn greets with. One test drives
 * the I/O port, where each output the StandIn switches on is reported on the input of the same
 * pin.
 */
package sybemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sybemex.MprCommands.ErrorCode;
import sybemex.MprCommands.MprIoControl;
import sybemex.MprCommands.MprIoControl.PIN;
import sybemex.MprCommands.TagProtocol;

public class ReaderTest {

	@Test
	public void settingsReadBackWhatWasSet() throws Exception {
		// The StandIn keeps 31.5 °C as 315 tenths and sends it as two bytes; region 3 goes into
		// its status frame, and each chip version is padded or cut to five characters.
		try (StandIn reader = new StandIn("--temperature", "31.5", "--region", "3", "--ichip", "2.4.1", "--qchip", "3.0.7")) {
			MprManager manager = StandIn.connect();
			MprSystemStatus status = manager.getSystemStatus();
			// The StandIn reports 315 tenths, and whole degrees are expected, so the result is 31.
			assertEquals(31, status.getTemperature());
			assertEquals("2.4.1", status.getIChipVersion());
			assertEquals("3.0.7", status.getQChipVersion());
			// With no --firmware option the StandIn greets with "Firmware Ver5.20", which selects
			// the MPR_3014 command set.
			assertEquals("Firmware Ver5.20", status.getFirmwareVersion());
			// The StandIn's greeting is a fixed welcome text, the firmware text and CRLF, cut to
			// at most 64 bytes, so it is well over 30 characters.
			assertTrue(status.getGreetingMessage().length() >= 30);
			assertEquals(3, status.getRegionCode());
			assertEquals("Singapore,Thailand,Hong Kong", status.getRegionName());
			assertEquals("920~925MHz", status.getRegionFreq());
			// The StandIn turns frequency hopping on at start and leaves the other status bytes it
			// does not set at zero.
			assertEquals(0, status.getFrequencyIndexNumber());
			assertTrue(status.getFrequencyHoppingStatus());

			status.setRFPower(false);
			assertFalse(status.getRFPower());
			status.setDataRate_ISO18K6B(true);
			status.setDataRate_EPC_C1(true);
			status.setDataRate_EM(true);
			status.setDataRate_EPC_C1G2(false);
			// The StandIn keeps a single data-rate byte and replaces it whole on each set, so
			// these four readings can only hold together if each setter sends the combined byte.
			// The test expects true to give 40, 16 and 64 kbps for ISO 18000-6B, C1 and EM, and
			// false to give 40 for C1G2.
			assertEquals(40, status.getDataRate_ISO18K6B_k());
			assertEquals(16, status.getDataRate_EPC_C1_k());
			assertEquals(64, status.getDataRate_EM_k());
			assertEquals(40, status.getDataRate_EPC_C1G2_k());
			// The StandIn stores each protocol's sensitivity at its own offset in the status frame
			// and ignores types it has no offset for.
			status.setbyteSensitivity_ISO18K6B((byte) 5);
			status.setSensitivity_EPC_C0((byte) 6);
			status.setSensitivity_EPC_C1((byte) 7);
			status.setSensitivity_EPC_C1G2((byte) 8);
			// The EM level is set through the command object and not through the status object, so
			// setForceRefresh comes before the read-back.
			assertEquals(ErrorCode.NoError, manager.getCommand().setSensitivity(TagProtocol.EM, (byte) 9));
			status.setForceRefresh();
			assertEquals(5, status.getSensitivity_ISO18K6B());
			assertEquals(6, status.getSensitivity_EPC_C0());
			assertEquals(7, status.getSensitivity_EPC_C1());
			assertEquals(8, status.getSensitivity_EPC_C1G2());
			assertEquals(9, status.getSensitivity_EM());
			// In the StandIn the RF power command also copies the level into all eight per-antenna
			// powers, while the write power level has its own byte.
			status.setRFPowerLevel((byte) 25);
			status.setWriteRFPowerLevel((byte) 18);
			assertEquals(25, status.getRFPowerLevel());
			assertEquals(18, status.getWriteRFPowerLevel());

			// In the StandIn these switches are bits of one flag byte, and each command sets or
			// clears only its own bit. Clearing two of them must therefore leave the others on, as
			// the last check shows.
			status.setOutputDelay(true);
			status.setPulseShaping(true);
			status.setAntennaSwitch(true);
			status.setAntennaSource(true);
			status.setDebugMessage(true);
			status.setTxRxSwapping(true);
			assertTrue(status.getOutputDelay() && status.getPulseShaping() && status.getAntennaSwitch());
			assertTrue(status.getAntennaSource() && status.getDebugMessage() && status.getTxRxSwapping());
			status.setPulseShaping(false);
			status.setTxRxSwapping(false);
			assertFalse(status.getPulseShaping() || status.getTxRxSwapping());
			assertTrue(status.getOutputDelay());
			manager.close();
		}
	}

	@Test
	public void antennasOnAnMpr3014Reader() throws Exception {
		// "Firmware Ver6.01" selects MPR_3014, the only command set for which the StandIn answers
		// the antenna-status command with a frame.
		try (StandIn reader = new StandIn("--firmware", "Firmware Ver6.01")) {
			MprManager manager = StandIn.connect();
			MprSystemStatus status = manager.getSystemStatus();
			byte[] rates = { 1, 2, 3, 4, 5, 6, 7, 8 };
			byte[] powers = { 10, 11, 12, 13, 14, 15, 16, 17 };
			// On an antenna-count change the StandIn sets its connected mask to (1 << count) - 1,
			// so 4 antennas give 0x0F.
			status.setAntennaCount((byte) 4);
			status.setCurrentAntenna((byte) 3);
			status.setAntennaSwitchRates(rates);
			status.setAntennaRFPower(powers);
			assertEquals(4, status.getAntennaCount());
			assertEquals(3, status.getCurrentAntenna());
			assertEquals(0x0F, status.getAntennaStatus());
			assertArrayEquals(rates, status.getAntennaSwitchRates());
			assertArrayEquals(powers, status.getAntennaRFPower());
			// Setting the RF power level overwrites every per-antenna power, so even the last
			// entry, index 7, becomes 22.
			status.setRFPowerLevel((byte) 22);
			assertEquals(22, status.getAntennaRFPower()[7]);
			// Antenna 9 and a count of 0 are expected to be refused as InvalidArgument.
			assertEquals(ErrorCode.InvalidArgument, manager.getCommand().antennaSelect((byte) 9));
			assertEquals(ErrorCode.InvalidArgument, manager.getCommand().antennaConfigure((byte) 0));
			manager.close();
		}
	}

	@Test
	public void otherReaderCommandsOnMpr3014() throws Exception {
		// Puts one C1G2 tag and one ISO 18000-6B tag in the field; the default firmware gives
		// MPR_3014.
		try (StandIn reader = new StandIn("--tag", "300833B2DDD9014000000001", "--iso", "E004010012345678")) {
			MprManager manager = StandIn.connect();
			MprCommands command = manager.getCommand();
			assertEquals(ErrorCode.NoError, command.softReset());
			// The StandIn answers a soft reset with its greeting again, which starts with
			// "Welcome".
			assertTrue(command.getGreetingMessage().startsWith("Welcome"));
			assertEquals(ErrorCode.NoError, command.getTemperature());
			assertEquals(ErrorCode.NoError, command.setBaudRate((byte) 1));
			// The StandIn accepts any baud-rate byte, so the InvalidArgument for 4 must come from
			// the library's own check.
			assertEquals(ErrorCode.InvalidArgument, command.setBaudRate((byte) 4));
			assertEquals(ErrorCode.NoError, command.setPortalIDsFilter(true));
			assertEquals(ErrorCode.NoError, command.setClass1Chip(true));
			// On MPR_3014 only the eight-rate form is accepted; the two-rate form is expected to
			// be refused with its own error code.
			assertEquals(ErrorCode.InvalidCommandForMPR3014, command.setAntennaSwitchRate((byte) 1, (byte) 2));
			assertEquals(ErrorCode.NoError, command.setAntennaSwitchRate((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8));
			assertEquals(ErrorCode.NoError, command.reSendLastCommand());

			// The StandIn starts a tag stream only after it has sent the ack. A lone stop byte
			// ends the stream and is echoed, which lets stopGetAck finish.
			assertEquals(ErrorCode.NoError, command.multiProtocolIDs((byte) 0, (byte) 0));
			assertEquals(ErrorCode.NoError, command.getResponseRcsp());
			assertEquals(ErrorCode.NoError, command.stopGetAck());
			assertEquals(ErrorCode.NoError, command.singleTagMeter(TagProtocol.EPC_C1G2));
			assertEquals(ErrorCode.NoError, command.getResponseRcsp());
			assertEquals(ErrorCode.NoError, command.stopGetAck());
			// With a timeout of 5, the StandIn stream ends by itself after 500 ms with a 0 byte.
			assertEquals(ErrorCode.NoError, command.readSingleTagIDwithTimeout(TagProtocol.ISO_18000_6B, (byte) 5));
			assertEquals(ErrorCode.NoError, command.getResponseRcsp());
			// Byte 1 of a reader frame is its type byte, so the last response kept in RCSP must be
			// an ISO tag frame.
			assertEquals(TagProtocol.ISO_18000_6B.getCode(), MprCommands.MprCmd.RCSP[1]);
			assertEquals(ErrorCode.InvalidCommand, command.singleTagMeter(TagProtocol.EM));
			manager.close();
		}
	}

	@Test
	public void anMpr2010ReaderKeepsItsAntennaRules() throws Exception {
		// "Firmware Ver1.10" begins with "Firmware Ver" but not Ver5 or Ver6, so it selects
		// MPR_2010.
		try (StandIn reader = new StandIn("--firmware", "Firmware Ver1.10")) {
			MprManager manager = StandIn.connect();
			MprCommands command = manager.getCommand();
			assertEquals(ErrorCode.NoError, command.antennaSelect((byte) 2));
			assertEquals(ErrorCode.NoError, command.antennaSelect((byte) 1));
			// Only antennas 1 and 2 are accepted here; 3 is refused before it is sent.
			assertEquals(ErrorCode.InvalidArgument, command.antennaSelect((byte) 3));
			// After the selects, both the current antenna and the antenna count are expected to be
			// 1.
			assertEquals(1, manager.getSystemStatus().getCurrentAntenna());
			assertEquals(1, manager.getSystemStatus().getAntennaCount());
			assertEquals(ErrorCode.NoError, command.setAntennaSwitchRate((byte) 1, (byte) 2));
			// MPR_2010 takes only the two-rate switch command; the eight-rate form, the baud rate
			// and antennaConfigure are expected to be refused as InvalidCommand.
			assertEquals(ErrorCode.InvalidCommand, command.setAntennaSwitchRate(new byte[8]));
			assertEquals(ErrorCode.InvalidCommand, command.setBaudRate((byte) 1));
			assertEquals(ErrorCode.InvalidCommand, command.antennaConfigure((byte) 2));
			manager.close();
		}
	}

	@Test
	public void serialProtocolIIRefusesWhatItLacks() throws Exception {
		// The firmware text does not begin with "Firmware Ver", so both the StandIn and the
		// library take SerialProtocol_II.
		try (StandIn reader = new StandIn("--firmware", "MPR-2110 v1.4")) {
			MprManager manager = StandIn.connect();
			MprSystemStatus status = manager.getSystemStatus();
			MprCommands command = manager.getCommand();
			status.setOutputDelay(true);
			status.setDataRate_EPC_C1(true);
			status.setSensitivity_EPC_C1G2((byte) 3);
			status.setTxRxSwapping(true);
			status.setRFPowerLevel((byte) 12);
			// Setters for features this command set lacks are expected to leave false or 0, while
			// the RF power level still takes effect.
			assertFalse(status.getOutputDelay() || status.getDataRate_EPC_C1() || status.getTxRxSwapping());
			assertEquals(0, status.getSensitivity_EPC_C1G2());
			assertEquals(12, status.getRFPowerLevel());
			assertEquals("", status.getIChipVersion());
			assertEquals(ErrorCode.NoError, command.antennaSelect((byte) 2));
			assertEquals(ErrorCode.InvalidArgument, command.antennaSelect((byte) 3));
			assertEquals(ErrorCode.InvalidCommandForSerialProtocol_II, command.softReset());
			assertEquals(ErrorCode.InvalidCommandForSerialProtocol_II, command.setPortalIDsFilter(true));
			assertEquals(ErrorCode.InvalidCommandForSerialProtocol_II, command.singleTagMeter(TagProtocol.EPC_C1));
			// This read is expected to be refused as InvalidCommand, not with the
			// SerialProtocol_II code.
			assertEquals(ErrorCode.InvalidCommand, command.readSingleTagIDwithTimeout(TagProtocol.ISO_18000_6B, (byte) 5));
			manager.close();
		}
	}

	@Test
	public void outputsAreSeenOnTheInputs() throws Exception {
		// With no options the StandIn also serves the I/O port 4001, and all pins start off.
		try (StandIn reader = new StandIn()) {
			MprManager.MprIoManager io = new MprManager.MprIoManager("127.0.0.1");
			assertTrue(io.connect());
			// The expected masks fit Output_n at bit n-1: 0x02 | 0x08 = 0x0A. A set bit marks an
			// input the StandIn reports low, which it does while that pin's output is on.
			io.setOutput_2(true);
			io.setOutput_4(true);
			assertEquals(0x0A, io.getInputStatus());
			io.setOutput_2(false);
			assertEquals(0x08, io.getInputStatus());

			// The StandIn keeps one pin state for all links, so a second connection sees the same
			// 0x08 left from the first.
			MprIoControl control = new MprIoControl("127.0.0.1");
			assertTrue(control.connect());
			assertEquals(ErrorCode.NoError, control.getGpioStatus());
			assertEquals(0x08, control.getPinsStatus());
			control.close();

			// The arguments are 10 × 100 ms on, 1 × 100 ms off, once; the StandIn then puts the
			// pin back as it was. Each loop waits up to 3 s, first for bit 0 to rise and then for
			// it to fall.
			assertTrue(io.flash(PIN._1, (byte) 10, (byte) 1, (byte) 1));
			for (int i = 0; i < 30 && (io.getInputStatus() & 0x01) == 0; i++)
				Thread.sleep(100);
			// Bit 0 from the flash plus bit 3 from Output_4, which is still on: 0x01 | 0x08 =
			// 0x09.
			assertEquals(0x09, io.getInputStatus());
			for (int i = 0; i < 30 && (io.getInputStatus() & 0x01) != 0; i++)
				Thread.sleep(100);
			assertEquals(0x08, io.getInputStatus());
			io.close();
			assertFalse(io.isConnected());
		}
	}
}
