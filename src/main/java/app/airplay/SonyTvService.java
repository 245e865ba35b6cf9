/*
 * Drives a networked TV over HTTP. connect sends an unauthenticated register call to
 * /sony/accessControl; a 401 asks the user for a PIN, which is sent in the same call as basic
 * auth. Once paired, onConnectSucceeded does three things: it loads the TV's named remote key
 * codes into a map, requests wake-on-LAN and power-on, and polls the application status list every
 * 3000 ms to track the on-screen keyboard. A key press maps a KeyCode to an IrccCode, looks up
 * that name in the loaded map and posts the result as a SOAP call; apps are listed and launched
 * through DIAL paths. sendCommand runs each request through executeHttpCommand, which replays a
 * session cookie from a CookieManager shared by all instances.
 */
package app.airplay;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bytes.HttpConnection;
import app.bytes.WakeOnLan;
import capability.Capability;
import capability.ExternalInputControl;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl;
import command.HttpRequest;
import command.ServiceError;
import command.ServiceSubscription;
import listeners.ResponseListener;
import session.LaunchSession;
import sony.AppListHandler;
import sony.IrccCode;

public class SonyTvService extends DeviceService implements Launcher, MediaPlayer, MediaControl,
        KeyControl, MouseControl, TextInputControl, PowerControl, ExternalInputControl {
	/**
	 * Non-null exactly while polling runs. startStatusPolling uses it as a guard so only one timer
	 * exists, and stopStatusPolling cancels it and sets it back to null.
	 */
	private Timer pollTimer;
	/**
	 * Created lazily by getTextInputStatus. Each poll compares its status with the TV's report so
	 * that listeners hear only changes; disconnect nulls it so the next session starts from a new
	 * object.
	 */
	private TextInputStatusInfo textInputStatus;
	/**
	 * Maps upper-cased key names from getRemoteControllerInfo to the code string sent in
	 * X_SendIRCC. It is filled lazily and never cleared in this class, so codes from an earlier
	 * connection stay until they are overwritten.
	 */
	private HashMap irccCodes;
	/**
	 * Receivers of keyboard status changes. subscribeTextInputStatus adds to it without
	 * duplicates, disconnect clears it and setServiceDescription replaces it.
	 */
	private ArrayList textInputListeners;

	/**
	 * Goes INITIAL to PAIRING (a 401 on connect, or a PIN being sent) to PAIRED (register
	 * accepted). onClose, onConnectFail and cancelPairing set it back to INITIAL, and isConnected
	 * is true only in PAIRED.
	 */
	private SonyTvService.ConnectionState connectionState;

	/**
	 * Shared by every instance of this class. The one cookie kept from a Set-Cookie reply (pairing
	 * sets it) is replayed on every later request to the host that set it. cancelPairing empties it
	 * for all instances at once.
	 */
	private static final CookieManager sessionCookies = new CookieManager();

	/**
	 * Both constructors start in INITIAL with an empty listener list; pairingType is set only in
	 * setServiceDescription.
	 */
	public SonyTvService(ServiceDescription description, ServiceConfig config) {
		super(description, config);
		connectionState = SonyTvService.ConnectionState.INITIAL;
		textInputListeners = new ArrayList();
	}

	public SonyTvService(ServiceConfig config) {
		super(config);
		connectionState = SonyTvService.ConnectionState.INITIAL;
		textInputListeners = new ArrayList();
	}

	/**
	 * Wraps a method name and its params in the JSON-RPC envelope the TV endpoints accept: method,
	 * params, id fixed at 1 and version "1.0". A null params array becomes [], so
	 * buildSimpleRequest("getPowerStatus") sends params []. A JSONException leaves the result
	 * null.
	 */
	private String buildJsonRpcRequest(String methodName, JSONArray paramsArray) {
		String jsonString = null;
		try {
			JSONObject json = new JSONObject();
			json.put("method", methodName);
			json.put("params", paramsArray != null ? paramsArray : new JSONArray());
			json.put("id", 1);
			json.put("version", "1.0");

			jsonString = new String(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException ignored) {
		}

		return jsonString;
	}

	private String buildSimpleRequest(String method) {
		return buildJsonRpcRequest(method, null);
	}

	/**
	 * Builds the actRegister call that both the probe and PIN pairing send. Its params are a
	 * client object (the id from Util.uniqueID, a nickname and level "private") followed by a
	 * function list with one entry asking for WOL. It returns null if building the JSON fails.
	 */
	private String buildRegisterRequest() {
		try {
			JSONObject clientInfo = new JSONObject();
			clientInfo.put("clientid", Util.uniqueID());
			clientInfo.put("nickname", "Sonyfy");
			clientInfo.put("level", "private");

			JSONObject wolFunction = new JSONObject();
			wolFunction.put("value", "yes");
			wolFunction.put("function", "WOL");

			JSONArray functions = new JSONArray();
			functions.put(wolFunction);

			JSONArray paramsArray = new JSONArray();
			paramsArray.put(clientInfo);
			paramsArray.put(functions);

			return buildJsonRpcRequest("actRegister", paramsArray);
		} catch (JSONException ignored) {
		}

		return null;
	}

	/**
	 * Creates the map on first use, so sendKeyCode can look up a name before any codes arrive; on
	 * an empty map the lookup yields null and the key is reported as not supported.
	 */
	private HashMap getIrccCodeMap() {
		if (irccCodes == null) {
			irccCodes = new HashMap();
		}

		return irccCodes;
	}

	/**
	 * Matches devices that announce either the zeroconf service type or the SSDP IRCC service type
	 * given here.
	 */
	public static DiscoveryFilter discoveryFilter() {
		return new DiscoveryFilter(
				"Sony",
				new HashMap<String, String>() {{
					put("zeroconf", "_airplay._tcp.local.");
					put("ssdp", "urn:schemas-sony-com:service:IRCC:1");
				}}
		);
	}

	@Override
	protected void updateCapabilities() {
		// A fixed list registered through addCapabilities; it does not depend on which key codes
		// the TV later reports.
		List<String> capabilities = new ArrayList<>();
		capabilities.add("KeyControl.Up");
		capabilities.add("KeyControl.Down");
		capabilities.add("KeyControl.Left");
		capabilities.add("KeyControl.Right");
		capabilities.add("KeyControl.OK");
		capabilities.add("KeyControl.Back");
		capabilities.add("KeyControl.Home");
		capabilities.add("KeyControl.KeyCode");

		capabilities.add("Launcher.App");
		capabilities.add("Launcher.App.List");
		capabilities.add("Launcher.Browser");
		capabilities.add("Launcher.Netflix");
		capabilities.add("Launcher.YouTube");

		capabilities.add("MediaControl.Play");
		capabilities.add("MediaControl.Pause");
		capabilities.add("MediaControl.Stop");
		capabilities.add("MediaControl.Rewind");
		capabilities.add("MediaControl.FastForward");

		capabilities.add("TextInputControl.Send");
		capabilities.add("TextInputControl.Subscribe");

		capabilities.add("PowerControl.Off");
		capabilities.add("PowerControl.On");
		capabilities.add("PowerControl.Status");

		capabilities.add("VolumeControl.UpDown");
		capabilities.add("VolumeControl.Mute.Toggle");

		capabilities.add("ExternalInputControl.List");
		capabilities.add("ExternalInputControl.Set");

		addCapabilities(capabilities);
	}

	/**
	 * Posts getRemoteControllerInfo to /sony/system and copies each returned name/value pair into
	 * the code map, then calls notifyConnected. This is the step that makes sendKeyCode usable, so
	 * keys pressed before this answer arrives are reported as not supported.
	 */
	private void fetchRemoteControllerInfo() {
		String jsonPayload = buildSimpleRequest("getRemoteControllerInfo");

		String url = "http://" + getServiceDescription().getIpAddress() + "/sony/system";
		ResponseListener listener = new ResponseListener<String>() {
			public void onSuccess(String body) {
				try {
					JSONObject response = new JSONObject(body);
					// Only result[1] is read, as a list of {name, value} objects. Any parse
					// failure stops polling and reports the connection as failed.
					JSONArray codes = ((JSONArray) response.getJSONArray("result").get(1));
					for (int idx = 0; idx < codes.length(); idx++) {
						JSONObject codeEntry = codes.getJSONObject(idx);

						String name = codeEntry.getString("name");
						String value = codeEntry.getString("value");
						// Names are stored upper-cased, so an entry named "VolumeUp" is kept as
						// "VOLUMEUP", and the name sendKeyCode looks up must be upper-case to
						// match.
						getIrccCodeMap().put(name.toUpperCase(), value);
					}
						notifyConnected();
				} catch (Exception unused) {
					stopStatusPolling();
					onConnectFail("Could not read the TV's remote key codes");
				}
			}

			public void onError(ServiceError serviceError) {
			}
		};

		HttpRequest request = new HttpRequest(this, url, jsonPayload, listener);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * One poll. It posts getApplicationStatusList to /sony/appControl and scans result[0] for an
	 * entry whose name is "textinput" in any case. A status of "on" or "off" moves the shared
	 * TextInputStatusInfo to VISIBLE or HIDDEN, and only a real change is passed to
	 * notifyKeyboardEvent. Other names, other statuses, an empty body and JSON errors change
	 * nothing.
	 */
	public void getApplicationStatusList() {
		ResponseListener<String> listener = new ResponseListener<String>() {
			public void parseStatusList(String json) {
				try {
					if (json != null && !json.isEmpty()) {
						JSONArray results = new JSONObject(json).getJSONArray("result");
						JSONArray statusList = results.getJSONArray(0);

						if (statusList != null && statusList.length() != 0) {
							for (int idx = 0; idx < statusList.length(); idx++) {
								JSONObject info = statusList.getJSONObject(idx);

								String name = info.getString("name");

								// oldStatus is read again for each entry, so a second textinput
								// entry is compared with the state the first one already set.
								TextInputStatusInfo status = getTextInputStatus();
								TextInputStatusInfo.TextInputKeyboardStatus oldStatus =
										status.getStatus();

								if (name.equalsIgnoreCase("textinput")) {
									String statusStr = info.getString("status");
									// Example: a poll sees "on" while the status is HIDDEN, so it
									// switches to VISIBLE and listeners get one event; the next
									// poll 3 s later sees "on" again and stays silent.
									if (statusStr.equalsIgnoreCase("on") &&
											oldStatus != TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE) {
										status.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE);
										notifyKeyboardEvent(status);
									}
									if (
										statusStr.equalsIgnoreCase("off") &&
										oldStatus != TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN) {
										status.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN);
										notifyKeyboardEvent(status);
									}
								}
							}
						}
					}
				} catch (JSONException ignored) {
				}
			}

			public void onSuccess(String body) {
				parseStatusList(body);
			}

			public void onError(ServiceError serviceError) {}
		};

		String jsonPayload = buildSimpleRequest("getApplicationStatusList");
		String url = "http://" + getServiceDescription().getIpAddress() + "/sony/appControl";

		HttpRequest request = new HttpRequest(this, url, jsonPayload, listener);
		request.setHttpMethod("POST");
		request.send();
	}

	private TextInputStatusInfo getTextInputStatus() {
		if (textInputStatus == null) {
			textInputStatus = new TextInputStatusInfo();
		}

		return textInputStatus;
	}

	/**
	 * Asks /sony/system for getSystemSupportedFunction with netif "". For each result array it
	 * takes the "value" of its first object and passes it to WakeOnLan.wake, together with the
	 * TV's IP and 9. After any non-empty body it posts setPowerStatus true.
	 */
	private void fetchSupportedFunctions() {
		JSONArray paramsArray = new JSONArray();
		try {
			JSONObject params = new JSONObject();
			params.put("netif", "");
			paramsArray.put(params);
		} catch (Exception ignored) {
		}

		String jsonPayload = buildJsonRpcRequest("getSystemSupportedFunction", paramsArray);
		String url =
				"http://" + getServiceDescription().getIpAddress() + "/sony/system";

		ResponseListener<String> listener =
				new ResponseListener<String>() {
					public void onSuccess(String jsonStr) {
						// An empty body returns here, before setPowerStatus, so no power-on
						// request follows.
						if (TextUtils.isEmpty(jsonStr)) {
							return;
						}

						// A parse failure is swallowed and control falls through to
						// setPowerStatus, so power-on is still requested.
						try {
							JSONObject json = new JSONObject(jsonStr);
							JSONArray results = json.getJSONArray("result");

							if (results.length() > 0) {
									for (int idx = 0; idx < results.length(); idx++) {
										JSONArray result = results.getJSONArray(idx);

										JSONObject addrWrapper = result.getJSONObject(0);
										String addr = addrWrapper.getString("value");

										WakeOnLan.wake(addr, SonyTvService.this.serviceDescription.getIpAddress(), null, 9);
									}
							}
						} catch (Exception ignored) {
						}

						setPowerStatus(true);
					}

					public void onError(ServiceError error) {
					}
				};

		HttpRequest request = new HttpRequest(this, url, jsonPayload, listener);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * The request has a null listener, so no caller learns whether the TV accepted the power
	 * change.
	 */
	private void setPowerStatus(boolean status) {
		JSONArray paramsArray = new JSONArray();
		try {
			JSONObject statusObject = new JSONObject();
			statusObject.put("status", status);
			paramsArray.put(statusObject);
		} catch (Exception ignored) {
		}

		String jsonPayload = buildJsonRpcRequest("setPowerStatus", paramsArray);
		String url = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

		HttpRequest request = new HttpRequest(this, url, jsonPayload, null);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * Runs on the background thread started by sendCommand. The body is written only for POST.
	 * Any 2xx status counts as success (a DIAL launch answers 201); any other reaches the listener
	 * as ServiceError.fromStatusCode(code). An IOException is reported as code 0 with the exception
	 * message.
	 */
	private static void executeHttpCommand(HttpRequest request) {
		Object payload = request.getPayload();

		try {
			URI uri = URI.create(request.getTarget());
			HttpConnection con = HttpConnection.open(uri);

			// A method string other than POST, DELETE, GET or PUT sets no method on the
			// connection.
			if (request.getHttpMethod().equalsIgnoreCase("POST")) {
				if (payload != null) {
					byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
					con.setHeader("Content-Length", String.valueOf(body.length));
					con.setBodyBytes(body);
				}

				con.setMethod(HttpConnection.HttpMethod.POST);
			} else if (request.getHttpMethod().equalsIgnoreCase("DELETE")) {
				con.setMethod(HttpConnection.HttpMethod.DELETE);
			} else if (request.getHttpMethod().equalsIgnoreCase("GET")) {
				con.setMethod(HttpConnection.HttpMethod.GET);
			} else if (request.getHttpMethod().equalsIgnoreCase("PUT")) {
				con.setMethod(HttpConnection.HttpMethod.PUT);
			}

			// Headers set on the request, such as SOAPACTION for key presses and Authorization for
			// pairing, are copied onto the connection here.
			HashMap headers = request.getHeaders();
			if (!headers.isEmpty()) {
					for (Object key : headers.keySet()) {
						con.setHeader((String) key, (String) headers.get(key));
					}
			}

			// The store is queried by this request's URI; an empty list adds no Cookie header.
			if (!sessionCookies.getCookieStore().get(uri).isEmpty()) {
				con.setHeader("Cookie", TextUtils.join(";", sessionCookies.getCookieStore().get(uri)));
			}

			con.execute();
			int code = con.getResponseCode();

			String setCookie = con.getHeader("Set-Cookie");
			if (setCookie != null) {
				// Only the first cookie parsed from the header is kept. It is stored under the
				// request's URI, so it goes back only to this host.
				List<HttpCookie> cookies = HttpCookie.parse(setCookie);
				sessionCookies.getCookieStore().add(uri, cookies.get(0));
			}

			// Example: an unpaired register probe answered with 401 reaches tryConnect's onError
			// with code 401.
			if (code >= 200 && code < 300) {
				Util.postSuccess(request.getResponseListener(), con.getResponseText());
			} else {
				Util.postError(request.getResponseListener(), ServiceError.fromStatusCode(code));
			}

		} catch (IOException e) {
			// Code 0 marks a failure where no HTTP status was received.
			Util.postError(request.getResponseListener(), new ServiceError(0, e.getMessage(), null));
		}
	}

	/**
	 * Builds the actRegister POST to /sony/accessControl. Without auth it is the connect probe:
	 * tryConnect treats success as paired and 401 as needing a PIN. With auth it carries the PIN.
	 * The pin argument is not used when addAuth is false.
	 */
	private HttpRequest createAccessControlCommand(String pin, ResponseListener listener, boolean addAuth) {
		String jsonPayload = buildRegisterRequest();
		String url =
				"http://" + getServiceDescription().getIpAddress() + "/sony/accessControl";

		HttpRequest request = new HttpRequest(this, url, jsonPayload, listener);
		request.setHttpMethod("POST");

		if (addAuth) {
			// The PIN is sent as the password of HTTP basic auth with an empty user.
			String credentials = ":" + pin;
			byte[] creds = credentials.getBytes(StandardCharsets.UTF_8);
			request.setHeader("Authorization", "Basic " + Base64.encodeToString(creds, Base64.NO_WRAP));
			request.setHeader("Connection", "keep-alive");
		}

		return request;
	}

	/**
	 * Listeners are called through Util.runOnUI, not on the polling thread that detected the
	 * change.
	 */
	public void notifyKeyboardEvent(TextInputStatusInfo status) {
		Util.runOnUI(() -> dispatchTextInputStatus(status));
	}

	/**
	 * Returns the first app whose id or name matches, ignoring case; pass null for either key to
	 * skip it. List order decides ties, so an earlier app named "YouTube" wins over a later one
	 * with the exact id.
	 */
	private AppInfo findAppInList(String appId, String appName, List appList) {
		for (Object obj : appList) {
			AppInfo rApp = (AppInfo) obj;
			if (appId != null && rApp.getId().equalsIgnoreCase(appId)) {
				return rApp;
			}
			if (appName != null && rApp.getName().equalsIgnoreCase(appName)) {
				return rApp;
			}
		}
		return null;
	}

	/**
	 * Starts at most one timer. It polls at once and then every 3000 ms on the timer's own thread;
	 * a second call while the timer runs does nothing.
	 */
	private void startStatusPolling() {
		if (pollTimer != null) {
			return;
		}

		pollTimer = new Timer();
		pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getApplicationStatusList();
			}
		}, 0, 3000);
	}

	private void stopStatusPolling() {
		if (pollTimer == null) {
			return;
		}

		// After cancel no further runs are scheduled, and nulling the field lets a later
		// startStatusPolling create a new timer.
		pollTimer.cancel();
		pollTimer = null;
	}

	/**
	 * Sends the unauthenticated register call. Success sets PAIRED and runs onConnectSucceeded; a
	 * 401 on a non-pairing attempt sets PAIRING and asks for a PIN. Any other error, or a 401 with
	 * isPairing true, leaves the state unchanged and reports nothing.
	 */
	private void tryConnect(boolean isPairing) {
		ResponseListener<String> listener = new ResponseListener<String>() {
			@Override
			public void onSuccess(String body) {
				handlePaired(body);
			}

			@Override
			public void onError(ServiceError error) {
				if (error.getCode() == 401 && !isPairing) {
					connectionState = SonyTvService.ConnectionState.PAIRING;
					onPairingRequired();
				}
			}

			public void handlePaired(String body) {
				connectionState = SonyTvService.ConnectionState.PAIRED;
				onConnectSucceeded();
			}
		};

		// "0000" is not sent, because addAuth is false.
		HttpRequest request = createAccessControlCommand("0000", listener, false);
		request.send();
	}

	private void notifyConnectFailure(String message) {
		// Runs on the UI thread via onConnectFail. With no listener set, the failure goes
		// unreported.
		if (listener != null) {
			Error exc = new Error(message);
			listener.onConnectionFailure(this, exc);
		}
	}

	private void notifyPairingRequired() {
		if (listener != null) {
			// pairingType is PIN_CODE once setServiceDescription has run.
			listener.onPairingRequired(this, pairingType, null);
		}
	}

	private void notifyCloseSuccess() {
		if (listener != null) {
			listener.onDisconnect(this, null);
		}
	}

	// Called when the SDK should attempt to connect to this device.
	@Override
	public void connect() {
		// Only PAIRED blocks a new attempt, so calling connect again while PAIRING sends another
		// probe.
		if (connectionState == SonyTvService.ConnectionState.PAIRED) {
			Log.w(Util.T, "already connecting; not trying to connect again: " + connectionState);
			return;
		}

		tryConnect(false);
	}

	// Called when the SDK is cleaning up the connection.
	@Override
	public void disconnect() {
		// In INITIAL there is no listener or status to clear, unless polling still runs (onClose,
		// onConnectFail and cancelPairing reset the state without stopping it).
		if (connectionState == SonyTvService.ConnectionState.INITIAL && pollTimer == null) {
			return;
		}

		// Polling stops first so that no new poll starts after the listeners are cleared; onClose
		// then reports the disconnect and sets INITIAL.
		stopStatusPolling();
		textInputListeners.clear();
		onClose();
		// Nulling it means the next session does not compare against the old keyboard state.
		textInputStatus = null;
	}

	// Called when the SDK is checking if this connection is still alive.
	@Override
	public boolean isConnected() {
		return connectionState == SonyTvService.ConnectionState.PAIRED;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public void sendCommand(HttpRequest request) {
		// Util.runInBackground takes the HTTP exchange off the calling thread, so this returns
		// before the TV answers.
		Util.runInBackground(() -> executeHttpCommand(request));
	}

	@Override
	public void sendDelete() {
	}

	@Override
	public void sendEnter() {
	}

	@Override
	public void back(ResponseListener listener) {
		sendKeyCode(KeyCode.BACK, listener);
	}

	@Override
	public void down(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_DOWN, listener);
	}

	@Override
	public void left(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_LEFT, listener);
	}

	@Override
	public void right(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_RIGHT, listener);
	}

	@Override
	public void up(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_UP, listener);
	}

	@Override
	public void home(ResponseListener listener) {
		sendKeyCode(KeyCode.HOME, listener);
	}

	@Override
	public void ok(ResponseListener listener) {
		sendKeyCode(KeyCode.CONFIRM, listener);
	}

	public void click() {
		// No listener is passed, so a failed or unsupported click goes unreported.
		sendKeyCode(KeyCode.DPAD_CENTER, null);
	}

	public void channelUp(ResponseListener listener) {
		sendKeyCode(KeyCode.CHANNEL_UP, listener);
	}

	public void channelDown(ResponseListener listener) {
		sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
	}

	public void volumeMute(ResponseListener listener) {
		sendKeyCode(KeyCode.MUTE, listener);
	}

	public void volumeUp(ResponseListener listener) {
		sendKeyCode(KeyCode.VOLUME_UP, listener);
	}

	public void volumeDown(ResponseListener listener) {
		sendKeyCode(KeyCode.VOLUME_DOWN, listener);
	}

	public void displayImage(MediaInfo mediaInfo, MediaPlayer.PlayMediaListener listener) {
		// Image display is not offered; the listener gets ServiceError.notSupported.
		Util.postError(listener, ServiceError.notSupported());
	}

	public void displayImage(
			String url,
			String mimeType,
			String title,
			String description,
			String iconURL,
			MediaPlayer.PlayMediaListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.PlayMediaListener listener) {
		// Media playback is not offered; the listener gets ServiceError.notSupported.
		Util.postError(listener, ServiceError.notSupported());
	}

	public void playMedia(
			String url,
			String mimeType,
			String title,
			String description,
			String iconURL,
			boolean shouldLoop,
			MediaPlayer.PlayMediaListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	@Override
	public void closeMedia(LaunchSession launchSession, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void info(ResponseListener listener) {
		// sendKeyCode maps KeyCode.INFO to IrccCode.DISPLAY.
		sendKeyCode(KeyCode.INFO, listener);
	}

	@Override
	public void play(ResponseListener listener) {
		sendKeyCode(KeyCode.PLAY, listener);
	}

	@Override
	public void pause(ResponseListener listener) {
		sendKeyCode(KeyCode.PAUSE, listener);
	}

	@Override
	public void stop(ResponseListener listener) {
		sendKeyCode(KeyCode.STOP, listener);
	}

	@Override
	public void rewind(ResponseListener listener) {
		sendKeyCode(KeyCode.REWIND, listener);
	}

	@Override
	public void fastForward(ResponseListener listener) {
		sendKeyCode(KeyCode.FAST_FORWARD, listener);
	}

	public void seek(long timeInMillis, ResponseListener listener) {
		// Seeking is not offered; the listener gets notSupported.
		Util.postError(listener, ServiceError.notSupported());
	}

	public void previous(ResponseListener listener) {
		// Previous and next are sent as the skip-backward and skip-forward keys.
		sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
	}

	public void next(ResponseListener listener) {
		sendKeyCode(KeyCode.SKIP_FORWARD, listener);
	}

	public void instantReplay(ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void addDurationListener(MediaControl.DurationListener listener) {
		// Duration, position and play-state listeners are not offered; adding or removing one
		// posts notSupported to it.
		Util.postError(listener, ServiceError.notSupported());
	}

	public void addPositionListener(MediaControl.PositionListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void addPlayStateListener(MediaControl.PlayStateListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removeDurationListener(MediaControl.DurationListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removePositionListener(MediaControl.PositionListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removePlayStateListener(MediaControl.PlayStateListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void getMediaInfo(MediaPlayer.MediaInfoListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public ServiceSubscription subscribeMediaInfo(MediaPlayer.MediaInfoListener listener) {
		// No subscription object exists for media info or play state, so callers get null.
		return null;
	}

	public ServiceSubscription subscribePlayState(MediaControl.PlayStateListener listener) {
		return null;
	}

	@Override
	public void cancelPairing() {
		// The timer, code map and listener list are left unchanged.
		connectionState = SonyTvService.ConnectionState.INITIAL;
		sessionCookies.getCookieStore().removeAll();
	}

	@Override
	public void sendPairingKey(String pin) {
		// A null or empty PIN fails the connection without contacting the TV, and clears pairing.
		if (pin == null || pin.isEmpty()) {
			onConnectFail("User has entered empty pairing pin code");
			cancelPairing();
			return;
		}

		connectionState = SonyTvService.ConnectionState.PAIRING;

		// Success sets PAIRED and starts the post-connect requests. Any error, whether a bad PIN's
		// status or a network failure, is reported as a connect failure and then cancels pairing.
		HttpRequest pairingRequest =
				createAccessControlCommand(
						pin,
						new ResponseListener<String>() {
							public void onSuccess(String body) {
								connectionState = SonyTvService.ConnectionState.PAIRED;
								onConnectSucceeded();
							}

							public void onError(ServiceError error) {
								onConnectFail("Network error occurred during pairing. Probably incorrect PIN code");
								cancelPairing();
							}
						},
						true
				);

		pairingRequest.send();
	}

	/**
	 * The code fetch, the wake/power request and the first poll are started back to back, and none
	 * waits for another to finish.
	 */
	public void onConnectSucceeded() {
		fetchRemoteControllerInfo();
		fetchSupportedFunctions();
		startStatusPolling();
	}

	public void onError(Exception error) {
	}

	public void onPairingRequired() {
		// Listener notification is moved onto the UI thread through Util.runOnUI.
		Util.runOnUI(() -> notifyPairingRequired());
	}

	public void onClose() {
		// Resets the state without stopping the timer; disconnect stops it before calling this.
		Util.runOnUI(() -> notifyCloseSuccess());
		connectionState = SonyTvService.ConnectionState.INITIAL;
	}

	public void onConnectFail(String message) {
		// Resets the state to INITIAL but does not stop polling.
		Util.runOnUI(() -> notifyConnectFailure(message));
		connectionState = SonyTvService.ConnectionState.INITIAL;
	}

	@Override
	public void setServiceDescription(ServiceDescription description) {
		// Each new description forces PIN pairing, resets the state to INITIAL and replaces the
		// listener list; the timer, codes and cookies are kept.
		super.setServiceDescription(description);

		pairingType = DeviceService.PairingType.PIN_CODE;
		connectionState = ConnectionState.INITIAL;
		textInputListeners = new ArrayList();
	}

	/**
	 * Translates a KeyCode into an IrccCode and posts it as a SOAP X_SendIRCC call. A KeyCode with
	 * no case here, or a name the TV did not list, is reported to the listener as not supported.
	 */
	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener listener) {
		// Most KeyCodes map to the IrccCode of the same name; the exceptions are INFO to DISPLAY,
		// PREVIOUS_CHANNEL to JUMP, AV1 to ANALOGRGB1 and NUM_n to NUMBER_n. A null keyCode throws
		// a NullPointerException at the switch.
		IrccCode code = null;

		switch (keyCode) {
			case POWER_ON:
				code = IrccCode.POWER_ON;
				break;
			case POWER:
				code = IrccCode.POWER;
				break;
			case HOME:
				code = IrccCode.HOME;
				break;
			case EXIT:
				code = IrccCode.EXIT;
				break;
			case PLAY:
				code = IrccCode.PLAY;
				break;
			case PAUSE:
				code = IrccCode.PAUSE;
				break;
			case STOP:
				code = IrccCode.STOP;
				break;
			case BACK:
				code = IrccCode.BACK;
				break;
			case INFO:
				code = IrccCode.DISPLAY;
				break;
			case REWIND:
				code = IrccCode.REWIND;
				break;
			case FAST_FORWARD:
				code = IrccCode.FAST_FORWARD;
				break;
			case NETFLIX:
				code = IrccCode.NETFLIX;
				break;
			case YOUTUBE:
				code = IrccCode.YOUTUBE;
				break;
			case GUIDE:
				code = IrccCode.GUIDE;
				break;
			case SUBTITLE:
				code = IrccCode.SUBTITLE;
				break;
			case WIDE:
				code = IrccCode.WIDE;
				break;
			case ONETOUCHVIEW:
				code = IrccCode.ONETOUCHVIEW;
				break;
			case TOP_MENU:
				code = IrccCode.TOP_MENU;
				break;
			case BLUE:
				code = IrccCode.BLUE;
				break;
			case RED:
				code = IrccCode.RED;
				break;
			case GREEN:
				code = IrccCode.GREEN;
				break;
			case YELLOW:
				code = IrccCode.YELLOW;
				break;
			case PREVIOUS_CHANNEL:
				code = IrccCode.JUMP;
				break;
			case MUTE:
				code = IrccCode.MUTE;
				break;
			case VOLUME_UP:
				code = IrccCode.VOLUME_UP;
				break;
			case VOLUME_DOWN:
				code = IrccCode.VOLUME_DOWN;
				break;
			case CHANNEL_UP:
				code = IrccCode.CHANNEL_UP;
				break;
			case CHANNEL_DOWN:
				code = IrccCode.CHANNEL_DOWN;
				break;
			case KEY_UP:
				code = IrccCode.KEY_UP;
				break;
			case KEY_DOWN:
				code = IrccCode.KEY_DOWN;
				break;
			case KEY_LEFT:
				code = IrccCode.KEY_LEFT;
				break;
			case KEY_RIGHT:
				code = IrccCode.KEY_RIGHT;
				break;
			case RECORD:
				code = IrccCode.RECORD;
				break;
			case SKIP_BACKWARD:
				code = IrccCode.SKIP_BACKWARD;
				break;
			case SKIP_FORWARD:
				code = IrccCode.SKIP_FORWARD;
				break;
			case NUM_1:
				code = IrccCode.NUMBER_1;
				break;
			case NUM_2:
				code = IrccCode.NUMBER_2;
				break;
			case NUM_3:
				code = IrccCode.NUMBER_3;
				break;
			case NUM_4:
				code = IrccCode.NUMBER_4;
				break;
			case NUM_5:
				code = IrccCode.NUMBER_5;
				break;
			case NUM_6:
				code = IrccCode.NUMBER_6;
				break;
			case NUM_7:
				code = IrccCode.NUMBER_7;
				break;
			case NUM_8:
				code = IrccCode.NUMBER_8;
				break;
			case NUM_9:
				code = IrccCode.NUMBER_9;
				break;
			case NUM_0:
				code = IrccCode.NUMBER_0;
				break;
			case NUMBER_11:
				code = IrccCode.NUMBER_11;
				break;
			case NUMBER_12:
				code = IrccCode.NUMBER_12;
				break;
			case TV:
				code = IrccCode.TV;
				break;
			case THREED:
				code = IrccCode.THREED;
				break;
			case TV_RADIO:
				code = IrccCode.TV_RADIO;
				break;
			case ENTER:
				code = IrccCode.ENTER;
				break;
			case DUX:
				code = IrccCode.DUX;
				break;
			case COMPONENT1:
				code = IrccCode.COMPONENT1;
				break;
			case COMPONENT2:
				code = IrccCode.COMPONENT2;
				break;
			case AV1:
				code = IrccCode.ANALOGRGB1;
				break;
			case HDMI1:
				code = IrccCode.HDMI1;
				break;
			case HDMI2:
				code = IrccCode.HDMI2;
				break;
			case HDMI3:
				code = IrccCode.HDMI3;
				break;
			case HDMI4:
				code = IrccCode.HDMI4;
				break;
			case OPTIONS:
				code = IrccCode.OPTIONS;
				break;
			case SOURCE:
				code = IrccCode.SOURCE;
				break;
			case DPAD_CENTER:
				code = IrccCode.DPAD_CENTER;
				break;
			case KEY_CURSOR_LEFT:
				code = IrccCode.KEY_CURSOR_LEFT;
				break;
			case KEY_CURSOR_RIGHT:
				code = IrccCode.KEY_CURSOR_RIGHT;
				break;
			case KEY_CURSOR_UP:
				code = IrccCode.KEY_CURSOR_UP;
				break;
			case KEY_CURSOR_DOWN:
				code = IrccCode.KEY_CURSOR_DOWN;
				break;
			case TV_INPUT:
				code = IrccCode.TV_INPUT;
				break;
			case SYNC_MENU:
				code = IrccCode.SYNC_MENU;
				break;
			case CLOSED_CAPTION:
				code = IrccCode.CLOSED_CAPTION;
				break;
			case HELP:
				code = IrccCode.HELP;
				break;
			case DIGITAL:
				code = IrccCode.DIGITAL;
				break;
			case DIGITALTOGGLE:
				code = IrccCode.DIGITALTOGGLE;
				break;
			case AUDIO:
				code = IrccCode.AUDIO;
				break;
			case CONFIRM:
				code = IrccCode.CONFIRM;
				break;
			case ACTIONMENU:
				code = IrccCode.ACTIONMENU;
				break;
		}

		if (code == null) {
			Util.postError(listener, ServiceError.notSupported());
			return;
		}

		// Example: KeyCode.RECORD maps to IrccCode.RECORD, but if the TV listed no entry whose
		// upper-cased name equals its getKeyName, this lookup is null and the key is reported as
		// not supported.
		String keyCodeString = (String) getIrccCodeMap().get(code.getKeyName());
		if (keyCodeString == null) {
			Util.postError(listener, ServiceError.notSupported());
			return;
		}

		// The TV's code string goes inside the IRCCCode element of an X_SendIRCC envelope, which
		// is posted to /sony/IRCC with the matching SOAPACTION header.
		String xmlStr =
				"<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
						" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendIRCC" +
						" xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>" +
						keyCodeString + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";

		byte[] xmlBytes = xmlStr.getBytes(StandardCharsets.UTF_8);

		String url =
				"http://" + getServiceDescription().getIpAddress() + "/sony/IRCC";

		HttpRequest request = new HttpRequest(this, url, new String(xmlBytes), listener);
		request.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * Pointer moves by offset or point are not offered and do nothing.
	 */
	@Override
	public void move(double dx, double dy) {
	}

	@Override
	public void move(PointF pointF) {

	}

	@Override
	public void move(KeyCode keyCode) {
		// A directional move is an ordinary key press with no listener, so failures are silent.
		this.sendKeyCode(keyCode, null);
	}

	@Override
	public void scroll(PointF pointF) {

	}

	@Override
	public void scroll(double dx, double dy) {
	}

	/**
	 * Holding a key is not offered; press, release, connectMouse and disconnectMouse do nothing.
	 */
	public void press(KeyCode keyCode) {
	}

	@Override
	public void release(KeyCode keyCode) {

	}

	public void release(double dx, double dy) {
	}

	public void connectMouse() {
	}

	public void disconnectMouse() {
	}

	public void sendPressKeyCode(KeyCode keyCode, ResponseListener listener) {
		// Separate press and release requests are not offered; the listener gets notSupported.
		Util.postError(listener, ServiceError.notSupported());
	}

	public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	/**
	 * Posts the text as the only param of setTextForm to /sony/appControl. A null text sends
	 * nothing, and with no listener the outcome goes unreported.
	 */
	public void sendText(String text) {
		if (text == null) {
			return;
		}

		JSONArray paramsArray = new JSONArray();
		paramsArray.put(text);

		String jsonPayload = buildJsonRpcRequest("setTextForm", paramsArray);
		String url =
				"http://" + getServiceDescription().getIpAddress() + "/sony/appControl";

		HttpRequest request = new HttpRequest(this, url, jsonPayload, null);
		request.setHttpMethod("POST");
		request.send();
	}

	public ServiceSubscription subscribeTextInputStatus(TextInputControl.TextInputStatusListener listener) {
		// Always returns null, so there is no unsubscribe handle; listeners leave only through
		// disconnect or setServiceDescription.
		if (listener != null && !textInputListeners.contains(listener)) {
			textInputListeners.add(listener);
		}
		return null;
	}

	/**
	 * Calls listeners in the order they were added, and each gets the same shared status object.
	 */
	private void dispatchTextInputStatus(TextInputStatusInfo status) {
		Iterator it = textInputListeners.iterator();
		while (it.hasNext()) {
			((TextInputStatusListener) it.next()).onSuccess(status);
		}
	}

	public void closeInputPicker(LaunchSession launchSession, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void launchAmazonPrime(
			String contentId,
			final Launcher.AppLaunchListener appLaunchListener) {
		getAppList(new AppListListener() {
			public void onAppList(List<AppInfo> list) {
				AppInfo appInfo = new AppInfo("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity");
				launchAppWithInfo(appInfo, appLaunchListener);
			}

			public void onError(ServiceError error) {
				Util.postError(appLaunchListener, error);
			}

			@Override
			public void onSuccess(List<AppInfo> apps) {
				onAppList(apps);
			}
		});
	}

	/**
	 * A null appId is reported as not supported. Otherwise it sends a bodyless POST to the DIAL path
	 * for that id, and appLaunchListener gets the TV's answer or the error.
	 */
	public void launchApp(String appId, Launcher.AppLaunchListener appLaunchListener) {
		if (appId == null) {
			Util.postError(appLaunchListener, ServiceError.notSupported());
			return;
		}

		String url =
				"http://" + getServiceDescription().getIpAddress() + "/DIAL/apps/" + appId;

		// A null payload means the POST has no body and no Content-Length header.
		HttpRequest request = new HttpRequest(this, url, null, launchResponse(appLaunchListener));
		request.setHttpMethod("POST");
		request.send();
	}

	/** Hands a launch request's success (with no session) or error on to appLaunchListener. */
	private ResponseListener<Object> launchResponse(final Launcher.AppLaunchListener appLaunchListener) {
		// The launch result carries no session; success passes null to appLaunchListener.
		return new ResponseListener<Object>() {
			public void onError(ServiceError error) {
				Util.postError(appLaunchListener, error);
			}

			public void onSuccess(Object response) {
				Util.postSuccess(appLaunchListener, null);
			}
		};
	}

	public void launchYouTube(
			String contentId,
			Launcher.AppLaunchListener appLaunchListener) {
		// The content id is dropped; this delegates with a null id and start time 0.
		launchYouTube(null, 0, appLaunchListener);
	}

	public void launchAppStore(
			String appId,
			final Launcher.AppLaunchListener appLaunchListener) {
		getAppList(new AppListListener() {
			public void onAppList(List<AppInfo> list) {
				// If no app matches by id or name, launchAppWithInfo returns and appLaunchListener
				// is never called.
				final AppInfo findAppInfo = findAppInList("com.sony.dtv.com.android.vending.com.google.android.finsky.activities.TvMainActivity", "Play Store", list);
				launchAppWithInfo(findAppInfo, appLaunchListener);
			}

			public void onError(ServiceError error) {
				Util.postError(appLaunchListener, error);
			}

			@Override
			public void onSuccess(List<AppInfo> apps) {
				onAppList(apps);
			}
		});
	}

	public void launchBrowser(
			String url,
			Launcher.AppLaunchListener appLaunchListener) {
		JSONArray paramsArray = new JSONArray();
		JSONObject uriParam = new JSONObject();
		try {
			uriParam.put("uri", "localapp://webappruntime?url=" + URLEncoder.encode(url, "UTF-8"));
			paramsArray.put(uriParam);
		} catch (Exception ignored) {
		}

		ResponseListener<Object> listener =
				new ResponseListener<Object>() {
					public void onError(ServiceError error) {
						Util.postError(appLaunchListener, error);
					}

					public void onSuccess(Object response) {
						Util.postSuccess(appLaunchListener, null);
					}
				};

		String jsonPayload = buildJsonRpcRequest("setActiveApp", paramsArray);
		String requestUrl =
				"http://" + getServiceDescription().getIpAddress() + "/sony/appControl";

		HttpRequest request = new HttpRequest(this, requestUrl, jsonPayload, listener);
		request.setHttpMethod("POST");
		request.send();
	}

	public void launchYouTube(
			String youtubeId,
			float startTime,
			Launcher.AppLaunchListener appLaunchListener) {
		// If the app is not in the list, or the list cannot be fetched, the dedicated
		// KeyCode.YOUTUBE key is sent instead, and its answer goes to appLaunchListener.
		getAppList(new AppListListener() {
			public void onAppList(List<AppInfo> list) {
				// youtubeId and startTime are not used; the app is found by its package-style id
				// or by the name "YouTube".
				final AppInfo findAppInfo = findAppInList("com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity", "YouTube", list);
				if (findAppInfo != null) {
					launchAppWithInfo(findAppInfo, appLaunchListener);
				} else {
					sendKeyCode(KeyCode.YOUTUBE, launchResponse(appLaunchListener));
				}
			}

			public void onError(ServiceError error) {
				sendKeyCode(KeyCode.YOUTUBE, launchResponse(appLaunchListener));
			}

			public void onSuccess(List<AppInfo> apps) {
				onAppList(apps);
			}
		});
	}

	public void launchHulu(
			String contentId,
			final Launcher.AppLaunchListener appLaunchListener) {
		getAppList(new AppListListener() {
			public void onAppList(List<AppInfo> list) {
				// The app is matched by name only; if none matches, the listener gets no callback.
				final AppInfo findAppInfo = findAppInList(null, "Hulu", list);
				launchAppWithInfo(findAppInfo, appLaunchListener);
			}

			public void onError(ServiceError error) {
				Util.postError(appLaunchListener, error);
			}

			@Override
			public void onSuccess(List<AppInfo> apps) {
				onAppList(apps);
			}
		});
	}

	public void launchNetflix(
			final String contentId,
			final Launcher.AppLaunchListener appLaunchListener) {
		getAppList(new AppListListener() {
			public void onAppList(List<AppInfo> list) {
				final AppInfo findAppInfo = findAppInList("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix", list);
				if (findAppInfo != null) {
					launchAppWithInfo(findAppInfo, appLaunchListener);
					return;
				}
				// The key fallback passes no listener, so on this path, and when the list fails,
				// appLaunchListener hears nothing.
				sendKeyCode(KeyCode.NETFLIX, null);
			}

			public void onError(ServiceError error) {
				sendKeyCode(KeyCode.NETFLIX, null);
			}

			@Override
			public void onSuccess(List<AppInfo> apps) {
				onAppList(apps);
			}
		});
	}

	public void launchInputPicker(Launcher.AppLaunchListener appLaunchListener) {
		Util.postError(appLaunchListener, ServiceError.notSupported());
	}

	public void launchAppWithInfo(
			AppInfo appInfo,
			Launcher.AppLaunchListener appLaunchListener) {
		// A null AppInfo returns without calling appLaunchListener.
		if (appInfo == null) {
			return;
		}

		launchApp(appInfo.getId(), appLaunchListener);
	}

	public void launchAppWithInfo(
			AppInfo appInfo,
			Object obj,
			Launcher.AppLaunchListener appLaunchListener) {
		// The extra argument is ignored.
		launchAppWithInfo(appInfo, appLaunchListener);
	}

	public void getAppState(
			LaunchSession launchSession,
			Launcher.AppStateListener appStateListener) {
		Util.postError(appStateListener, ServiceError.notSupported());
	}

	public void closeApp(
			LaunchSession launchSession,
			ResponseListener<Object> listener) {
		// Closing sends the EXIT key whatever the session holds.
		sendKeyCode(KeyCode.EXIT, listener);
	}

	/**
	 * GETs /DIAL/sony/applist and parses the XML with AppListHandler into the list given to the
	 * listener.
	 */
	public void getAppList(Launcher.AppListListener listener) {
		ResponseListener<String> appListRequestListener =
				new ResponseListener<String>() {
					public void onError(ServiceError error) {
						Util.postError(listener, error);
					}

					// An empty body leaves the listener without a callback; a parse failure is
					// posted as an error. External entities are turned off before parsing.
					public void onSuccess(String body) {
						if (TextUtils.isEmpty(body)) {
							return;
						}

						SAXParserFactory factory = SAXParserFactory.newInstance();
						try {
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							ByteArrayInputStream input = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
							SAXParser parser = factory.newSAXParser();

							AppListHandler handler = new AppListHandler();
							parser.parse(input, handler);

							List result = handler.getApps();
							Util.postSuccess(listener, result);
						} catch (Exception e) {
							Util.postError(listener, new ServiceError(0, e.getMessage(), null));
						}
					}
				};

		String url = "http://" + getServiceDescription().getIpAddress() + "/DIAL/sony/applist";

		HttpRequest request = new HttpRequest(this, url, null, appListRequestListener);
		request.setHttpMethod("GET");
		request.send();
	}

	public void getRunningApp(final Launcher.RunningAppListener runningAppListener) {
		// Running-app queries are not offered; getRunningApp posts notSupported and the subscribe
		// methods return null.
		Util.postError(runningAppListener, ServiceError.notSupported());
	}

	public ServiceSubscription subscribeRunningApp(
			Launcher.RunningAppListener runningAppListener) {
		return null;
	}

	public ServiceSubscription subscribeAppState(
			LaunchSession launchSession,
			Launcher.AppStateListener appStateListener) {
		return null;
	}

	public Capability.CapabilityLevel getLauncherCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public Launcher getLauncher() {
		// The capability getters return this instance, except getMediaPlayer, which returns null.
		return SonyTvService.this;
	}

	public MediaPlayer getMediaPlayer() {
		return null;
	}

	public CapabilityLevel getMediaPlayerCapabilityLevel() {
		return null;
	}

	public MediaControl getMediaControl() {
		return SonyTvService.this;
	}

	public Capability.CapabilityLevel getMediaControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public KeyControl getKeyControl() {
		return SonyTvService.this;
	}

	public Capability.CapabilityLevel getKeyControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public PowerControl getPowerControl() {
		return SonyTvService.this;
	}

	public Capability.CapabilityLevel getPowerControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public MouseControl getMouseControl() {
		return SonyTvService.this;
	}

	public boolean touchEnabled() {
		return true;
	}

	public Capability.CapabilityLevel getMouseControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	@Override
	public void powerOff(ResponseListener listener) {
		sendKeyCode(KeyCode.POWER, listener);
	}

	@Override
	public void powerOn(final ResponseListener listener) {
		sendKeyCode(KeyCode.POWER_ON, listener);
	}

	/**
	 * Posts getPowerStatus and reads the "status" of result[0]. "active", "off" and "standby", in
	 * any case, map to the three PowerStatus values; any other text gives no callback, and a
	 * JSONException posts a null error.
	 */
	public void powerStatus(final ResponseListener listener) {
		ResponseListener<String> statusListener = new ResponseListener<String>() {
			public void onError(ServiceError error) {
				Util.postError(listener, error);
			}

			public void onSuccess(String response) {
				try {
					String status = (String) new JSONObject(response).getJSONArray("result").optJSONObject(0)
							.get("status");
					if (status.equalsIgnoreCase("active")) {
						Util.postSuccess(listener, PowerControl.PowerStatus.ActivePowerStatus);
					} else if (status.equalsIgnoreCase("off")) {
						Util.postSuccess(listener, PowerControl.PowerStatus.OffPowerStatus);
					} else if (status.equalsIgnoreCase("standby")) {
						Util.postSuccess(listener, PowerControl.PowerStatus.StandByPowerStatus);
					}
				} catch (JSONException e) {
					Util.postError(listener, null);
				}
			}
		};

		String jsonPayload = buildSimpleRequest("getPowerStatus");
		String url = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

		HttpRequest request = new HttpRequest(this, url, jsonPayload, statusListener);
		request.setHttpMethod("POST");
		request.send();
	}

	public TextInputControl getTextInputControl() {
		return SonyTvService.this;
	}

	public Capability.CapabilityLevel getTextInputControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public ExternalInputControl getExternalInput() {
		return SonyTvService.this;
	}

	public Capability.CapabilityLevel getExternalInputControlPriorityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public void getExternalInputList(final ExternalInputControl.ExternalInputListListener listener) {
		// Builds a fixed list of eight inputs, each holding the KeyCode that setExternalInput will
		// send; the TV is not asked. It is delivered on the caller's thread, and with a null
		// listener nothing is built.
		if (listener != null) {
			ArrayList list = new ArrayList();

			ExternalInputInfo info = new ExternalInputInfo(KeyCode.TV);
			info.setName("TV");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.DIGITALTOGGLE);
			info.setName("DIGITAL/ANALOG");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.COMPONENT1);
			info.setName("COMPONENT");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.AV1);
			info.setName("AV");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.HDMI1);
			info.setName("HDMI");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.HDMI2);
			info.setName("HDMI2");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.HDMI3);
			info.setName("HDMI3");
			list.add(info);

			info = new ExternalInputInfo(KeyCode.HDMI4);
			info.setName("HDMI4");
			list.add(info);

			listener.onSuccess(list);
		}
	}

	public void setExternalInput(ExternalInputInfo info, final ResponseListener<Object> responseListener) {
		// A null info returns without a callback; otherwise switching input is a key press of the
		// stored KeyCode.
		if (info == null) {
			return;
		}
		sendKeyCode(info.getKeyCode(), responseListener);
	}

	/**
	 * Compares exact Class objects, so a subclass or a capability not listed here gives
	 * NOT_SUPPORTED; MediaPlayer gives null.
	 */
	public CapabilityLevel getPriorityLevel(Class<? extends Capability> capabilityClass) {
		if (capabilityClass.equals(MouseControl.class)) {
			return getMouseControlCapabilityLevel();
		}
		if (capabilityClass.equals(TextInputControl.class)) {
			return getTextInputControlCapabilityLevel();
		}
		if (capabilityClass.equals(PowerControl.class)) {
			return getPowerControlCapabilityLevel();
		}
		if (capabilityClass.equals(KeyControl.class)) {
			return getKeyControlCapabilityLevel();
		}
		if (capabilityClass.equals(MediaControl.class)) {
			return getMediaControlCapabilityLevel();
		}
		if (capabilityClass.equals(MediaPlayer.class)) {
			return getMediaPlayerCapabilityLevel();
		}
		if (capabilityClass.equals(Launcher.class)) {
			return getLauncherCapabilityLevel();
		}
		if (capabilityClass.equals(ExternalInputControl.class)) {
			return getLauncherCapabilityLevel();
		}
		return Capability.CapabilityLevel.NOT_SUPPORTED;
	}

	private enum ConnectionState {
		INITIAL,
		PAIRING,
		PAIRED
	}
}
