package app.airplay;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import tv.ConnectionListener;
import tv.RemoteKey;
import tv.SocketConnection;
import tv.SocketConnectionFactory;
import tv.TvModelSeries;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.ResponseListener;
import command.HttpRequest;
import command.ServiceError;
import command.ServiceSubscription;
import session.LaunchSession;
import app.bytes.HttpConnection;
import capability.Capability;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl;

/**
* Samsung TV Service
* Implemented as socket connection.
*
* Connect to device after device info is obtain from connect/pair if completed
*
* Services
* - Key Control
* - Media Control
* - Text Input Control
* - Mouse Control
* - Power Control
* - Launcher
*/
public class SamsungTvService extends DeviceService implements PowerControl, KeyControl, TextInputControl, MouseControl, MediaControl, Launcher, ConnectionListener {

	/**
	 * Values for the "step" query parameter of buildPairingUrl. The order is SHOW (GET, the TV
	 * displays a PIN), then PIN (POST clientstep1 with the entered code), then PAIR (POST
	 * clientstep2 built from the step 1 reply). The step 2 reply is then turned into session keys
	 * locally by clientstep3.
	 */
	private static final String PAIRING_REQUEST_SHOW = "0";
	private static final String PAIRING_REQUEST_PIN = "1";
	private static final String PAIRING_REQUEST_PAIR = "2";

	private enum ConnectionState {
		NONE, INITIAL, CONNECTING, PAIRING, PAIRED, DISCONNECTING
	}

	private final SecurePairingApi securePairingApi = new SecurePairingApi();

	/**
	 * Any value other than INITIAL makes connect() return without doing anything.
	 */
	private ConnectionState pairingState = ConnectionState.INITIAL;

	private SocketConnection connection;

	private final ArrayList<TextInputStatusListener> textInputListeners = new ArrayList<>();
	private final ArrayList<AppListListener> appListCallbacks = new ArrayList<>();

