package lib.comm.structure;

import java.io.Serializable;
import java.time.Instant;

import lib.VeSUtil;

/** Object to hold data received from message structure it knows about services */
public class VeSCommServiceExecuting implements Cloneable, Serializable {

	private static final long serialVersionUID = 2385852881737345599L;
	
	/** Address to where to send the information */
	public final String[] is_address;
	/** Serviço a ser executado */
	public final VeSCommService io_service;
	/** Objeto usado na execução do serviço */
	public Serializable io_executing;

	private final Instant created;

	private final int maxDelayTimeoutPercent = 90;

	private long connectionIdentifier;

	private transient Instant delayTimestampTimeout = null;

	private transient int delayTimeout;

	private String remoteHost;

	private String remoteMac;

	@SuppressWarnings("unused")
	private VeSCommServiceExecuting() {
		this((Object)null, null, null);
	}
	/**
	 * Create the object to store the information of the service being executed by remote station only and with local object previous transmitted
	 * @param ao_service Service to execute at remote station
	 * @throws IllegalArgumentException Case the object not defined
	 */
	public VeSCommServiceExecuting(VeSCommService ao_service, Serializable ao_executing) throws IllegalArgumentException {
		this((Object)null, ao_service, ao_executing);
	}
	/**
	 * Create the object to store the information of the service executed by informed remote station and with local object previous transmitted
	 * @param as_address Address of remote station to where to send
	 * @param ao_service Service to execute at remote station
	 * @throws IllegalArgumentException Case the object not defined
	 */
	public VeSCommServiceExecuting(String as_address, VeSCommService ao_service, Serializable ao_executing) throws IllegalArgumentException {
		this(new String[] {as_address}, ao_service, ao_executing);
	}

	/**
	 * Create the object to store the information of the service being executed by informed remote station and with local object previous transmitted, also the delayTimeout time (in
	 * seconds) for assign to this service execution. When positive, the delayTimestampTimeout moment is calculated as
	 * 'maxDelayTimeoutPercent' of the delayTimeout counted from now.
	 * 
	 * @param as_address Address of remote station where to send.
	 * @param ao_service Service to execute at remote station
	 * @param delayTimeout Time (in seconds): zero value not checks; positive values are used for delayTimestampTimeout moment calculation
	 * @throws IllegalArgumentException Case the object not defined
	 */
	public VeSCommServiceExecuting(String as_address, VeSCommService ao_service, Serializable ao_executing, int delayTimeout) throws IllegalArgumentException {
		this(new String[] {as_address}, ao_service, ao_executing);
		this.delayTimeout = delayTimeout;
		configureDelayTimestampTimeout(delayTimeout);
	}
	/**
	 * Create the object to store the information of the service being executed by informed remote stations and with local object previous transmitted
	 * @param as_address Address of remote station to where to send
	 * @param ao_service Service to execute at remote station
	 * @throws IllegalArgumentException Case the object not defined
	 */
	public VeSCommServiceExecuting(String[] as_address, VeSCommService ao_service, Serializable ao_executing) throws IllegalArgumentException {
		this((Object)as_address, ao_service, ao_executing);
		if (as_address == null || as_address.length != VeSUtil.ArrayNullRemove(as_address).length)
			throw new IllegalArgumentException("Destine address when specified can't be null");
	}

	public VeSCommServiceExecuting(String[] as_address, String remoteHost, String remoteMac, VeSCommService ao_service, Serializable ao_executing) throws IllegalArgumentException {
		this((Object)as_address, ao_service, ao_executing);
		if (as_address == null || as_address.length != VeSUtil.ArrayNullRemove(as_address).length)
			throw new IllegalArgumentException("Destine address when specified can't be null");
		this.remoteHost = remoteHost;
		this.remoteMac = remoteMac;
	}

	/**
	 * Create the object to store the information of the service executed by informed remote stations and with local object previous transmitted, also the delayTimeout time (given in
	 * seconds) for assign to this service execution. When positive, the delayTimestampTimeout moment is calculated as
	 * 'maxDelayTimeoutPercent' of the delayTimeout counted from now.
	 * 
	 * @param as_address Address of remote stations where to send.
	 * @param ao_service Service to execute at remote stations
	 * @param delayTimeout Time (in seconds): zero value not checks; positive values are used for delayTimestampTimeout moment calculation
	 * @throws IllegalArgumentException Case the object not defined
	 */
	public VeSCommServiceExecuting(String[] as_address, VeSCommService ao_service, Serializable ao_executing, int delayTimeout) throws IllegalArgumentException {
		this(as_address, ao_service, ao_executing);
		this.delayTimeout = delayTimeout;
		configureDelayTimestampTimeout(delayTimeout);
	}
	/**
	 * Create the object to store the information of the service executed by informed remote stations and with local object previous transmitted
	 * @param as_address Address of remote stations to where to send
	 * @param ao_service Service to execute at remote stations
	 * @throws IllegalArgumentException Case the object not defined
	 */
	private VeSCommServiceExecuting(Object as_address, VeSCommService ao_service, Serializable ao_executing) throws IllegalArgumentException {
		super();
		if (ao_service == null)
			throw new IllegalArgumentException("The service to be executed must be specified");
		if (ao_executing == null && ao_service.ib_object_send_mandatory || ao_executing != null && ao_executing.getClass() != ao_service.io_class_send)
			throw new IllegalArgumentException("Object to be used on service execution is not the same specified on service definition");
		this.is_address = (String[]) as_address;
		this.io_service = ao_service;
		this.io_executing = ao_executing;
		this.created = Instant.now();
	}

	private void configureDelayTimestampTimeout(int delayTimeout) {
		if (delayTimeout > 0) {
			delayTimestampTimeout = Instant.now().plusSeconds((delayTimeout * (long) getMaxDelayTimeoutPercent()) / 100);
		}
	}

	@Override
	public String toString() {
		return getClass().getName()+"\n"+
		"Service: "+io_service.is_service+"\n"+
		"Address: "+(is_address == null ? is_address : VeSUtil.ArrayToString(is_address, ", "))+"\n"+
		"Object: "+io_executing;
	}
	public Instant getCreated() {
		return created;
	}

	public int getDelayTimeout() {
		return delayTimeout;
	}

	public int getMaxDelayTimeoutPercent() {
		return maxDelayTimeoutPercent;
	}

	public Instant getDelayTimestampTimeout() {
		return delayTimestampTimeout;
	}

	public long getConnectionIdentifier() {
		return connectionIdentifier;
	}

	public void setConnectionIdentifier(long connectionIdentifier) {
		this.connectionIdentifier = connectionIdentifier;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public String getRemoteMac() {
		return remoteMac;
	}
	@Override
	public final VeSCommServiceExecuting clone() throws CloneNotSupportedException {
		return (VeSCommServiceExecuting) super.clone();
	}
}
