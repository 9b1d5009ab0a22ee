package lib.device;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lib.type.VeSException;
import lib.type.VeSMethod;

class DeviceProgressCallbackTest
{
	private String is_run;

	private void Run(String as_text) throws VeSException
	{
		is_run = as_text;
		if (as_text == null)
			throw new VeSException("none");
	}

	@Test
	void MethodExecuteRunsPrivateMethod() throws Exception
	{
		DeviceProgressCallback lo_window = new DeviceProgressCallback()
		{
			public boolean isVisible() { return false; }
			public void onVisible(boolean ab_visible) {}
			public void onCancel() {}
			public void onWindowClose() {}
			public void onProgressMessage(String as_message) {}
			public void onProgressMessage(String as_message, boolean ab_cancel) {}
			public void onProcessMessage(String as_message) {}
		};
		VeSMethod lo_method = new VeSMethod(DeviceProgressCallbackTest.class, this, "Run", new Class[] { String.class });
		lo_window.MethodExecute(lo_method, new Object[] { "ok" }, true);
		assertEquals("ok", is_run);
		assertEquals("none", assertThrows(VeSException.class, () -> lo_window.MethodExecute(lo_method, new Object[] { null }, false)).getMessage());
	}
}