	/**
	 * @param serviceDescription Service Description
	 * @param serviceConfig Service Configuration
	 */
	public SamsungTvService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
	}

	@Override
	protected void updateCapabilities() {
		final List<String> capabilities = new ArrayList<>(Arrays.asList("KeyControl.Up", "KeyControl.Down", "KeyControl.Left",
				"KeyControl.Right", "KeyControl.OK", "KeyControl.Back", "KeyControl.Home", "KeyControl.SendKey", "KeyControl.KeyCode",
				"MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Rewind", "MediaControl.FastForward",
				"MediaControl.Previous", "MediaControl.Next", "VolumeControl.UpDown", "TextInputControl.Send",
				"TextInputControl.Enter", "TextInputControl.Delete", "TextInputControl.Subscribe", "MouseControl.Move",
				"MouseControl.Click", "PowerControl.Off", "Launcher.App.List"));
		// Apps are launched over the REST API of the modern series only.
		if (TvModelSeries.isModernSeries(TvModelSeries.fromModelName(serviceDescription.getModelName()))) {
			capabilities.addAll(Arrays.asList("Launcher.App", "Launcher.Netflix", "Launcher.YouTube", "Launcher.Hulu",
					"Launcher.AppStore", "Launcher.Browser", "Launcher.AmazonPrime"));
		}
		setCapabilities(capabilities);
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public boolean isConnected() {
		// Pairing alone does not count: a socket must exist and report that it is connected.
		return connection != null && connection.isConnected();
	}

	/**
	 * Connect to device. Series that require a PIN code go through pairing first
	 * (re-using a stored pairing key if there is one). Otherwise, this will connect
	 * to the device directly
	 */
	@Override
	public void connect() {
		// Only a call from INITIAL goes ahead. Every failure path and disconnect() set the state
		// back to INITIAL so that a later call can retry. After a successful pairing the state
		// stays PAIRED, so further calls return here until disconnect() resets it. Series without
		// a PIN code never leave INITIAL, so repeated calls reach connectSocket(), which returns
		// while the socket is connected.
		if (pairingState != ConnectionState.INITIAL) {
			Log.w(Util.T, "already connecting; not trying to connect again: " + pairingState);
			return;
		}

		// The pairing code casts config to SamsungServiceConfig in cancelPairing() and
		// completePairing(). A plain config is replaced here with the same service UUID, and its
		// listener is carried over so whoever observes config changes still gets them.
		if (!(config instanceof SamsungServiceConfig)) {
			final ServiceConfig.ServiceConfigListener listener = config.getListener();
			config = new SamsungServiceConfig(config.getServiceUUID());
			config.setListener(listener);
		}
		final String modelName = getServiceDescription().getModelName();
		final TvModelSeries series = TvModelSeries.fromModelName(modelName);
		if (TvModelSeries.isPinCodeSeries(series)) {
			final String pairingCode = ((SamsungServiceConfig) config).getPairingKey();
			// A stored non-empty pairing key skips showing the PIN on the TV and goes straight to
			// step 1. cancelPairing() stores an empty string, so after a cancel or failure the PIN
			// is shown again.
			if (pairingCode != null && !pairingCode.isEmpty()) {
				sendPairingKey(pairingCode);
			} else {
				showPairingKeyOnTV();
			}
		} else {
			connectSocket();
		}
	}

	/**
	 * Disconnect from Device. This will disconnect the socket and not allow any
	 * commands unless reconnected
	 */
	@Override
	public void disconnect() {
		disconnect(false);
	}

	/**
	 * @param force true if the socket is already closed and must not be disconnected again
	 */
	public void disconnect(boolean force) {
		if (connection != null) {
			Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());

			// The listener is detached before the socket is closed, so a close callback raised by
			// the disconnect below cannot reach onClose() and run this method again.
			connection.setListener(null);
			if (!force) connection.disconnect();
			connection = null;
		}

		// The notification runs later on the UI thread, while the lists below are cleared at once.
		// Keyboard or app-list callbacks already posted to the UI thread find the lists empty.
		Util.runOnUI(this::notifyDisconnected);

		textInputListeners.clear();
		appListCallbacks.clear();

		pairingState = ConnectionState.INITIAL;
	}

	@Override
	public void onClose() {
		// The socket is already closed, so it is only detached, not disconnected again.
		disconnect(true);
	}

	@Override
	public void onConnectSucceeded() {
		// Unlike the other socket callbacks here, this is not posted through Util.runOnUI.
		notifyConnected();
	}

	private void notifyDisconnected() {
		if (listener != null) {
			listener.onDisconnect(this, null);
		}
	}

	@Override
	public void onPairingRequired() {
		Util.runOnUI(this::notifyPairingRequired);
	}

	@Override
	public void onConnectDenied() {
		Util.runOnUI(this::notifyConnectDenied);

		// Resetting to INITIAL lets the user retry connect() after refusing.
		pairingState = ConnectionState.INITIAL;
	}

	@Override
	public void onConnectTimeout() {
		Util.runOnUI(this::notifyConnectTimeout);

		// Resetting to INITIAL lets connect() be tried again after the popup is dismissed.
		pairingState = ConnectionState.INITIAL;
	}

	private void notifyConnectDenied() {
		if (listener != null) {
			final Error error = new Error("User has not granted permission to connect");
			listener.onConnectionFailure(this, error);
		}

		// This runs on the UI thread after the listener has been told. The socket's listener is
		// not detached first.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private void notifyConnectTimeout() {
		if (listener != null) {
			final Error error = new Error("User has dismissed connect popup by pressing exit button or by any other reason like timeout");
			listener.onConnectionFailure(this, error);
		}

		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private void notifyPairingRequired() {
		if (listener != null) {
			// pairingType is set from the model series in setServiceDescription.
			listener.onPairingRequired(this, pairingType, null);
		}
	}

	/**
	 * Cancels pairing
	 */
	@Override
	public void cancelPairing() {
		// The PIN page is closed on the TV and all three stored credentials are set to empty
		// strings. connect() treats an empty key as no key, so the next connect starts over by
		// showing a PIN.
		removePairingKeyOnTV();

		final SamsungServiceConfig config = (SamsungServiceConfig) this.config;
		config.setSessionID("");
		config.setSessionKey("");
		config.setPairingKey("");
		pairingState = ConnectionState.INITIAL;
	}

	/**
	 * Sends PIN code.
	 *
	 * @param pairingCode a code which was taken earlier
	 */
	@Override
	public void sendPairingKey(String pairingCode) {
		// An empty code counts as a failed pairing: the listener is told, and stored credentials
		// are wiped via cancelPairing().
		if (pairingCode == null || pairingCode.length() == 0) {
			if (listener != null) {
				final Error error = new Error("User has entered empty pairing pin code");
				listener.onConnectionFailure(this, error);
			}

			cancelPairing();
			return;
		}
		// The state stays out of INITIAL for all pairing steps, so connect() cannot start a second
		// pairing.
		pairingState = ConnectionState.PAIRING;

		final String uri = buildPairingUrl(PAIRING_REQUEST_PIN);

		final ResponseListener handler = new ResponseListener() {

			@Override
			public void onError(ServiceError error) {
				if (listener != null) {
					final Error err = new Error("Network error occurred during sending PIN code. Pairing service is not running yet");
					listener.onConnectionFailure(SamsungTvService.this, err);
				}

				cancelPairing();
			}

			@Override
			public void onSuccess(Object object) {
				// sendCommand() delivers the response body text, so the result is a String.
				final String result = (String) object;
				requestPairingStep2(result, pairingCode);
			}
		};

		final String payload = securePairingApi.clientstep1(pairingCode);

		final HttpRequest request = new HttpRequest(this, uri, payload, handler);
		request.setHttpMethod("POST");
		request.send();
	}

	private void showPairingKeyOnTV() {
		// The state leaves INITIAL here, so connect() is ignored until the user enters the PIN or
		// pairing fails.
		pairingState = ConnectionState.CONNECTING;

		final ResponseListener handler = new ResponseListener() {
			@Override
			public void onSuccess(Object object) {
				// The TV is now showing the PIN. The caller is expected to collect it from the
				// user and pass it to sendPairingKey().
				if (listener != null) {
					listener.onPairingRequired(SamsungTvService.this, pairingType, null);
				}
			}

			@Override
			public void onError(ServiceError error) {
				if (listener != null) {
					final Error err = new Error("Network error occurred during sending PIN code. Pairing service is not running yet");
					listener.onConnectionFailure(SamsungTvService.this, err);
				}

				cancelPairing();
			}
		};

		final String uri = buildPairingUrl(PAIRING_REQUEST_SHOW);

		final HttpRequest request = new HttpRequest(this, uri, null, handler);
		request.setHttpMethod("GET");
		request.send();
	}

	private void removePairingKeyOnTV() {
		final String ipAddress = getServiceDescription().getIpAddress();
		// This uses fixed port 8080. No listener is passed, so the result of the DELETE is never
		// reported.
		final String uri = "http://" + ipAddress + ":8080/ws/apps/CloudPINPage/run";

		final HttpRequest request = new HttpRequest(this, uri, null, null);
		request.setHttpMethod("DELETE");
		request.send();
	}

	private void requestPairingStep2(String result, String pin) {
		// An empty step 1 reply is treated as a failure, as is an error response.
		if (result == null || result.length() == 0) {
			if (listener != null) {
				final Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}

			cancelPairing();
			return;
		}

		pairingState = ConnectionState.PAIRING;

		final ResponseListener callback = new ResponseListener() {

			@Override
			public void onSuccess(final Object response) {
				completePairing((String) response, pin);
			}

			@Override
			public void onError(ServiceError error) {
				if (listener != null) {
					final Error err = new Error("Network error occurred during pairing");
					listener.onConnectionFailure(SamsungTvService.this, err);
				}

				cancelPairing();
			}
		};

		final String uri = buildPairingUrl(PAIRING_REQUEST_PAIR);

		// Strip escape characters from the response
		final String request = result.replace("\\", "");
		final String payload = securePairingApi.clientstep2(request, pin);

		final HttpRequest httpRequest = new HttpRequest(this, uri, payload, callback);
		httpRequest.setHttpMethod("POST");
		httpRequest.send();
	}

	private void completePairing(String response, String pin) {
		if (response == null || response.length() == 0) {
			if (listener != null) {
				final Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}

			cancelPairing();
			return;
		}

		pairingState = ConnectionState.PAIRING;

		// The PIN page is closed as soon as step 2 has answered and before the reply is parsed. A
		// parse failure below therefore leaves no page open; cancelPairing() sends the DELETE
		// again.
		removePairingKeyOnTV();

		// Strip escape characters from the response
		final String request = response.replace("\\", "");
		final String payload = securePairingApi.clientstep3(request);

		try {
			final JSONObject step2Response = new JSONObject(payload);
			// getString throws JSONException when a key is missing. The catch below treats that
			// the same as a network failure and wipes the stored credentials.
			final String sessionKey = step2Response.getString("session_key");
			final String sessionId = step2Response.getString("session_id");

			final SamsungServiceConfig serviceConfig = (SamsungServiceConfig) config;
			serviceConfig.setSessionID(sessionId);
			serviceConfig.setSessionKey(sessionKey);
			// The PIN is kept as the pairing key, so the next connect() reuses it through
			// sendPairingKey() instead of showing a new PIN.
			serviceConfig.setPairingKey(pin);
			// The state is PAIRED before the socket is opened, and it stays so after the socket is
			// up.
			pairingState = ConnectionState.PAIRED;
			connectSocket();
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null) {
				final Error error = new Error("Network error occurred during pairing");
				listener.onConnectionFailure(this, error);
			}

			cancelPairing();
		}
	}

	private String buildPairingUrl(String step) {
		final String address = getServiceDescription().getIpAddress();
		final String id = Util.uniqueID();

		return "http://"
				+ address
				+ ":8080/ws/pairing?step="
				+ step
				+ "&app_id=YOUR_APP_ID&device_id="
				+ id;
	}

	private void connectSocket() {
		// The socket is created once and reused. An existing socket that is still connected is
		// left alone; one that has dropped is connected again.
		if (connection == null) {
			connection = SocketConnectionFactory.getInstance().create(this);
			connection.setListener(this);
		} else if (connection.isConnected()) return;

		connection.connect();
	}

	@Override
	public void onOpenKeyboard(TextInputStatusInfo info) {
		Util.runOnUI(() -> SamsungTvService.this.notifyOpenKeyboard(info));
	}

	private void notifyOpenKeyboard(TextInputStatusInfo info) {
		for (final TextInputStatusListener listener : textInputListeners) {
			listener.onSuccess(info);
		}
	}

	@Override
	public void onCloseKeyboard(TextInputStatusInfo info) {
		Util.runOnUI(() -> SamsungTvService.this.notifyCloseKeyboard(info));
	}

	private void notifyCloseKeyboard(TextInputStatusInfo info) {
		for (final TextInputStatusListener listener : textInputListeners) {
			listener.onSuccess(info);
		}
	}

	@Override
	public void onAppsReceived(List<AppInfo> apps) {
		Util.runOnUI(() -> SamsungTvService.this.notifyAppsReceived(apps));
	}

	/**
	 * App-list callbacks are one-shot: every waiting listener gets this list, then all are
	 * removed. getAppList() registers them again on the next request.
	 */
	private void notifyAppsReceived(List<AppInfo> apps) {
		for (final AppListListener appListCallback : appListCallbacks) {
			appListCallback.onSuccess(apps);
		}
		appListCallbacks.clear();
	}

	public void onError(Exception error) {
		// Socket errors are ignored
	}

	/**
	 * Creates Samsung device filter. Device name: Samsung TV
	 * @return new instance of discovery filter
	 */
	public static DiscoveryFilter discoveryFilter() {
		// Matches devices that answer SSDP with this service type.
		return new DiscoveryFilter("Samsung", new HashMap<String, Object>() {{
			put("ssdp", "urn:samsung.com:device:RemoteControlReceiver:1");
		}});
	}

	private void sendRemoteKey(String key) {
		// Without a socket the key is dropped and nobody is told.
		if (connection == null) return;

		final Object command = connection.commands().keyCode(key);

		connection.send(command);
	}

	/**
	 * Check touch control enabled or not.
	 * @return true if touch control enabled
	 */
	public boolean touchEnabled() {
		return connection != null && connection.isTouchEnabled();
	}

	/**
	 * Overrides setter for device model name to detect TV series and update current device service description
	 *
	 * @param serviceDescription current device service description
	 */
	@Override
	public void setServiceDescription(final ServiceDescription serviceDescription) {
		super.setServiceDescription(serviceDescription);

		final String modelName = serviceDescription.getModelName();
		if (modelName == null) {
			Log.d(Util.T, "Model name is empty. Unable detect series.");
		} else {
			final TvModelSeries series = TvModelSeries.fromModelName(modelName);
			if (TvModelSeries.isLegacySeries(series)) {
				// Legacy series use port 55000, PIN-code series 8000 and modern series 8001. An
				// unrecognised series leaves both the port and pairingType unchanged. super runs
				// first, so the description is stored before its port is changed.
				serviceDescription.setPort(55000);
				pairingType = PairingType.FIRST_SCREEN;
			} else if (TvModelSeries.isPinCodeSeries(series)) {
				serviceDescription.setPort(8000);
				pairingType = PairingType.PIN_CODE;
			} else if (TvModelSeries.isModernSeries(series)) {
				serviceDescription.setPort(8001);
				pairingType = PairingType.FIRST_SCREEN;
			} else {
				Log.d(Util.T, "Check service description setter in Samsung series. Unable detect series.");
			}
		}
	}

	/**
	 * Make mandatory http request for Samsung devices.
	 * @param httpRequest Http request command.
	 */
	@Override
	public void sendCommand(HttpRequest httpRequest) {
		// Runs off the calling thread. Results reach the request's listener only through
		// Util.postSuccess or Util.postError.
		Util.runInBackground(() -> {
			final Object payload = httpRequest.getPayload();
			try {
				final URI url = URI.create(httpRequest.getTarget());
				final HttpConnection request = HttpConnection.open(url);

				if (payload != null) {
					request.setBodyText(payload.toString());
					request.setHeader("Content-Type", "application/json");
					// The Content-Length is the character count of the body. That equals its byte
					// length only for ASCII text.
					request.setHeader("Content-Length", String.valueOf(payload.toString().length()));
				}

				// The method name is matched case-insensitively. A name other than these four
				// leaves HttpConnection's default method in place.
				if (httpRequest.getHttpMethod().equalsIgnoreCase("POST")) {
					request.setMethod(HttpConnection.HttpMethod.POST);
				} else if (httpRequest.getHttpMethod().equalsIgnoreCase("DELETE")) {
					request.setMethod(HttpConnection.HttpMethod.DELETE);
				} else if (httpRequest.getHttpMethod().equalsIgnoreCase("GET")) {
					request.setMethod(HttpConnection.HttpMethod.GET);
				} else if (httpRequest.getHttpMethod().equalsIgnoreCase("PUT")) {
					request.setMethod(HttpConnection.HttpMethod.PUT);
				}

				request.execute();
				final int responseCode = request.getResponseCode();

				// Only 200 counts as success. Any other status, including other 2xx codes, is
				// reported as an error.
				if (responseCode == 200) {
					Util.postSuccess(httpRequest.getResponseListener(), request.getResponseText());
				} else {
					Util.postError(httpRequest.getResponseListener(), ServiceError.fromStatusCode(responseCode));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Transport failures are reported with code 0.
				Util.postError(httpRequest.getResponseListener(), new ServiceError(0, e.getMessage(), null));
			}
		});
	}

	/** Returns the secure pairing API. */
	public SecurePairingApi getSecurePairingApi() {
		return this.securePairingApi;
	}

	/**
	 * Send remote key.
	 * @param code key code to send
	 * @param listener asynchronous listener
	 */
	@Override
	public void sendKeyCode(KeyCode code, ResponseListener listener) {
		// The listener gets success once the key is handed to the socket (nothing without one);
		// key codes without a case get notSupported.
		final boolean open = connection != null; // read first: a TV that powers off closes the socket at once
		switch (code) {
		case NUM_0:
			sendRemoteKey(RemoteKey.NUMBER_0.getCode());
			break;
		case NUM_1:
			sendRemoteKey(RemoteKey.NUMBER_1.getCode());
			break;
		case NUM_2:
			sendRemoteKey(RemoteKey.NUMBER_2.getCode());
			break;
		case NUM_3:
			sendRemoteKey(RemoteKey.NUMBER_3.getCode());
			break;
		case NUM_4:
			sendRemoteKey(RemoteKey.NUMBER_4.getCode());
			break;
		case NUM_5:
			sendRemoteKey(RemoteKey.NUMBER_5.getCode());
			break;
		case NUM_6:
			sendRemoteKey(RemoteKey.NUMBER_6.getCode());
			break;
		case NUM_7:
			sendRemoteKey(RemoteKey.NUMBER_7.getCode());
			break;
		case NUM_8:
			sendRemoteKey(RemoteKey.NUMBER_8.getCode());
			break;
		case NUM_9:
			sendRemoteKey(RemoteKey.NUMBER_9.getCode());
			break;
		case KEY_LEFT:
			sendRemoteKey(RemoteKey.KEY_LEFT.getCode());
			break;
		case KEY_RIGHT:
			sendRemoteKey(RemoteKey.KEY_RIGHT.getCode());
			break;
		case KEY_UP:
			sendRemoteKey(RemoteKey.KEY_UP.getCode());
			break;
		case KEY_DOWN:
			sendRemoteKey(RemoteKey.KEY_DOWN.getCode());
			break;
		case HOME:
			// Modern series use HOME; all others use HOME_2015.
			sendRemoteKey(TvModelSeries.isModernSeries(TvModelSeries.fromModelName(serviceDescription.getModelName())) ? RemoteKey.HOME.getCode() : RemoteKey.HOME_2015.getCode());
			break;
		case KEY_HDMI:
			sendRemoteKey(RemoteKey.KEY_HDMI.getCode());
			break;
		case MENU:
			sendRemoteKey(RemoteKey.MENU.getCode());
			break;
		case TOOLS:
			sendRemoteKey(RemoteKey.TOOLS.getCode());
			break;
		case BACK:
			sendRemoteKey(RemoteKey.BACK.getCode());
			break;
		case GUIDE:
			sendRemoteKey(RemoteKey.GUIDE.getCode());
			break;
		case EXIT:
			sendRemoteKey(RemoteKey.EXIT.getCode());
			break;
		case PREVIOUS_CHANNEL:
			sendRemoteKey(RemoteKey.PREVIOUS_CHANNEL.getCode());
			break;
		case SOURCE:
			sendRemoteKey(RemoteKey.SOURCE.getCode());
			break;
		case SEARCH:
			sendRemoteKey(TvModelSeries.isModernSeries(TvModelSeries.fromModelName(serviceDescription.getModelName())) ? RemoteKey.SEARCH.getCode() : RemoteKey.SEARCH_2015.getCode());
			break;
		case MANUAL:
			final TvModelSeries model = TvModelSeries.fromModelName(serviceDescription.getModelName());
			// Modern series and J_SERIES use MANUAL; all others use MANUAL_2014.
			sendRemoteKey(TvModelSeries.isModernSeries(model) || model == TvModelSeries.J_SERIES ? RemoteKey.MANUAL.getCode() : RemoteKey.MANUAL_2014.getCode());
			break;
		case INFO:
			sendRemoteKey(RemoteKey.INFO.getCode());
			break;
		case STATUS:
			sendRemoteKey(RemoteKey.STATUS.getCode());
			break;
		case WWW:
			sendRemoteKey(RemoteKey.WWW.getCode());
			break;
		case THREED:
			sendRemoteKey(RemoteKey.THREED.getCode());
			break;
		case SUBTITLE:
			sendRemoteKey(RemoteKey.SUBTITLE.getCode());
			break;
		case TTX_MIX:
			sendRemoteKey(RemoteKey.TTX_MIX.getCode());
			break;
		case ASPECT_RATIO:
			sendRemoteKey(RemoteKey.ASPECT_RATIO.getCode());
			break;
		case ANTENA:
			sendRemoteKey(RemoteKey.ANTENA.getCode());
			break;
		case CH_LIST:
			sendRemoteKey(RemoteKey.CH_LIST.getCode());
			break;
		case PLAY:
			sendRemoteKey(RemoteKey.PLAY.getCode());
			break;
		case PAUSE:
			sendRemoteKey(RemoteKey.PAUSE.getCode());
			break;
		case STOP:
			sendRemoteKey(RemoteKey.STOP.getCode());
			break;
		case FAST_FORWARD:
			sendRemoteKey(RemoteKey.FAST_FORWARD.getCode());
			break;
		case REWIND:
			sendRemoteKey(RemoteKey.REWIND.getCode());
			break;
		case SKIP_FORWARD:
			sendRemoteKey(RemoteKey.SKIP_FORWARD.getCode());
			break;
		case SKIP_BACKWARD:
			sendRemoteKey(RemoteKey.SKIP_BACKWARD.getCode());
			break;
		case RECORD:
			sendRemoteKey(RemoteKey.RECORD.getCode());
			break;
		case REPEAT:
			sendRemoteKey(RemoteKey.REPEAT.getCode());
			break;
		case VOLUME_UP:
			sendRemoteKey(RemoteKey.VOLUME_UP.getCode());
			break;
		case VOLUME_DOWN:
			sendRemoteKey(RemoteKey.VOLUME_DOWN.getCode());
			break;
		case MUTE:
			sendRemoteKey(RemoteKey.MUTE.getCode());
			break;
		case CHANNEL_UP:
			sendRemoteKey(RemoteKey.CHANNEL_UP.getCode());
			break;
		case CHANNEL_DOWN:
			sendRemoteKey(RemoteKey.CHANNEL_DOWN.getCode());
			break;
		case BLUE:
			sendRemoteKey(RemoteKey.BLUE.getCode());
			break;
		case GREEN:
			sendRemoteKey(RemoteKey.GREEN.getCode());
			break;
		case RED:
			sendRemoteKey(RemoteKey.RED.getCode());
			break;
		case YELLOW:
			sendRemoteKey(RemoteKey.YELLOW.getCode());
			break;
		case POWER:
			final TvModelSeries series = TvModelSeries.fromModelName(serviceDescription.getModelName());
			// H_SERIES and legacy series use POWER_2014; all others use POWER.
			sendRemoteKey(series == TvModelSeries.H_SERIES || TvModelSeries.isLegacySeries(series)
					? RemoteKey.POWER_2014.getCode() : RemoteKey.POWER.getCode());
			break;
		case ENTER:
			sendRemoteKey(RemoteKey.OK.getCode());
			break;
		default:
			Util.postError(listener, ServiceError.notSupported());
			return;
		}
		if (open) Util.postSuccess(listener, null);
	}

	public KeyControl getKeyControl() {
		return this;
	}

	public Capability.CapabilityLevel getKeyControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	public void press(KeyCode keyCode) {
		// Not supported
	}

	@Override
	public void sendPressKeyCode(KeyCode keyCode, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	@Override
	public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener listener) {
		if (connection == null) return;

		Object command = null;

		switch (keyCode) {
			case KEY_LEFT:
				command = connection.commands().releaseKey(RemoteKey.KEY_LEFT.getCode());
				break;
			case KEY_RIGHT:
				command = connection.commands().releaseKey(RemoteKey.KEY_RIGHT.getCode());
				break;
			case KEY_UP:
				command = connection.commands().releaseKey(RemoteKey.KEY_UP.getCode());
				break;
			case KEY_DOWN:
				command = connection.commands().releaseKey(RemoteKey.KEY_DOWN.getCode());
				break;
		}

		if (command != null) connection.send(command);
	}

	public TextInputControl getTextInputControl() {
		return this;
	}

	public Capability.CapabilityLevel getTextInputControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	/**
	 * Send text text to connect keyboard
	 * @param text string of text will send to connect
	 */
	@Override
	public void sendText(String text) {
		if (connection == null) {
			return;
		}

		Object command = connection.commands().text(text);

		connection.send(command);
	}

	/**
	 * Send enter command to connect
	 */
	public void sendEnter() {
		if (connection == null) {
			return;
		}

		Object command = connection.commands().enter();

		connection.send(command);
	}

	/**
	 * Send delete command to connect
	 */
	@Override
	public void sendDelete() {
		sendText("");
	}

	/**
	 * Subscribe to keyboard text changes
	 * @param listener asynchronous listener
	 */
	public ServiceSubscription subscribeTextInputStatus(TextInputStatusListener listener) {
		// A null listener is ignored. Duplicates are not filtered, unlike the app-list callbacks.
		// No subscription is returned, so listeners are removed only by disconnect().
		if (listener != null)
			textInputListeners.add(listener);

		return null;
	}

	public MouseControl getMouseControl() {
		return this;
	}

	public Capability.CapabilityLevel getMouseControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	/**
	 * Connect to mouse socket
	 */
	public void connectMouse() {
		// Not need to do anything
	}

	/**
	 * Disconnect to mouse socket
	 */
	public void disconnectMouse() {
		// Not need to do anything
	}

	/**
	 * Move mouse from current position
	 * @param dx coordinate delta x axis between current position and next position
	 * @param dy coordinate delta y axis between current position and next position
	 */
	public void move(double dx, double dy) {
		if (connection != null) {
			// The cast truncates toward zero: dx 2.7 gives 2 and dx -2.7 gives -2. The second
			// point is always the origin.
			final Object command = connection.commands().move(new Point((int) dx, (int) dy), new Point(0, 0));

			connection.send(command);
		}
	}

	/**
	 * Move mouse current position from {@link android.graphics.PointF}
	 * @param point coordinate between current position and next position
	 */
	public void move(PointF point) {
		if (connection != null) {
			final Object command = connection.commands().move(new Point((int) point.x, (int) point.y), new Point(0, 0));

			connection.send(command);
		}
	}

	/**
	 * Move mouse point from top, down, left or right following area screen
	 * @param key described by {@link KeyCode}
	 */
	public void move(KeyCode key) {
		if (key == null)
			return;

		String keyCode = null;
		switch (key) {
		case KEY_LEFT:
			keyCode = RemoteKey.KEY_LEFT.getCode();
			break;
		case KEY_RIGHT:
			keyCode = RemoteKey.KEY_RIGHT.getCode();
			break;
		case KEY_UP:
			keyCode = RemoteKey.KEY_UP.getCode();
			break;
		case KEY_DOWN:
			keyCode = RemoteKey.KEY_DOWN.getCode();
			break;
		}

		if (keyCode != null && connection != null) {
			final Object command = connection.commands().moveKey(keyCode);

			connection.send(command);
		}
	}

	/**
	 * Scroll mouse current position
	 * <p>
	 * Due to connect, this command is not supported
	 * @param dx coordinate delta x axis between current position and next position
	 * @param dy coordinate delta y axis between current position and next position
	 */
	public void scroll(double dx, double dy) {
		// Not supported
	}

	/**
	 * Scroll mouse current position
	 * @param point coordinate between current position and next position
	 */
	public void scroll(PointF point) {
		// Not supported
	}

	/**
	 * Click event on mouse
	 */
	public void click() {
		// A click is sent as the ENTER key, which maps to RemoteKey.OK.
		sendKeyCode(KeyCode.ENTER, null);
	}

	/**
	 * Release on mouse
	 * @param x coordinate x axis of mouse position
	 * @param y coordinate y axis of mouse position
	 */
	public void release(double x, double y) {
		if (connection == null) {
			return;
		}

		// Coordinates are truncated toward zero, as in move().
		final Object command = connection.commands().release(new Point((int) x, (int) y));

		connection.send(command);
	}

	/**
	 * Release a direction key
	 * @param key described by {@link KeyCode}
	 */
	public void release(KeyCode key) {
		if (key == null)
			return;

		String keyCode = null;
		switch (key) {
		case KEY_LEFT:
			keyCode = RemoteKey.KEY_LEFT.getCode();
			break;
		case KEY_RIGHT:
			keyCode = RemoteKey.KEY_RIGHT.getCode();
			break;
		case KEY_UP:
			keyCode = RemoteKey.KEY_UP.getCode();
			break;
		case KEY_DOWN:
			keyCode = RemoteKey.KEY_DOWN.getCode();
			break;
		}

		if (keyCode != null && connection != null) {
			final Object command = connection.commands().releaseKey(keyCode);

			connection.send(command);
		}
	}

	public MediaControl getMediaControl() {
		return this;
	}

	public Capability.CapabilityLevel getMediaControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	/**
	 * Play media on connect
	 * @param listener asynchronous listener
	 */
	public void play(ResponseListener listener) {
		sendKeyCode(KeyCode.PLAY, listener);
	}

	/**
	 * Pause media on connect
	 * @param listener asynchronous listener
	 */
	public void pause(ResponseListener listener) {
		sendKeyCode(KeyCode.PAUSE, listener);
	}

	/**
	 * Stop media on connect
	 * @param listener asynchronous listener
	 */
	public void stop(ResponseListener listener) {
		sendKeyCode(KeyCode.STOP, listener);
	}

	/**
	 * Previous media on connect
	 * @param listener asynchronous listener
	 */
	public void previous(ResponseListener listener) {
		sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
	}

	/**
	 * Next media on connect
	 * @param listener asynchronous listener
	 */
	public void next(ResponseListener listener) {
		sendKeyCode(KeyCode.SKIP_FORWARD, listener);
	}

	/**
	 * Rewind media on connect
	 * @param listener asynchronous listener
	 */
	@Override
	public void rewind(ResponseListener listener) {
		sendKeyCode(KeyCode.REWIND, listener);
	}

	/**
	 * Fast forward media on connect
	 * @param listener asynchronous listener
	 */
	@Override
	public void fastForward(ResponseListener listener) {
		sendKeyCode(KeyCode.FAST_FORWARD, listener);
	}

	/**
	 * Seek media on connect
	 * [NOT SUPPORTED] callback Error
	 * @param position in milliseconds
	 * @param listener asynchronous listener
	 */
	public void seek(long position, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public ServiceSubscription subscribePlayState(PlayStateListener listener) {
		return null;
	}

	public void addPositionListener(PositionListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removePositionListener(PositionListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void addDurationListener(DurationListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removeDurationListener(DurationListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void addPlayStateListener(PlayStateListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void removePlayStateListener(PlayStateListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public PowerControl getPowerControl() {
		return this;
	}

	public Capability.CapabilityLevel getPowerControlCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	/**
	 * Power on.
	 * <p>
	 * Samsung: Not supported
	 * @param listener asynchronous listener
	 */
	public void powerOn(ResponseListener listener) {
		// Not supported
		Util.postError(listener, ServiceError.notSupported());
	}

	/**
	 * Power off.
	 * @param listener asynchronous listener
	 */
	@Override
	public void powerOff(ResponseListener listener) {
		sendKeyCode(KeyCode.POWER, listener);
	}

	/**
	 * Get current power status.
	 * <p>
	 * Samsung: Not supported
	 * @param listener asynchronous listener
	 */
	public void powerStatus(ResponseListener listener) {
		// Not supported
		Util.postError(listener, ServiceError.notSupported());
	}

	public Launcher getLauncher() {
		return this;
	}

	public Capability.CapabilityLevel getLauncherCapabilityLevel() {
		return Capability.CapabilityLevel.HIGH;
	}

	@Override
	public void getAppList(AppListListener listener) {
		// Without a socket or a listener this returns without any callback.
		if (connection == null) return;

		if (listener == null) return;

		final String modelName = serviceDescription.getModelName();
		// The fixed list is delivered at once on the caller's thread, not through the UI thread.
		// Arrays.asList returns a fixed-size list.
		if (TvModelSeries.hasFixedAppList(modelName)) {
			// Fixed list of apps for this series
			//                        appId | appName
			final AppInfo[] apps = {new AppInfo("3201907018807", "Netflix"),
									new AppInfo("111299001912", "YouTube"),
									new AppInfo("3201707014489", "YouTube TV"),
									new AppInfo("3201611010983", "YouTube Kids"),
									new AppInfo("3201910019365", "Prime Video"),
									new AppInfo("3201901017640", "Disney+"),
									new AppInfo("3201807016597", "Apple TV"),
									new AppInfo("3201606009684", "Spotify"),
									new AppInfo("3201601007230", "HBO Max"),
									new AppInfo("3201601007625", "Hulu"),
									new AppInfo("3201511006428", "Rakuten TV"),
									new AppInfo("3201512006963", "Plex"),
									new AppInfo("3201803015944", "Discovery+"),
									new AppInfo("3202008021577", "Tik Tok"),
									new AppInfo("11091000000", "Facebook Watch"),
									new AppInfo("3202008021577", "DAZN"),
									new AppInfo("3201603008746", "NOW TV"),
									new AppInfo("111012010001", "Vudu"),
									new AppInfo("3201504001965", "Tubi"),
									new AppInfo("3201910019378", "SmartThings"),
									new AppInfo("3201908019041", "Apple Music"),
									new AppInfo("3201907018784", "Internet"),
									new AppInfo("3201602007865", "BBC News"),
									new AppInfo("3201506003488", "Crave")};
			listener.onSuccess(Arrays.asList(apps));
		} else {
			final Object command = connection.commands().appList();

			if (command == null) {
				// The error is reported with a null ServiceError.
				listener.onError(null);
			} else {
				// A listener already waiting is not added twice, so it gets one onSuccess per
				// reply.
				if (!appListCallbacks.contains(listener))
					appListCallbacks.add(listener);

				connection.send(command);
			}
		}
	}

	@Override
	public void getRunningApp(RunningAppListener listener) {
		// Not supported
	}

	public ServiceSubscription subscribeRunningApp(RunningAppListener listener) {
		return null;
	}

	/**
	 * launch app by id.
	 * @param appId app id
	 * @param listener asynchronous listener
	 */
	public void launchApp(String appId, AppLaunchListener listener) {
		launchAppWithInfo(new AppInfo(appId), listener);
	}

	public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
		launchAppWithInfo(appInfo, null, listener);
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
		final String id = appInfo.getId();
		// A null id or a non-modern series returns silently. The request carries no listener, so
		// the caller of this method is never notified. That is why the launch helpers below check
		// the series first and post notSupported themselves.
		if (id == null) return;

		final TvModelSeries model = TvModelSeries.fromModelName(serviceDescription.getModelName());
		if (!TvModelSeries.isModernSeries(model)) {
			return;
		}

		final String ipAddress = serviceDescription.getIpAddress();
		final String uri = "http://" + ipAddress + ":8001/" + "api/v2/applications/" + id;

		final HttpRequest request = new HttpRequest(this, uri, null, null);
		request.setHttpMethod("POST");
		request.send();
	}

	/**
	 * launch app store
	 * It is not available for older series and returns an error
	 * @param appId not used
	 * @param listener asynchronous listener
	 */
	public void launchAppStore(String appId, AppLaunchListener listener) {
		final TvModelSeries series = TvModelSeries.fromModelName(serviceDescription.getModelName());
		// Non-modern series get notSupported here, because launchAppWithInfo would return without
		// notifying.
		if (!TvModelSeries.isModernSeries(series)) {
			Util.postError(listener, ServiceError.notSupported());
			return;
		}
		launchAppWithInfo(new AppInfo("3201710015037", "Samsung Galaxy Store"), listener);
	}

	/**
	 * launch browser
	 * @param appId not used
	 * @param listener asynchronous listener
	 */
	public void launchBrowser(String appId, AppLaunchListener listener) {
		launchAppWithInfo(new AppInfo("org.tizen.browser"), listener);
	}

	/**
	 * Launch YouTube app on connect
	 * @param contentId content id
	 * @param listener asynchronous listener
	 */
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		launchYouTube(contentId, 0, listener);
	}

	/**
	 * Launch YouTube app on connect
	 * @param contentId content id
	 * @param startTime start on seconds time
	 * @param listener asynchronous listener
	 */
	public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
		final TvModelSeries series = TvModelSeries.fromModelName(serviceDescription.getModelName());
		if (!TvModelSeries.isModernSeries(series)) {
			Util.postError(listener, ServiceError.notSupported());
		} else {
			launchAppWithInfo(new AppInfo("111299001912", "YouTube"), listener);
		}
	}

	/**
	 * Launch hulu app on connect
	 * Throws an error for not supported series
	 * @param id content id
	 * @param listener asynchronous listener
	 */
	public void launchHulu(String id, AppLaunchListener listener) {
		final TvModelSeries series = TvModelSeries.fromModelName(serviceDescription.getModelName());
		if (!TvModelSeries.isModernSeries(series)) {
			Util.postError(listener, ServiceError.notSupported());
		} else {
			launchAppWithInfo(new AppInfo("3201601007625", "Hulu"), listener);
		}
	}

	/**
	 * Launch netflix app on connect
	 * Throws an error for not supported series
	 * @param contentId content id
	 * @param listener asynchronous listener
	 */
	public void launchNetflix(String contentId, AppLaunchListener listener) {
		final TvModelSeries model = TvModelSeries.fromModelName(serviceDescription.getModelName());
		if (!TvModelSeries.isModernSeries(model)) {
			Util.postError(listener, ServiceError.notSupported());
		} else {
			// The Netflix app id depends on hasNewNetflixId for the detected series.
			final String appId = TvModelSeries.hasNewNetflixId(model)
					? "3201907018807"
					: "11101200001";
			launchAppWithInfo(new AppInfo(appId, "Netflix"), listener);
		}
	}

	/**
	 * Launch amazon app on connect
	 * Throws an error for not supported series
	 * @param contentId content id
	 * @param listener asynchronous listener
	 */
	public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
		final TvModelSeries series = TvModelSeries.fromModelName(serviceDescription.getModelName());
		if (!TvModelSeries.isModernSeries(series)) {
			Util.postError(listener, ServiceError.notSupported());
		} else {
			launchAppWithInfo(new AppInfo("amazon"), listener);
		}
	}

	/**
	 * Close app launches
	 * [NOT SUPPORTED]
	 * @param appSession launched app on connect
	 * @param listener asynchronous listener
	 */
	@Override
	public void closeApp(LaunchSession appSession, ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		// Not supported
	}

	public ServiceSubscription subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
		// Not supported
		return null;
	}

	@Override
	public void back(ResponseListener listener) {
		sendKeyCode(KeyCode.BACK, listener);
	}

	public void channelUp(ResponseListener listener) {
		sendKeyCode(KeyCode.CHANNEL_UP, listener);
	}

	public void channelDown(ResponseListener listener) {
		sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
	}

	@Override
	public void down(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_DOWN, listener);
	}

	public void info(ResponseListener listener) {
		sendKeyCode(KeyCode.INFO, listener);
	}

	@Override
	public void home(ResponseListener listener) {
		sendKeyCode(KeyCode.HOME, listener);
	}

	@Override
	public void left(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_LEFT, listener);
	}

	@Override
	public void right(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_RIGHT, listener);
	}

	public void volumeDown(ResponseListener listener) {
		sendKeyCode(KeyCode.VOLUME_DOWN, listener);
	}

	public void volumeUp(ResponseListener listener) {
		sendKeyCode(KeyCode.VOLUME_UP, listener);
	}

	public void volumeMute(ResponseListener listener) {
		sendKeyCode(KeyCode.MUTE, listener);
	}

	@Override
	public void up(ResponseListener listener) {
		sendKeyCode(KeyCode.KEY_UP, listener);
	}

	@Override
	public void ok(ResponseListener listener) {
		sendKeyCode(KeyCode.ENTER, listener);
	}

	public void instantReplay(ResponseListener listener) {
		Util.postError(listener, ServiceError.notSupported());
	}

	@Override
	public Capability.CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
		// Classes are compared with equals, so a subinterface of these capabilities falls through
		// to NOT_SUPPORTED.
		if (clazz.equals(MouseControl.class)) {
			return getMouseControlCapabilityLevel();
		} else if (clazz.equals(TextInputControl.class)) {
			return getTextInputControlCapabilityLevel();
		} else if (clazz.equals(PowerControl.class)) {
			return getPowerControlCapabilityLevel();
		} else if (clazz.equals(KeyControl.class)) {
			return getKeyControlCapabilityLevel();
		} else if (clazz.equals(MediaControl.class)) {
			return getMediaControlCapabilityLevel();
		} else if (clazz.equals(Launcher.class)) {
			return getLauncherCapabilityLevel();
		} else {
			return Capability.CapabilityLevel.NOT_SUPPORTED;
		}
	}
}
