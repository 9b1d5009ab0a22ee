package lib.comm.structure;

import java.io.Serializable;

/**
 * A service that a remote station executes: its name, the class of the object sent to it and
 * whether that object must be sent.
 */
public class VeSCommService implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String is_service;
	public final Class<?> io_class_send;
	public final boolean ib_object_send_mandatory;

	public VeSCommService(String as_service, Class<?> ao_class_send, boolean ab_object_send_mandatory) {
		is_service = as_service;
		io_class_send = ao_class_send;
		ib_object_send_mandatory = ab_object_send_mandatory;
	}
}
