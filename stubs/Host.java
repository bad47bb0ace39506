// Stand-in for the host program that loads device drivers: runs the driver from the command line.
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import root.x0000x0006_system_http_file_auditor;

public class Host {
	public static void main(String[] args) throws Exception {
		x0000x0006_system_http_file_auditor driver = new x0000x0006_system_http_file_auditor(
				(type, text) -> System.err.println(type + " " + text), null, 0);
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.HTTP_URLS.getId(), args[0]);
		EProcResult result = driver.init(null, null, params);
		System.out.println("init: " + result);
		if (EProcResult.OK != result)
			return;
		System.out.println("info: " + driver.info(new DeviceInfo(), false));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; null != (line = in.readLine());) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].isEmpty() || words[0].equals("inquire")) {
					HashMap<Integer, Object> measures = new HashMap<>();
					System.out.println("inquire: " + driver.inquire(measures, new HashMap<>()) + " " + measures);
				} else
					System.out.println(line.trim() + ": "
							+ driver.exec(ECommandType.valueOf(words[0]), Integer.parseInt(words[1]), null));
			} catch (Exception ex) {
				System.out.println("Cannot read: " + line);
			}
		}
	}
}
