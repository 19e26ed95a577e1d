/*
 * Holds the data gathered for one HTTP transaction: request method and URI, form body, request and
 * response header text, status and error details, start and end times, and a completion flag.
 * There is no logic beyond accessors and a copy constructor, so nothing here checks that fields
 * agree with each other.
 */
package com.selnenia.foglight.FoglightAPM;

class TransactionRecord {
    private String method;
    private String uri;
    
    private String formBody;
    /**
     * Text response code kept apart from the numeric statusCode; nothing here keeps the two in
     * step.
     */
    private String responseCode;
    private StringBuffer requestHeaderText;
    private StringBuffer responseHeaderText;
    
    /**
     * Unset codes read as 0, an unset index as -1 and an unset virtualServerIp as null.
     */
    private int statusCode = 0;
    
	private int errorCode = 0;
	
	private String virtualServerIp = null;
	
    private int index = -1;
    private String errorType;
    
	/**
	 * complete, startTime and endTime are package-private, so code in this package can read and
	 * write them directly as well as through the accessors.
	 */
	boolean complete;

	/**
	 * No time unit is fixed here; endTime minus startTime is a duration in whatever unit the
	 * setters received.
	 */
	long startTime;
    long endTime;

    public TransactionRecord() {
    }
	
    
    /**
     * Copy constructor. Strings and primitives carry over by value, but the request and response
     * header StringBuffers are shared, so appending through one record also changes the other.
     */
    public TransactionRecord(TransactionRecord anotherTransaction) {
        method = anotherTransaction.getMethod();
        uri = anotherTransaction.getUri();
        formBody = anotherTransaction.getFormBody();
        responseCode = anotherTransaction.getResponseCode();
        requestHeaderText = anotherTransaction.getRequestHeaderText();
        responseHeaderText = anotherTransaction.getResponseHeaderText();
        statusCode = anotherTransaction.getStatusCode();
        errorCode = anotherTransaction.getErrorCode();
        virtualServerIp = anotherTransaction.getVirtualServerIp();
        index = anotherTransaction.getIndex();
        errorType = anotherTransaction.getErrorType();
        complete = anotherTransaction.isComplete();
        startTime = anotherTransaction.getStartTime();
        endTime = anotherTransaction.getEndTime();        
    }



    public String getMethod() {
        return method;
    }




    public String getUri() {
        return uri;
    }




    public String getFormBody() {
        return formBody;
    }




    public String getResponseCode() {
        return responseCode;
    }




    /**
     * Returns the live buffer, not a copy, so appending to it changes this record and any record
     * copied from it.
     */
    public StringBuffer getRequestHeaderText() {
        return requestHeaderText;
    }




    public StringBuffer getResponseHeaderText() {
        return responseHeaderText;
    }




    public int getStatusCode() {
        return statusCode;
    }




    public int getErrorCode() {
        return errorCode;
    }




    public String getVirtualServerIp() {
        return virtualServerIp;
    }




    public int getIndex() {
        return index;
    }




    public String getErrorType() {
        return errorType;
    }




    public boolean isComplete() {
        return complete;
    }




    public long getStartTime() {
        return startTime;
    }




    public long getEndTime() {
        return endTime;
    }




    public void setMethod(String method) {
        this.method = method;
    }




    public void setUri(String uri) {
        this.uri = uri;
    }




    public void setFormBody(String formBody) {
        this.formBody = formBody;
    }




    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }




    /**
     * Stores the caller's buffer itself, so the caller's later appends show up in this record.
     */
    public void setRequestHeaderText(StringBuffer requestHeaderText) {
        this.requestHeaderText = requestHeaderText;
    }




    public void setResponseHeaderText(StringBuffer responseHeaderText) {
        // Like setRequestHeaderText, keeps the caller's buffer by reference.
        this.responseHeaderText = responseHeaderText;
    }




    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }




    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }




    public void setVirtualServerIp(String virtualServerIp) {
        this.virtualServerIp = virtualServerIp;
    }




    public void setIndex(int index) {
        this.index = index;
    }




    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }




    public void setComplete(boolean complete) {
        // Set by the caller; nothing here derives it from endTime or statusCode.
        this.complete = complete;
    }




    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }




    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
