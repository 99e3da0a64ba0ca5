/*
 * Builds request paths for submitting and listing scores, downloads one path over HTTP on a
 * background thread, and hands the body text back to the GameScreen. fetch stores the full
 * address, resets the response and flags, and starts a new thread that runs this object's run;
 * restart does the same with the last address. run downloads, turns any exception into a failure,
 * and unless cancel was called delivers the body through onNotify or reports failure through
 * onHide.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread {
	public static final String BASE_URL = "http://www.arcade-studio.example/online/";
	private static final String LOW_NIBBLE_TABLE = "12aCfE4LmNo75Aw3";
	private static final String HIGH_NIBBLE_TABLE = "qWFa*_1247iIkDcE";
	
	private GameScreen callback;
	private Thread worker;
	private String url;
	private String response;
	private boolean cancelled;
	private boolean succeeded;

	public HttpFetcher(GameScreen screen) {
		callback = screen;
	}

	/**
	 * Encodes the score fields with buildKey, prefixes the build name, then encodes the whole
	 * string again with gameKey; buildName and both keys are read from the callback at call time.
	 */
	public String buildAddUrl(int gameId, int score, String name, String playerName, String secretToken) {
		String hs = "p=" + score + "&n=" + name + "&pn=" + playerName + "&t=" + secretToken;
		
		System.out.println("build name: " + callback.buildName);
		System.out.println("hs link: " + hs);
		
		String data = "b=" + callback.buildName + "&d=" + encode(hs, callback.buildKey);
		hs = "add.php?g=" + 223 + "&d=" + encode(data, callback.gameKey);
		return hs;
	}

	public String buildGetUrl(int gameId, int limit) {
		return "get.php" + "?game_id=" + 223 + "&limit=" + limit;
	}

	// XORs each character with a key character and writes both nibbles through the lookup tables
	private static String encode(String data, String key) {
		// Each input character becomes two output characters, so the result is twice the input
		// length; the key index b mixes the key character's value with both positions, and an
		// empty key makes the modulo throw ArithmeticException.
		int a, b, nibbleOutput;
		String result = "";
		System.out.println("Koduje string = " + data);
		System.out.println("Dlugosc tekstu = " + data.length());
		System.out.println("Dlugosc key'a = " + key.length());
		for (int i = 0; i < data.length(); i++) {
			a = i % key.length();
			b = (key.charAt(a) + a + i) % key.length();
			nibbleOutput = data.charAt(i) ^ key.charAt(b);
			// For an XOR value of 0x5A, the low nibble 10 picks index 10 of LOW_NIBBLE_TABLE and
			// the high nibble 5 picks index 5 of HIGH_NIBBLE_TABLE; bits above the eighth are
			// dropped.
			a = (nibbleOutput & 15);
			b = ((nibbleOutput >> 4) & 15);
			result = result + LOW_NIBBLE_TABLE.charAt(a);
			result = result + HIGH_NIBBLE_TABLE.charAt(b);
		}
		System.out.println("Zakodowany string = " + result);
		return result;
	}

	public void fetch(String path) {
		// The new Thread takes this object as its Runnable, so run executes on the worker.
		worker = new Thread(this);
		url = BASE_URL + path;
		System.out.println("http start connection: " + url);
		response = "";
		cancelled = false;
		succeeded = true;
		worker.start();
	}

	public void restart() {
		worker = new Thread(this);
		System.out.println("http start connection: " + url);
		response = "";
		cancelled = false;
		succeeded = true;
		worker.start();
	}
	
	public void cancel() {
		System.out.println("http stop connection");
		// The download itself keeps running; the flag only makes run's finally block skip both
		// callbacks.
		cancelled = true;
		destroyThread();
	}

	private void destroyThread() {
		System.out.println("http destroy connection - thread");
		Thread.yield();
		worker = null;
	}

	public void run() {
		try {
			download();
		} catch (Exception e) {
			succeeded = false;
			// Connection and read failures all land here.
			response = e.toString().toUpperCase();
		} finally {
			if (!cancelled) {
				if (succeeded) {
					deliverResult();
				} else {
					reportError();
				}
			}
			destroyThread();
		}
	}

	private void download() throws Exception {
		response = "";
		System.out.println("http page: " + url);
		HttpConnection conn = (HttpConnection) Connector.open(url);
		DataInputStream in = conn.openDataInputStream();
		// getLength returns -1 when the server sends no length, so the else branch reads byte by
		// byte until end of stream, widening each byte to a char.
		int length = (int) conn.getLength();
		if (length > 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			response = new String(data);
		} else {
			int ch;
			while ((ch = in.read()) != -1) {
				response += (char) ch;
			}
		}
		in.close();
		conn.close();
	}

	private void deliverResult() {
		System.out.println("http result: " + response);
		callback.onNotify(response);
	}
	
	private void reportError() {
		System.out.println("http error");
		callback.onHide();
	}

}
