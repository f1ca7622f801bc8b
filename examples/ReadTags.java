/*
 * Connects to the reader at the address given as the first argument, or at the loopback address if
 * none is given, and prints its model, firmware, temperature and region. It then runs a C1G2
 * inventory for two seconds and prints each key and value of the manager's tag table.
 */
import java.util.Map;

import sybemex.MprCommands.TagProtocol;
import sybemex.MprManager;

/** Connects to a reader, tells what it is, and reads C1G2 tags for about two seconds. */
public class ReadTags {
	public static void main(String[] args) throws InterruptedException {
		MprManager reader = new MprManager(args.length > 0 ? args[0] : "127.0.0.1");
		if (!reader.connect()) {
			System.out.println("No reader: " + reader.getCommand().getIoException());
			return;
		}
		System.out.println("Model: " + reader.getModelName());
		System.out.println("Firmware: " + reader.getSystemStatus().getFirmwareVersion());
		System.out.println("Temperature: " + reader.getSystemStatus().getTemperature() + " C");
		System.out.println("Region: " + reader.getSystemStatus().getRegionName() + " (" + reader.getSystemStatus().getRegionFreq() + ")");
		// If inventory returns false, no scan runs and stop is skipped, but the tag table is still
		// printed.
		if (reader.inventory(TagProtocol.EPC_C1G2)) {
			Thread.sleep(2000);
			reader.stop();
		}
		// getTagTable is walked as a raw map, so each entry is cast to read its key and value.
		for (Object tag : reader.getTagTable().entrySet())
			System.out.println("Tag " + ((Map.Entry) tag).getKey() + ": " + ((Map.Entry) tag).getValue());
		reader.close();
	}
}
