/*
 * Wraps a socket's output stream so that every write goes to the real stream first and is then
 * mirrored into a 4096-char buffer, one char per byte, which watches for the blank line that ends
 * an HTTP request header block. At that point parseHeaders reads the request line and the header
 * lines. It hands the method, URI, host and header array to whichever owner built the stream,
 * either a TracingSSLSocket or a MonitoredSocketImpl. If the request declares a URL-encoded form
 * with a nonzero length, capture goes on until that many body chars are buffered, and then the
 * body is reported. Capture then suspends and notifyReset calls the owner's resetInputStream, so
 * resumeCapture must run before another request is captured.
 */
package com.selnenia.foglight.FoglightAPM;

import android.net.ParseException;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public final class HttpCaptureStream extends OutputStream {
    
    private static final String LOG_TAG = "FoglightAPM";
    
    private TracingSSLSocket listener;
    private MonitoredSocketImpl sink;
    /**
     * Exactly one of usesListener and usesSink is set, depending on which constructor was used;
     * every dispatch helper tests usesListener first.
     */
    private boolean usesListener = false;
    private boolean usesSink = false;
    private OutputStream delegate;
	/**
	 * Once set, captureBytes ignores all bytes until resumeCapture clears it.
	 */
	private boolean suspended = false;
	/**
	 * Chars beyond this limit are dropped with a log line, so a header block longer than this
	 * never reaches the end-of-headers check.
	 */
	private int bufferLimit = 4096;
	private CharArrayBuffer buffer;
	/**
	 * Upper bound on header lines parsed per request; any lines after it are ignored.
	 */
	private final int MAX_HEADERS = 25;
	private Header headers[];
	private CharArrayBuffer headerBuffers[];
	/**
	 * Turns on when Content-Type contains application/x-www-form-urlencoded; contentLength then
	 * gives the number of body chars to collect.
	 */
	private boolean expectingForm = false;
	private int contentLength = 0;

	public HttpCaptureStream(TracingSSLSocket listener, OutputStream delegate) {
		this.buffer = new CharArrayBuffer(bufferLimit);
		this.headerBuffers = new CharArrayBuffer[MAX_HEADERS];
		this.listener = listener;
		this.delegate = delegate;
        this.usesListener = true;
	}

    public HttpCaptureStream(MonitoredSocketImpl sink, OutputStream delegate) {
        this.buffer = new CharArrayBuffer(bufferLimit);
        this.headerBuffers = new CharArrayBuffer[MAX_HEADERS];
        this.sink = sink;
        this.delegate = delegate;
        this.usesSink = true;
    }
    
	@Override
	public void close() throws IOException {
		this.delegate.close();
	}

	@Override
	public void flush() throws IOException {
		try {
			this.delegate.flush();
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			this.delegate.write(buffer, offset, count);
			if (buffer != null) {
				this.captureBytes(buffer, offset, count);
			}
		} catch (IOException e) {
			this.reportError(e);
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			this.delegate.write(buffer);
			if (buffer != null) {
				this.captureBytes(buffer, 0, buffer.length);
			}
		} catch (IOException e) {
			this.reportError(e);
			throw e;
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		try {
			this.delegate.write(oneByte);

			// Only the low 8 bits of oneByte are mirrored, the same byte OutputStream.write(int)
			// sends.
			byte[] buffer = new byte[1];
			buffer[0] = (byte) oneByte;
			this.captureBytes(buffer, 0, 1);
		} catch (IOException e) {
			this.reportError(e);
			throw e;
		}
	}

    private void reportError(Throwable e) {
        if (usesListener) {
            this.listener.recordException(e);
        } else if (usesSink) {
            this.sink.recordError(e);
        }
    }

    private boolean isTracking() {
        if (usesListener) {
            return this.listener.isTracking();
        } else if (usesSink) {
            return this.sink.isTracking();
        } else {
            // With neither owner set, the request is treated as not tracked.
            return false;
        }
    }

    private void reportBody() {
        String s = this.buffer.toString();
        if (usesListener) {
            listener.setFormBody(s);
        } else if (usesSink) {
            sink.setFormBody(s);
        }
    }

    private void reportHost(String host) {
        if (usesListener) {
            this.listener.setHost(host);
        } else if (usesSink){
            this.sink.setHost(host);
        }
    }
    
	/**
	 * Each byte is cast straight to a char without charset decoding, so the buffer suits ASCII
	 * protocol text.
	 */
	private void captureBytes(byte[] buffer, int offset, int count) {
		if (this.suspended == true) {
			return;
		}
		if (count <=0) {
			return;
		}
		if (offset < 0) {
			return;
		}


		// A one-byte write takes the same steps as one pass of the loop below.
		if (count == 1) {
			char c = (char) buffer[offset];
			if (this.buffer.length() < this.bufferLimit) {
				this.buffer.append(c);
				if (this.expectingForm == false) {
					if (c == '\n') {
						// The four-char end check runs only right after a newline, once per line.
						if (isEndOfHeaders()) {
							this.parseHeaders();
							if (this.expectingForm == false) {
								this.suspended = true;
								notifyReset();
							}
						}
					}
				} else {
					// parseHeaders has cleared the buffer, so its length now counts body chars
					// only; with Content-Length: 11, the body a=1&b=2&c=3 is reported when its
					// eleventh char arrives.
					if (this.contentLength == 0 || this.buffer.length() == this.contentLength) {
						// We're done with headers and reading form body...stop collecting.
						reportBody();
						this.suspended = true;
						this.expectingForm = false;
						this.buffer.clear();
						notifyReset();
					}
				}
			} else {
				Log.e(LOG_TAG, "Failed to copy to charBuff");
			}
		} else {
			for (int i=0; i<count; i++) {
				char c = (char) buffer[offset+i];
				if (this.buffer.length() < this.bufferLimit) {
					this.buffer.append(c);
					if (this.expectingForm == false) {
						if (c == '\n') {
							if (isEndOfHeaders()) {
								this.parseHeaders();
								if (this.expectingForm == false) {
									this.suspended = true;
									notifyReset();
									// Stops the loop so the rest of this write is not buffered
									// once a non-form request's headers are done.
									break;
								}
							}
						}
					} else {
						if (this.contentLength == 0 || this.buffer.length() == this.contentLength) {
							// We're done with headers and reading form body...stop collecting.
							reportBody();
							this.suspended = true;
							this.expectingForm = false;
							this.buffer.clear();
							notifyReset();
						}
					}
				} else {
					Log.e(LOG_TAG, "Failed to copy to charBuff");
				}
			}
		}
	}
	
	/**
	 * True when the buffer ends in \r\n\r\n; for "GET / HTTP/1.1\r\nHost: a\r\n\r\n" the last four
	 * chars match. Because more than four chars are required, a bare \r\n\r\n never counts.
	 */
	private boolean isEndOfHeaders() {
		boolean result = false;
		int length = this.buffer.length();
		
		if (length > 4 && this.buffer.charAt(length-1) == '\n' &&
				this.buffer.charAt(length-2 ) == '\r' &&
				this.buffer.charAt(length-3) == '\n' &&
				this.buffer.charAt(length-4) == '\r') {
			result = true;
		}
		return result;
	}
	
	public void parseHeaders() {
		CharArrayBuffer lineBuffer;
		int start = 0;
		int end = this.buffer.length();
		
		if (this.buffer.length() == 0) {
			return;
		}

		lineBuffer = new CharArrayBuffer(1024);
		int next = this.buffer.indexOf('\n', start, end);
		if (next == -1) {
			// No data or incomplete data -> bail
			return;
		}
		// The request line is everything before the first newline; "POST /login HTTP/1.1" gives
		// the owner method POST and URI /login.
		lineBuffer.append(this.buffer, start, next - start);

		ParserCursor parserCursor = new ParserCursor(0, lineBuffer.length());
		RequestLine requestLine;
		try {
			requestLine = BasicLineParser.DEFAULT
					.parseRequestLine(lineBuffer, parserCursor);
            if (usesListener) {
			    this.listener.startRequest(requestLine.getMethod(), requestLine.getUri());
            } else if (usesSink) {
                this.sink.beginRequest(requestLine.getMethod(), requestLine.getUri());
            }
		} catch (ParseException e) {
			this.buffer.clear();
			return;
		} catch (org.apache.http.ParseException e) {
			this.buffer.clear();
			return;
		}

		// Unless isTracking() holds, the headers are neither parsed nor cleared from the buffer.
		if (! isTracking()) {
		    return;
		}
		
		int count = 0;
		// A fresh 25-slot array per request; slots past the last parsed header stay null and are
		// passed on as they are.
		this.headers = new Header[MAX_HEADERS];
		while (start < end && next != -1 && count < MAX_HEADERS) {
			start = next+1;
			// Only the closing \r\n remains, so header parsing is done.
			if ((end-start) == 2) {
				break;
			}
			this.headerBuffers[count] = new CharArrayBuffer(1024);
			next = this.buffer.indexOf('\n', start, end);
			if (next != -1) {
				this.headerBuffers[count].append(this.buffer, start, next - start);
				try {
					this.headers[count] = BasicLineParser.DEFAULT.parseHeader(this.headerBuffers[count]);
					if (this.headers[count].getName().equalsIgnoreCase("content-type")) {
						if (this.headers[count].getValue().contains("application/x-www-form-urlencoded")) {
							this.expectingForm = true;
						}
					}
					if (this.headers[count].getName().equalsIgnoreCase("content-length")) {
						this.contentLength = Integer.valueOf(this.headers[count].getValue()).intValue();
					}
					if (this.headers[count].getName().equalsIgnoreCase("host")) {
						this.reportHost(this.headers[count].getValue());
					}
				} catch (ParseException e) {
					Log.e(LOG_TAG, "ParseException");
					continue;
				} catch (org.apache.http.ParseException e) {
					Log.e(LOG_TAG, "ParseException");
					continue;
				}
				count++;
			}
		}
		
		if (this.expectingForm == true) {
			// With a Content-Length of 0 there is no body to wait for, so form collection is
			// dropped.
			if (this.contentLength == 0) {
				this.expectingForm = false;
			}
		}

        if (usesListener) {
		    listener.setRequestHeaders(headers);
        } else if (usesSink) {
            sink.setRequestHeaders(headers);
        }
		
		// Clearing here means the buffer holds only form body chars from now on.
		this.buffer.clear();
		headers = null;
	}

	private void notifyReset() {
    	if (usesListener) {
        	listener.resetInputStream();
    	} else if (usesSink) {
    	    this.sink.resetInputStream();
    	}
	}
    /**
     * Only the flag changes; buffer and form state stay as they are.
     */
    public void resumeCapture() {
        this.suspended = false;
    }

    public boolean isWrapping(OutputStream output) {
        // True only for the very same stream object, not for an equal one.
        return this.delegate == output;
    }
}
