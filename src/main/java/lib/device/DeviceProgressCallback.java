package lib.device;

import lib.type.VeSMethod;

/**
 * The progress window that the library's caller hands to a device driver: the driver shows and
 * hides it, writes its messages and runs each device operation through MethodExecute. The caller
 * implements the window; MethodExecute runs the operation unless the caller overrides it, for
 * example to run it while the window waits for a cancel.
 */
public interface DeviceProgressCallback {
	/**
	 * Thrown by MethodExecute when the operator cancels the operation in the window.
	 */
	class ProgressException extends Exception {
		private static final long serialVersionUID = 1L;

		public ProgressException(String as_message) {
			super(as_message);
		}
	}

	boolean isVisible();

	void onVisible(boolean ab_visible);

	/**
	 * The driver's operation was aborted: the window closes.
	 */
	void onCancel();

	void onWindowClose();

	void onProgressMessage(String as_message);

	/**
	 * As onProgressMessage(String); the flag says whether the operator may cancel while the
	 * message is shown.
	 */
	void onProgressMessage(String as_message, boolean ab_cancel);

	/**
	 * The message on what the device is doing, beside the one for the operator.
	 */
	void onProcessMessage(String as_message);

	/**
	 * Runs the method with the arguments. The flag is true when the method waits on the cardholder
	 * (a key, a card, a PIN), so the window holds the transaction until it returns; this default
	 * runs the method at once either way. An exception from the method comes out unwrapped.
	 */
	default void MethodExecute(VeSMethod ao_method, Object[] ao_argument, boolean ab_block_transaction) throws ProgressException, Exception {
		ao_method.Invoke(ao_argument);
	}
}
