package eu.calrenor.sla.client.exceptions;

 /**
  * Exception class used for all the errors in the Client side for wrong method calls.
  */
public class UserClientFault extends Exception {


	private static final long serialVersionUID = 1L;
	
	public UserClientFault(){
		super();
	}
	
	/**
	 * Keeping the underlying exception as cause leaves its stack trace available to callers.
	 */
	public UserClientFault(String message,Throwable cause){
		super(message, cause);
	}
	
	public UserClientFault(String message){
		super(message);
	}
	
	public UserClientFault(Throwable cause){
		super(cause);
	}

}
