package lib.comm.structure;

import java.io.Serializable;

/**
 * The answer to a service request: the request and what its execution gave.
 */
public class VeSCommServiceExecuted implements Serializable {
	private static final long serialVersionUID = 1L;

	public final VeSCommServiceExecuting io_executing;
	public final Serializable io_executed;

	public VeSCommServiceExecuted(VeSCommServiceExecuting ao_executing, Serializable ao_executed) {
		io_executing = ao_executing;
		io_executed = ao_executed;
	}

	@Override
	public String toString() {
		return getClass().getName() + "\nService: " + io_executing.io_service.is_service + "\nExecuted: " + io_executed;
	}
}
