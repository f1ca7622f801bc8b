/*
 * Each test starts a StandIn reader process on the loopback ports and connects an MprManager to
 * it. The tests check the command set and model name that come from each firmware text, the
 * failure when nothing listens, and a connection over a pseudo-terminal bridged to the same TCP
 * port.
 */
package sybemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import sybemex.MprCommands.MPRCommandSet;
import sybemex.MprCommands.ReaderInterface;

public class ConnectTest {

	@Test
	public void connectsOverTheNetworkAndNamesTheModelByFirmware() throws Exception {
		// Each row holds the firmware text the StandIn greets with, the expected command set and
		// the expected model name; for "Firmware Ver3.00" the expected model name is the firmware
		// text itself.
		Object[][] families = {
			{ "Firmware Ver5.x2Ga 1.00", MPRCommandSet.MPR_2010, "LR-2000 Programmer" },
			{ "Firmware Ver5.20", MPRCommandSet.MPR_3014, "MPR-3014OM" },
			{ "Firmware Ver6.01", MPRCommandSet.MPR_3014, "MPR-3014QB" },
			{ "Firmware Ver2.05Da", MPRCommandSet.MPR_2010, "LR-2000 HiLoMA" },
			{ "Firmware Ver1.10", MPRCommandSet.MPR_2010, "MPR-2010BN" },
			{ "Firmware Ver3.00", MPRCommandSet.MPR_2010, "Firmware Ver3.00" },
			{ "MPR-2110 v1.4", MPRCommandSet.SerialProtocol_II, "MPR-171x Serial" },
			{ "UHF-2500 v2.0", MPRCommandSet.SerialProtocol_II, "MPR-191x Serial" },
		};
		for (Object[] family : families) {
			// Each row gets a fresh StandIn process, and try-with-resources ends it before the
			// next row binds port 4000 again.
			try (StandIn reader = new StandIn("--firmware", (String) family[0])) {
				MprManager manager = new MprManager("127.0.0.1");
				assertTrue(manager.connect());
				assertTrue(manager.getCommand().getGreetingMessage().contains((String) family[0]));
				assertEquals(family[1], manager.getCommand().getCommandSet());
				assertEquals(family[2], manager.getModelName());
				manager.close();
			}
		}
	}

	@Test
	public void anAddressWhereNothingListensGivesFalse() {
		// No StandIn runs here, so connect finds nothing listening, returns false and keeps the
		// exception.
		MprManager manager = new MprManager("127.0.0.1");
		assertFalse(manager.connect());
		assertNotNull(manager.getCommand().getIoException());
	}

	@Test
	public void connectsOverASerialPort() throws Exception {
		String tty = new File("target/ttyReader").getAbsolutePath();
		try (StandIn reader = new StandIn("--firmware", "Firmware Ver6.01")) {
			// socat links a raw pseudo-terminal at the tty path to the StandIn's TCP command port,
			// so the serial code path reaches the same reader.
			Process socat = new ProcessBuilder("socat", "PTY,link=" + tty + ",raw,echo=0", "TCP:127.0.0.1:4000").inheritIO().start();
			try {
				// socat creates the link asynchronously, so the test polls for up to 5 s (50 × 100
				// ms).
				for (int i = 0; i < 50 && !new File(tty).exists(); i++)
					Thread.sleep(100);
				// Names the link path as a serial port for the RXTX library, since the path is not
				// among its usual device names.
				System.setProperty("gnu.io.rxtx.SerialPorts", tty);
				MprManager manager = new MprManager(tty);
				assertTrue(manager.connect());
				assertEquals(ReaderInterface.SerialPort, manager.getCommand().getInterface());
				assertEquals("Firmware Ver6.01", manager.getSystemStatus().getFirmwareVersion());
				// Over the network the same firmware gives "MPR-3014QB", so the expected model
				// name depends on the interface.
				assertEquals("MPR-1510QB", manager.getModelName());
				manager.close();
				assertFalse(manager.isConnected());
			} finally {
				// waitFor lets socat exit and remove its link before the StandIn is shut down.
				socat.destroy();
				socat.waitFor();
			}
		}
	}
}
