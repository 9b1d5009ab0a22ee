package lib.device.pinpad;

import java.util.ArrayList;
import java.util.List;

import lib.device.DeviceProgressCallback;

/**
 * The progress window a caller hands to the pinpad: it keeps the messages it was given.
 */
class PinpadJanela implements DeviceProgressCallback {
	final List<String> io_mensagens = new ArrayList<>();
	boolean ib_visible;

	public boolean isVisible() { return ib_visible; }
	public void onVisible(boolean ab_visible) { ib_visible = ab_visible; }
	public void onCancel() { io_mensagens.add("cancel"); }
	public void onWindowClose() { io_mensagens.add("close"); }
	public void onProgressMessage(String as_message) { io_mensagens.add(as_message); }
	public void onProgressMessage(String as_message, boolean ab_cancel) { io_mensagens.add(as_message); }
	public void onProcessMessage(String as_message) { io_mensagens.add(as_message); }
}
