package com.selnenia.foglight.FoglightAPM;

/**
 * Mutable holder for one captured HTTP transaction. No field is validated, and the string and
 * buffer fields may be null.
 */
class TransactionRecord {
    private String method;
    private String uri;
    
    private String protocol;
    private String host;
    private StringBuffer headerText;
    private StringBuffer bodyText;
    
    /**
     * Unset codes read as 0, an unset index as -1 and an unset name as null.
     */
    private int statusCode = 0;
    
	private int errorCode = 0;
	
	private String name = null;
	
    private int index = -1;
    private String tag;
    
	/**
	 * These fields are package-visible and can be written without the setters.
	 */
	boolean complete;

	long startTime;
    long endTime;

    public TransactionRecord() {
    }
	
    
    /**
     * Copy constructor. Strings and primitives carry over by value, but the header and body
     * StringBuffers are shared, so appending through one record also changes the other.
     */
    public TransactionRecord(TransactionRecord anotherTransaction) {
        method = anotherTransaction.getMethod();
        uri = anotherTransaction.getUri();
        protocol = anotherTransaction.getProtocol();
        host = anotherTransaction.getHost();
        headerText = anotherTransaction.getHeaderText();
        bodyText = anotherTransaction.getBodyText();
        statusCode = anotherTransaction.getStatusCode();
        errorCode = anotherTransaction.getErrorCode();
        name = anotherTransaction.getName();
        index = anotherTransaction.getIndex();
        tag = anotherTransaction.getTag();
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




    public String getProtocol() {
        return protocol;
    }




    public String getHost() {
        return host;
    }




    public StringBuffer getHeaderText() {
        return headerText;
    }




    public StringBuffer getBodyText() {
        return bodyText;
    }




    public int getStatusCode() {
        return statusCode;
    }




    public int getErrorCode() {
        return errorCode;
    }




    public String getName() {
        return name;
    }




    public int getIndex() {
        return index;
    }




    public String getTag() {
        return tag;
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




    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }




    public void setHost(String host) {
        this.host = host;
    }




    public void setHeaderText(StringBuffer headerText) {
        this.headerText = headerText;
    }




    public void setBodyText(StringBuffer bodyText) {
        this.bodyText = bodyText;
    }




    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }




    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }




    public void setName(String name) {
        this.name = name;
    }




    public void setIndex(int index) {
        this.index = index;
    }




    public void setTag(String tag) {
        this.tag = tag;
    }




    public void setComplete(boolean complete) {
        this.complete = complete;
    }




    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }




    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
