/*
 * Batches monitoring hits from ApmReporter into one JSON array string and uploads it with
 * ReportSender, or keeps hits in a backup file in the app's files directory while the network is
 * down. getInstance creates the single reporter and init(Context) must follow before any
 * recordHit, since it sets the context and collector, reads the settings, sends any backup file
 * and starts UploadThread. Each recordHit reads the settings again and then buffers, sends, saves
 * or skips one hit. UploadThread reads running, uploadUrl, bufferLength and networkMonitor and
 * calls flushBuffer on its own thread, so it shares hitBuffer, pendingName and the counters with
 * recordHit.
 */
package com.selnenia.foglight.FoglightAPM;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HitReporter {
    private static final String logTag = "FoglightAPM";
    private static Context context;
    private static HitReporter instance;
    /**
     * Always begins with "[\n" and holds hits each followed by ",\n", so flushBuffer can close it
     * as a JSON array.
     */
    StringBuffer hitBuffer;
    /**
     * Nonzero once a hit is buffered and reset to 0 by flushBuffer; UploadThread only flushes when
     * it is nonzero.
     */
    int bufferLength;
    private ApmReporter hitCollector;
    /**
     * Used both as the buffer's initial capacity and as the length, in chars, at which recordHit
     * flushes at once.
     */
    private final int maxBufferSize = 4000000;
    private boolean uploadEnabled = true;
    private boolean backupEnabled = true;
    NetworkMonitor networkMonitor;
    URL uploadUrl;
    CountDownLatch uploadLatch;
    /**
     * Stays 0 until configure finds a config, and UploadThread sleeps this long between flushes.
     */
    int uploadIntervalMs;
    private String pendingName;
    /**
     * The counters without "total" count hits since the last flush and are reset there; the total
     * counters are never reset.
     */
    private int appScreenCount = 0;
    private int totalAppScreenCount = 0;
    private int instrumentationCount = 0;
    private int totalInstrumentationCount = 0;
    private int fullHitCount = 0;
    private int totalFullHitCount = 0;
    boolean running = true;

    /**
     * Sets both which hit keys are sent and their order; a key the hit lacks is left out of the
     * output.
     */
    private final String[] hitPropertyNames = new String[] {
            "applicationName",
            "clientApp",
            "clientAppScreen",
            "clientAppType",
            "clientAppVersion",
            "clientCarrier",
            "clientCPUArchitecture",
            "clientDeviceModel",
            "clientDeviceType",
            "clientIP",
            "clientIsMetered",
            "clientLatitude",
            "clientLongitude",
            "clientMessage",
            "clientMessageType",
            "clientNetworkErrorType",
            "clientNetworkType",
            "clientOperatingSystem",
            "clientOperatingSystemVersion",
            "clientScreenSize",
            "clientSignalStrength",
            "clientURL",
            "contentCategory",
            "cookies",
            "httpVersion",
            "isInstrumentationHit",
            "networkProvider",
            "requestContentSize",
            "requestFields",
            "requestHeaders",
            "requestMethod",
            "requestTotalBytes",
            "requestURL",
            "requestUUID",
            "responseCode",
            "responseContentSize",
            "responseHeaders",
            "responseTotalBytes",
            "sessionID",
            "sourceID",
            "sourceVersion",
            "startTime",
            "stopTime",
            "tenantID",
            "username",
            "virtualServerIP",
    };
	
	private HitReporter() {
		                       
        networkMonitor = NetworkMonitor.getInstance();
        
        hitBuffer = new StringBuffer(maxBufferSize);
        bufferLength = 0;
        
        // The buffer starts as an open array so later hits only need appending.
        hitBuffer.append("[\n");
	}
	
	/**
	 * Lazy creation: the first call builds the instance, and later calls return the same one.
	 */
	public static HitReporter getInstance() {
		if (instance == null)
			instance = new HitReporter();
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		
		networkMonitor.init(context);

		hitCollector = ApmReporter.getInstance();
		
		// configure must run before sendBackup, since sending a backup goes through recordHit and
		// needs uploadUrl.
		configure();

        sendBackup();
	       
        // start the periodic upload thread
        UploadThread uploadThread = new UploadThread(this);
        uploadThread.start();
	}
	
	public void setUploadLatch(CountDownLatch uploadLatch) {
		this.uploadLatch = uploadLatch;
	}

	// Reads the upload settings from the agent configuration.
	private void configure() {
        // With no config the method returns early, so uploadUrl, uploadEnabled and
        // uploadIntervalMs keep their previous values.
        InternalConfig config=FoglightAgent.getInstance().getInternalConfig();
		if(config == null) return;

        String uploadPath = InternalConfig.UPLOAD_URL;
		uploadIntervalMs = 60000;

        uploadEnabled=config.getEnabled();

		try {
			// On a malformed path uploadUrl keeps its previous value, which is null if it was
			// never set, and recordHit then skips hits.
			uploadUrl = new URL(uploadPath);
		} catch (MalformedURLException mue) {
			Log.e(logTag, "MalformedURLException: " , mue);
		}	
	}

	private String buildHitJson() {
		// Takes the next payload from the collector, so each call uses up one hit.
		JSONObject hit = hitCollector.nextPayload();
		StringBuffer payload= new StringBuffer(10000);

        try {
            // Counts the hit by kind: an APP_SCREEN hit; if contentCategory is absent, an
            // instrumentation hit when isInstrumentationHit is true; if both keys are absent, a
            // full hit.
            if ("APP_SCREEN".equals(hit.get("contentCategory")))  {
                appScreenCount++;
                totalAppScreenCount++;
            }
        } catch (JSONException e) {
            try {
                Object instHit = hit.get("isInstrumentationHit");
                if (instHit == Boolean.valueOf(true)) {
                    instrumentationCount++;
                    totalInstrumentationCount++;
                }
            } catch (JSONException f) {
                fullHitCount++;
                totalFullHitCount++;
            }
        }

        payload.append("{\n");
        payload.append("  \"hitProperties\": {\n");
        for (int i=0; i < hitPropertyNames.length; i++) {
			try {
				// A missing key throws JSONException, which the empty catch swallows, so that
				// property is simply omitted.
				Object property = hit.get(hitPropertyNames[i]);
				payload.append("    \"" + hitPropertyNames[i] + "\": ");
				if (property instanceof String) {
					// quote escapes and wraps the string, while booleans, numbers and JSON null
					// are written bare as JSON literals.
					payload.append(JSONObject.quote((String) property));
				} else if (property instanceof Boolean) {
					payload.append(property);
				} else if (property instanceof Number) {
					payload.append(JSONObject.numberToString((Number)property));
				} else if (property == JSONObject.NULL) {
					payload.append(property);
				} else if (property instanceof JSONArray) {
					payload.append(((JSONArray) property).toString(4));
				} else if (property instanceof JSONObject) {
					payload.append(((JSONObject) property).toString(4));
				} else {
					payload.append(property.toString());
				}
					
				payload.append(",\n");
			} catch (JSONException je) {}
		}
        // The last property's comma is dropped before hitProperties is closed.
        if (payload.charAt(payload.length() - 2) == ',') payload.deleteCharAt(payload.length() - 2);
        payload.append("  }\n");
        payload.append("}");
		return payload.toString();
	}

    /**
     * A null fileName means buffer the collector's next hit; a non-null name means send that
     * backup file. Synchronized so only one hit at a time changes the buffer and counters.
     */
    public synchronized void recordHit(String fileName) {
    	pendingName = fileName;
    	configure();
        // If upload is disabled (paused) the pending hit, of any kind, is taken and dropped. With
        // no upload URL the collector moves on with nextRequest.
        if(uploadEnabled==false) {hitCollector.nextPayload();}
        else if(uploadUrl==null) {
            if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, "No Upload Server Path");
            hitCollector.nextRequest();
        }
        else if(networkMonitor.isConnected()){
            // The hit is appended with its ",\n" separator; once the buffer reaches maxBufferSize
            // it is sent without waiting for UploadThread.
            if(fileName == null) {
                hitBuffer.append(buildHitJson());
                hitBuffer.append(",\n");
                bufferLength = hitBuffer.length();
                if (bufferLength >= maxBufferSize) {
                    flushBuffer();
                }
            }
            else {
                // Sends the named backup file with no body, then clears pendingName so a later
                // flush goes out without a name.
                new ReportSender(uploadUrl, context,pendingName,null).start();
                pendingName = null;
                if(Log.DEBUG>=FoglightAPM.LOG_LEVEL)
                    Log.d(logTag,"sending APP_SCREEN: " + appScreenCount + ", Instrumentation hit: " + instrumentationCount + ", Full Hit: " + fullHitCount);
                if(Log.DEBUG>=FoglightAPM.LOG_LEVEL)
                    Log.d(logTag,"\n" + " total APP_SCREEN: " + totalAppScreenCount + ", total Instrumentation hit: " + totalInstrumentationCount + ", total Full Hit: " + totalFullHitCount);
            }
        }
        else {
            if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, "No Network Connection");
            if(backupEnabled){
                // saveToFile builds the hit's JSON and so uses it up from the collector before the
                // collector is re-enabled.
                saveToFile();
                hitCollector.setEnabled(true);
            }
            else {hitCollector.nextRequest();}
        }
    }
	
	/**
	 * Called from recordHit and from UploadThread. The toString copy goes to ReportSender before
	 * the buffer is reset to "[\n", so later hits start a new array.
	 */
	final void flushBuffer() {
		bufferLength = 0;
		// The buffer ends ",\n", so the char at length - 2 is the last comma; removing it leaves
		// "...}\n" before the "]".
		hitBuffer.deleteCharAt(hitBuffer.length() - 2);   // clear trailing comma from last hit
		hitBuffer.append("]\n");
		new ReportSender(uploadUrl, context, pendingName, hitBuffer.toString()).start();
        if(Log.DEBUG>=FoglightAPM.LOG_LEVEL)
            Log.d(logTag,"sending APP_SCREEN: " + appScreenCount + ", Instrumentation hit: " + instrumentationCount + ", Full Hit: " + fullHitCount);
        if(Log.DEBUG>=FoglightAPM.LOG_LEVEL)
            Log.d(logTag,"\n" + " total APP_SCREEN: " + totalAppScreenCount + ", total Instrumentation hit: " + totalInstrumentationCount + ", total Full Hit: " + totalFullHitCount);
		hitBuffer.setLength(0);
		hitBuffer.append("[\n");
        pendingName = null;
        appScreenCount = 0;
        instrumentationCount = 0;
        fullHitCount = 0;
	}

    /**
     * Appends one hit to the backup file: "[\n" before the first hit and ",\n" before each later
     * one, with no closing bracket written. The file is then trimmed down to BACKUPFILE_SIZE
     * bytes.
     */
    private void saveToFile(){
        int desiredFileSize = FogConstants.BACKUPFILE_SIZE;//maximum backup file size in bytes
        OutputStream os = null;
        String fileName=FogConstants.BACKUP_FILENAME;
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ie){
                Log.e(logTag, "IOException", ie);
            }
        }
        try {
            os = new FileOutputStream(file, true);
        } catch(FileNotFoundException fe) {
            Log.e(logTag, "FileNotFoundException", fe);
        }
        try {
            if(file.length()==0){os.write("[\n".getBytes());}
            else {os.write(",\n".getBytes());}
            os.write(buildHitJson().getBytes());
            os.close();
            if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, " file length:" + file.length());
            // Each pass of removeOldest drops one hit from the front, so the newest hits are kept.
            while(file.length()>desiredFileSize){
                removeOldest();
            }

        } catch(IOException ie){
            Log.e(logTag, "IOException", ie);
        }

    }

    /**
     * Rewrites the backup file without its first hit, copying the rest into temp.txt and renaming
     * that over the original.
     */
    private void removeOldest(){
        String fileName=FogConstants.BACKUP_FILENAME;
        String tempFileName="temp.txt";
        File file = new File(context.getFilesDir(), fileName);
        File tmpFile = new File(context.getFilesDir(), tempFileName);
        String str = null;
        InputStreamReader insr = null;
        BufferedReader br = null;
        FileInputStream fi = null;
        OutputStream os = null;
        try {
            tmpFile.createNewFile();
            os = new FileOutputStream(tmpFile, true);
            fi = new FileInputStream(file);
        }catch(FileNotFoundException se) {
            Log.e(logTag, "FileNotFoundException", se);
            return;
        } catch(IOException ie){
            Log.e(logTag, "IOException", ie);
            return;
        }
        insr = new InputStreamReader(fi);
        br = new BufferedReader(insr);
        StringBuffer bs = new StringBuffer();
        // The rewritten file starts again with "[\n", so saveToFile's file.length() check still
        // sees a non-empty file and prefixes ",\n".
        bs.append("[\n");
        try{
            // skip the oldest hit, which ends with a "}," line right after the "  }" that closes
            // its hitProperties (a nested object's own "}," line follows no "  }")
            String last = "";
            // Example: the file reads "[", "{", the properties, "  }", "}," and then "{" for the
            // next hit, so this loop ends on the "}," line and the copy below starts at that "{".
            while((str = br.readLine()) !=null){
                if(last.equals("  }") && str.startsWith("},")){break;}
                last = str;
            }
            while((str = br.readLine()) !=null){
                bs.append(str+"\n");
            }
            br.close();
            os.write(bs.toString().getBytes());
            os.close();
        }catch(IOException ie){
            Log.e(logTag, "IOException", ie);
        }
        file.delete();
        tmpFile.renameTo(file);
        if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, "Remove oldest data");
    }

    /**
     * Only runs with a connection and backup enabled; an existing backup file is sent by name
     * through recordHit.
     */
    public void sendBackup (){
        if(networkMonitor.isConnected()==true && backupEnabled==true) {
            String fileName = FogConstants.BACKUP_FILENAME;
            File file = new File(context.getFilesDir(), fileName);
            if (file.exists()) {
                recordHit(fileName);
            } else {
                if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, "Nothing to send");
            }
            // Runs whether or not a backup file was found.
            hitCollector.setEnabled(false);
        } else{
            if(Log.DEBUG>=FoglightAPM.LOG_LEVEL) Log.d(logTag, "No connectivity or backup service not enabled");
        }
    }
}
