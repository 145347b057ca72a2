package com.selsaria.viewerplus.core.downloader;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helper that streams one HTTP GET into a temporary file next to the target. The file is
 * renamed to the target only when the byte count checks pass.
 */
public class DownloadUtils {

    public static final int BUFFER_SIZE = 4096;

    /**
     * Both timeouts are in milliseconds, so 20 seconds each. The read timeout limits each blocking
     * read, not the whole transfer.
     */
    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 20000;

    private static final Logger log = LoggerFactory.getLogger(DownloadUtils.class);

    /**
     * @param address: String url of the remote file to download
     */
    public static DownloadResult download(String address, File outputFile, int[] successStatusCodes,
                                          OnProgressUpdateCallback callback, Map<String, String> headerParams) {

        int responseCode = 0;
        HttpURLConnection urlConn = null;
        long totalDownloadSize = 0;
        long soFarDownload = 0;
        // Bytes go to "<output>.vptemp", so "page.pdf" is written as "page.pdf.vptemp" until the
        // final checks decide its fate.
        File tempFile = new File(outputFile.getAbsolutePath() + ".vptemp");
        OutputStream output = null;
        // indicates if the download was cancelled
        boolean isCanceled = false;

        try {
            // disable HTTP keep-alive
            System.setProperty("http.keepAlive", "false");

            // get input stream of the remote file
            URL mUrl = new URL(address);
            urlConn = (HttpURLConnection) mUrl.openConnection();
            urlConn.setRequestMethod("GET");

            // set connection TIMEOUT
            urlConn.setConnectTimeout(CONNECT_TIMEOUT);
            urlConn.setReadTimeout(READ_TIMEOUT);

            // add possible headers
            if (headerParams != null) {
                for (String headerName : headerParams.keySet()) {
                    urlConn.setRequestProperty(headerName, headerParams.get(headerName));
                }
            }

            urlConn.connect();
            // get file size
            totalDownloadSize = urlConn.getContentLength();
            // responseCode stays 0 if an exception is thrown before this line, so failure
            // callbacks then test 0 against successStatusCodes.
            responseCode = urlConn.getResponseCode();

            HashMap<String, String> headersResponse = new HashMap<String, String>();
            int i = 0;
            // Index 0 is the status line, whose key is null, so the map holds a null key. The loop
            // ends at the first index where key and value are both null. A repeated header name
            // keeps only its last value.
            do {
                String headerName = urlConn.getHeaderFieldKey(i);
                String headerValue = urlConn.getHeaderField(i);
                if (headerName == null && headerValue == null) {
                    log.debug("No more headers");
                    // we return whenever we get null-null -> no more headers
                    break;
                }

                headersResponse.put(headerName, headerValue);
                i++;
            } while (true);

            if (callback != null) {
                callback.onBeforeDownloadStart(totalDownloadSize, responseCode, headersResponse);
            }

            // byte buffer storage
            byte[] dataBuffer = new byte[BUFFER_SIZE];
            // buffer size
            int bufferCount;
            // input stream to read file
            InputStream input = urlConn.getInputStream();
            // check if tempStorage.vptemp exists and delete it
            if (tempFile.exists()) {
                tempFile.delete();
            }

            output = new FileOutputStream(tempFile);

            int progress;
            // indicates if the download was cancelled
            isCanceled = callback != null ? callback.isCancelledCallback() : false;

            // read bytes from inputStream
            while ((bufferCount = input.read(dataBuffer)) > 0 && !isCanceled) {
                soFarDownload += bufferCount;
                // write bytes to output file
                output.write(dataBuffer, 0, bufferCount);
                // update progress
                progress = totalDownloadSize > 0 ? (int) (soFarDownload * 100 / totalDownloadSize) : 0;

                if (callback != null) {
                    callback.onProgressUpdate(progress, soFarDownload);
                }

                if (callback != null) {
                    isCanceled = callback.isCancelledCallback();
                }
            }

            // close streams
            log.debug("DOWNLOAD FINISHED...");
            output.flush();
            output.close();

        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();

            if (callback != null) {
                callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outputFile);
            }
            return DownloadResult.FAILED;
        }
        catch (IOException e) {

            log.warn("InputStream read IOException");
            e.printStackTrace();

            if (callback != null) {
                callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outputFile);
            }
            return DownloadResult.FAILED;
        }
        finally {
            if (urlConn != null)
                urlConn.disconnect();
            VPUtilities.closeQuietly(output);
        }

        // Fewer bytes than announced, or a cancelled transfer, gives INTERRUPTED. The next
        // branch is reached only when the length is 0 or -1 (unknown), and an empty body there
        // gives FAILED. With an unknown length, any non-empty body that was not cancelled
        // reaches SUCCESS.
        if (soFarDownload < totalDownloadSize || isCanceled) {
            // download was not completed
            log.info("... INTERRUPTED");

            // delete temporary path
            tempFile.delete();

            if (callback != null) {
                callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(responseCode, successStatusCodes), outputFile);
            }
            return DownloadResult.INTERRUPTED;
        }
        else if (soFarDownload == 0 && totalDownloadSize <= 0) {
            // download failed, nothing is downloaded
            log.info("... FAILED");

            // delete temporary path
            tempFile.delete();

            if (callback != null) {
                callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outputFile);
            }
            return DownloadResult.FAILED;
        }
        else {
            // move the temporary file to the output file
            tempFile.renameTo(outputFile);
            log.info("... SUCCESS!");

            if (callback != null) {
                callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(responseCode, successStatusCodes), outputFile);
            }
            return DownloadResult.SUCCESS;
        }
    }

    /**
     * Plain membership test: an empty array gives false, and a null array throws
     * NullPointerException.
     */
    public static boolean isSuccessResultCode(int responseCode, int[] successStatusCodes) {
        boolean success = false;
        for (int i = 0; i < successStatusCodes.length; i++) {
            if (responseCode == successStatusCodes[i]) {
                success = true;
                break;
            }
        }

        return success;
    }

}
