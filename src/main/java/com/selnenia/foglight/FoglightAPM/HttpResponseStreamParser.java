/*
 * Wraps a socket input stream and returns every read unchanged, while copying the bytes as chars
 * into a buffer until a blank line (CRLF CRLF) ends the HTTP response headers. At that point it
 * parses the status line and the header lines with Apache's BasicLineParser. It passes them to the
 * tracker it was built with: a MonitoredSocketImpl for plain sockets or a TracingSSLSocket for
 * SSL. It then reports completion and resets the tracker's output stream. End of stream also
 * reports completion, and close does as well while the tracker is still tracking. resetDone
 * re-arms buffering for a later response.
 */
package com.selnenia.foglight.FoglightAPM;

import android.net.ParseException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public final class HttpResponseStreamParser extends InputStream {


	private static final String TAG = "FoglightAPM";
	/**
	 * Exactly one of these flags is set, by the constructor used, and it picks which tracker each
	 * callback reaches.
	 */
	private  boolean usesListener = false;
	private  boolean usesSink = false;
	private TracingSSLSocket listener;
	private InputStream source;
	private CharArrayBuffer buffer;
	private boolean done = false;
	/**
	 * Once the buffer holds this many chars, later bytes are dropped, so the end-of-headers test
	 * cannot match and headers are parsed only by close.
	 */
	private final int MAX_BUFFER = 4096;
	private final int MAX_HEADERS = 25;

	private MonitoredSocketImpl	sink;

	Header[] headers;
	/**
	 * The slots are reallocated on each parse, so nothing here carries over between responses.
	 */
	CharArrayBuffer[] headerBuffers = new CharArrayBuffer[MAX_HEADERS];


	// used for plain sockets
	public HttpResponseStreamParser(MonitoredSocketImpl sink, InputStream source) 
	{
		buffer = new CharArrayBuffer(MAX_BUFFER);

		this.sink = sink;
		this.source = source;

		usesSink = true;
	}

	// used for SSL sockets
	public HttpResponseStreamParser(TracingSSLSocket listener, InputStream source)
	{
		buffer = new CharArrayBuffer(MAX_BUFFER);

		this.listener = listener;
		this.source = source;

		usesListener = true;
	}




	//////////////////////////////////////////////////////////
	// Various overridden Input stream methods.
	//
	//////////////////////////////////////////////////////////


	@Override
	public int available() throws IOException {
		return source.available();
	}
	@Override
	public void close() throws IOException {

		// The source is closed first; if the tracker is still tracking, the buffered header bytes
		// are parsed and completion is reported.
		source.close();

		// if the response terminated in the middle
		if (isTracking())
		{	
			this.parseHeaders();
			complete();
		}
	}
	@Override
	public void mark(int readlimit) {

		source.mark(readlimit);
	}
	@Override
	public boolean markSupported() {
		return source.markSupported();
	}
	@Override
	public int read(byte[] buffer) throws IOException {

		int ret = source.read(buffer);

		if (ret == -1)
			complete();
		else
		{
			bufferBytes(buffer, 0, ret);
		}

		return ret;
	}

	@Override
	public int read() throws IOException {

		int ret = source.read();
		byte[] onebytebuff = new byte[1];

		// The low 8 bits of the result are kept; on -1 the array is never used because that branch
		// reports completion instead.
		onebytebuff[0] = (byte) ret;

		if (ret == -1)
			complete();
		else		
		{
			bufferBytes(onebytebuff, 0, 1);  	
		}
		return ret;


	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
	throws IOException
	{
		int ret;


		ret = source.read(buffer, byteOffset, byteCount);

		if (ret == -1)
			complete();
		else		
		{
			bufferBytes(buffer, byteOffset, ret);  	
		}

		return ret;
	}



	@Override
	public void reset() throws IOException {

		source.reset();
	}
	@Override
	public long skip(long byteCount) throws IOException
	{
		return source.skip(byteCount);
	}






	///////////////////////////////////////////////////////////////////////
	// Local Helper functions
	////////////////////////////////////////////////////////////////////




	private boolean isTracking() {

		if (usesListener)
			return listener.isTracking();
		else if (usesSink)
			return sink.isTracking();

		return false;
	}


	private void complete() {

		if (usesListener)
			this.listener.flushRecord();
		else if (usesSink)
			sink.report();
	}


	private void bufferBytes(byte[] buff, int offset, int length)
	{
		// Once done, the body bytes that follow the headers are ignored until resetDone is called.
		if (done)
			return;

		if (!isTracking())
			return;

		if (length <= 0)
			return;

		if (offset < 0)
			return;

		// single byte read
		if (length == 1) {

			char ch = (char) buff[offset];

			if (buffer.length() < MAX_BUFFER)
			{
				buffer.append(ch);

				if (ch == '\n')
				{
					if (endOfHeaders())
					{
						this.parseHeaders();
						complete();		// we don't have the entire response but what we have is parsed
						done = true;		
						notifyHeadersParsed();
					}
				}
			}
			else
			{
				Log.e(TAG, "can't copy to charBuff");
			}
		}
		else {
			for (int i=0; i< length; i++) {

				char ch = (char) buff[i+offset];

				if (buffer.length() < MAX_BUFFER)
				{
					buffer.append(ch);

					if (ch == '\n')
					{
						if (endOfHeaders())
						{

							this.parseHeaders();
							complete();
							done = true;
							notifyHeadersParsed();
							// Returning here leaves the rest of this read, which is body data,
							// unbuffered.
							return;
						}
					}
				}
				else
				{
					Log.e(TAG, "can't copy to charBuff");
				}
			}
		}
	}

	private boolean endOfHeaders() {

		boolean result = false;
		int len = buffer.length();

		// At least five chars are needed, so a buffer holding only "\r\n\r\n" does not count as
		// the end of the headers.
		if (len > 4) {

			if ((buffer.charAt(len-1) == '\n') && 
					(buffer.charAt(len-2) == '\r') &&
					(buffer.charAt(len-3) == '\n') &&
					(buffer.charAt(len-4) == '\r')	)
				result = true;
		}

		return result;
	}



	public void parseHeaders() {

		int len = buffer.length();
		int beginIndex;
		int endIndex;

		// check for empty buffer
		if (buffer.length() == 0) {
			return;
		}

		// Parse the status line
		CharArrayBuffer statusBuffer = new CharArrayBuffer(1024);

		beginIndex = 0;
		endIndex = buffer.indexOf('\n', beginIndex, len);
		if (endIndex == -1)  // end of data stream
			return;

		// The copied line excludes the '\n' but keeps the trailing '\r'.
		statusBuffer.append(buffer, beginIndex, endIndex - beginIndex);

		StatusLine statusline = null;

		// cursor over the whole status line
		ParserCursor cursor = new ParserCursor(0, statusBuffer.length());

		try {
			statusline = BasicLineParser.DEFAULT.parseStatusLine(statusBuffer, cursor);

			// Notify the tracking object of the status line code.
			if (usesListener)
				listener.setResponse(statusline.getStatusCode(), statusline.getProtocolVersion().toString());
			else if (usesSink)
				sink.setResponseStatus(statusline.getStatusCode(), statusline.getProtocolVersion().toString());

		} catch (ParseException pe) 		{

			// Clearing the buffer means any later bytes start a fresh buffer and are not appended
			// to the unparsable one.
			buffer.clear();

			// safe to return if we can't read the status line
			return;
		} catch (org.apache.http.ParseException pe) 		{

			buffer.clear();

			// safe to return if we can't read the status line
			return;
		}


		int index = 0;
		headers = new Header[MAX_HEADERS];

		// Stop if we run out of array space or of data.
		while ((beginIndex < len) && (endIndex != -1) && index < MAX_HEADERS) {

			beginIndex = endIndex + 1;

			// For "HTTP/1.1 200 OK\r\nA: b\r\n\r\n" (len 25), the first pass reads "A: b\r" from
			// 17 to 22. The next beginIndex is 23, which leaves 2 chars, so the loop stops.
			if ((len - beginIndex) == 2)  // there are only two characters left (e.g. just blank line)
				break;

			headerBuffers[index] = new CharArrayBuffer(1024);


			endIndex = buffer.indexOf('\n', beginIndex, len);
			if (endIndex != -1) {

				headerBuffers[index].append(buffer, beginIndex, endIndex - beginIndex);

				try {
					headers[index] = BasicLineParser.DEFAULT.parseHeader(headerBuffers[index]);
					// A line that fails to parse does not advance index, so the next line reuses
					// the slot; unused slots stay null in the array handed on.
					index++;

				} catch (ParseException e1) {
					Log.e(TAG, "ParseException");
				}catch (org.apache.http.ParseException e1) {
					Log.e(TAG, "ParseException");
				}
			}
		} 


		if (usesListener)
			listener.setResponseHeaders(headers);
		else if (usesSink)
			sink.setResponseHeaders(headers);

		// THIS CLEARS THE BUFFER FROM THE STATUS and HEADER LINES (AND ANYTHING BEYOND)
		buffer.clear();

		// The array now belongs to the tracker; the next parse allocates a new one.
		headers = null;
	}

	private void notifyHeadersParsed() {

		if (usesListener)
			listener.resetOutputStream();
		else if (usesSink)
			sink.resetOutputStream();

	}


	/// reset the done flag so that buffering starts again
	public void resetDone() {

		done = false;
	}


	public boolean isWrapping(InputStream in) {

		// This is an identity comparison, so it lets a caller tell whether this parser already
		// wraps a given stream.
		return source == in;
	}
}
