/*
 * Polls a configured list of HTTP or HTTPS URLs with HEAD requests and raises an alarm measure
 * when a file's Last-Modified header or content length differs from an accepted baseline. init
 * parses the comma-separated URL parameter into FileInfo entries and arms the device. Each inquire
 * probes every entry in list order and reports the alarm flag and the armed state. The first
 * completed pass records the baselines, exec APPLY later accepts the latest observed values as the
 * new baseline, and DISABLE and ENABLE switch probing off and on.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Мониторинг аварийных http файлов
 *
 */

public class x0000x0006_system_http_file_auditor extends DeviceInstance {
	/**
	 * Keeps two pairs per URL: the applied baseline and the last observed values, so APPLY can
	 * promote what was last seen.
	 */
	private class FileInfo {
		private URL url;
		private String appliedModified; 	// последний версия файла, с дополнительным подтверждением от пользователя
		/**
		 * Boxed so that null means no baseline has been recorded, which makes equals return false.
		 */
		private Integer appliedLength;
		private String lastModified; 		// последняя версия файла
		private int lastLength;

		public FileInfo(URL url) {
			this.url = url;
		}

		public void apply() {
			appliedModified = lastModified;
			appliedLength = lastLength;
		}

		/**
		 * Used on the first pass so that baseline and last observation start out identical.
		 */
		public void set(String modified, int length) {
			appliedModified = modified;
			appliedLength = length;
			lastModified = modified;
			lastLength = length;
		}

		/**
		 * Stores the observed values before comparing them, so a later apply adopts them. For
		 * example, with baseline ("Mon", 100) and observed ("Mon", 120) it returns false and
		 * raises the alarm, and after APPLY the baseline becomes ("Mon", 120).
		 */
		public boolean equals(String modified, int length) {
			lastModified = modified;
			lastLength = length;

			// If the first pass got a non-200 response for this URL, no baseline exists and every
			// later 200 response counts as a change.
			return null != appliedLength &&
					Objects.equals(appliedModified, modified) &&
					appliedLength == length;

		}

		public URL getURL() {
			return url;
		}
	}

	private boolean isFirst = true;
	private List<FileInfo> fileInfos;
	private boolean armed; // Поставлен на охрану
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	public x0000x0006_system_http_file_auditor(LogHandler log, DeviceStorage vs, long timeDelta) {
		super(log, vs, timeDelta);
		version = "0.1";
	}

	public EProcResult init(Instance parentGateway, Interface iface, HashMap<Integer, String> params) {
		this.params = params;

		try {
			// fix self-signed certificate (on HTTP client)

			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			}
			};

			// Socket factory with the all-trusting trust manager, used only for the audited connections
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			sslSocketFactory = sslContext.getSocketFactory();

			// All-trusting host name verifier, used only for the audited connections
			hostnameVerifier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

		} catch (Exception ex) {
			log(ELogType.ERR, ex);
		}

		fileInfos = new ArrayList<>();
		String urls = params.get(EParamType.HTTP_URLS.getId());

		if (null != urls) {
			for (String url : urls.split(",")) {
				try {
					fileInfos.add(new FileInfo(new URL(url.trim())));
				} catch (Exception ex) {
					// One malformed URL ends init with FAULT, keeping the entries parsed so far
					// and leaving armed false.
					return EProcResult.FAULT;
				}
			}
		}

		armed = true;

		return EProcResult.OK; 
	}

	public EProcResult info(DeviceInfo info, boolean uidAddressing) {
		return EProcResult.UNSUPPORTED;
	}

	public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
		// The alarm is ORed over all files, so a single changed file sets it.
		boolean alarm = false;

		if (armed) {
			for (FileInfo fileInfo: fileInfos) {
				HttpURLConnection connection = null;

				try {
					log(ELogType.DBG, "Getting " + fileInfo.getURL().toString());
					connection = (HttpURLConnection) fileInfo.getURL().openConnection();

					if (connection instanceof HttpsURLConnection) {
						HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
						if (null != sslSocketFactory)
							httpsConnection.setSSLSocketFactory(sslSocketFactory);
						if (null != hostnameVerifier)
							httpsConnection.setHostnameVerifier(hostnameVerifier);
					}

					// do HEAD for getting resp code, last modified and content-length
					connection.setRequestMethod("HEAD");
					// Timeouts are 1000 ms for connecting and for reading.
					connection.setConnectTimeout(1000);
					connection.setReadTimeout(1000);
					connection.connect();

					int respCode = connection.getResponseCode();
					log(ELogType.DBG, "resp code: " + respCode);

					String lastModified = connection.getHeaderField("Last-Modified");
					// Returns -1 when Content-Length is absent, and -1 is then stored and compared
					// like any other length.
					int contentLength = connection.getContentLength();

					log(ELogType.DBG, "last modified: " + lastModified + ", content length:" + contentLength);

					// Entries with a non-200 response are neither recorded nor compared in this
					// pass.
					if (respCode == 200) {
						if (isFirst) {
							fileInfo.set(lastModified, contentLength);
						} else
							alarm |= ! fileInfo.equals(lastModified, contentLength);
					}
					connection.disconnect();

				} catch (SocketTimeoutException ex) {
					if (null != connection)
						try {connection.disconnect();} catch (Exception ex2) {}

					// A timeout on any file ends the pass early, so no IS_ALARM value is put and
					// isFirst stays unchanged.
					return EProcResult.TIMEOUT;
				} catch (Exception ex) {
					log(ELogType.ERR, ex);

					if (null != connection)
						try {connection.disconnect();} catch (Exception ex2) {}

					return EProcResult.BAD_CONNECTION;
				}
			}

			l_measures.put(EMeasureType.IS_ALARM.getId(), alarm);
			// Cleared only after every file was probed without an exception.
			isFirst = false;
		}

		// Порты управления
		l_measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), armed);

		return EProcResult.OK;
	}

	public EProcResult exec(ECommandType command, int channelNum, byte[] param) {

		// only the main channel is supported
		if (1 != channelNum)
			return EProcResult.UNSUPPORTED;

		if (ECommandType.APPLY == command) {
			// Until a full pass has completed there are no observations to accept.
			if (isFirst) return EProcResult.SENSELESS;

			for (FileInfo fileInfo: fileInfos)
				fileInfo.apply();
		} else

			if (ECommandType.DISABLE == command) {
				// While disarmed, inquire skips probing and reports only the control port state.
				armed = false;
			} else
				if (ECommandType.ENABLE == command) {
					armed = true;
				}

		return EProcResult.OK;
	}
}
